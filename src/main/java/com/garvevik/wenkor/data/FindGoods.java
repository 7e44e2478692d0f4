/*
 * Plain field holder with no logic; price is a whole int.
 */
package com.garvevik.wenkor.data;

public class FindGoods {

    public String id;
    public String img;
    public String title;
    public String desc;
    public int price;
    public String type;

}
