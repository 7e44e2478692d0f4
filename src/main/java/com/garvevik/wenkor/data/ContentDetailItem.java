/*
 * Plain holder of public fields with no logic; nothing here fills or checks them, so strings and
 * tags may stay null and lon and lat stay 0.0.
 */
package com.garvevik.wenkor.data;

import java.util.List;

public class ContentDetailItem {
    public String id;
    public String img;
    public String title;
    public String detail;
    public String time;
    public String addr;
    public String addressName;
    public double lon;
    public double lat;
    public String tel;
    public String linktxt;
    public String info;
    public String saleFlag;
    public String price;
    public List<String> tags;
}
