/*
 * Plain field holder with no logic; isLike is an int, not a boolean.
 */
package com.garvevik.wenkor.data;

public class FindInfo {

    public String title;
    public String date;
    public String desc;
    public String uname;
    public String uicon;
    public String img;
    public int isLike;

}
