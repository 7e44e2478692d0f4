/*
 * Plain field holder; prices and the start and end times are all strings.
 */
package com.garvevik.wenkor.data;

public class SiteInfo {

    public String id;
    public String site;
    public String price;
    public String oprice;
    public String type;
    public String starttime;
    public String endtime;

}
