/*
 * Plain holder of public fields with no logic; the int fields stay 0 until something sets them.
 */
package com.garvevik.wenkor.data;

public class Find {

    public String id;
    public String title;
    public String desc;
    public String img;
    public String uname;
    public String uicon;
    public int like;
    public int msg;
    public int isLike;

}
