/*
 * Plain field holder with no logic; count, unit_price and total_price are ints, and nothing here
 * keeps them consistent.
 */
package com.garvevik.wenkor.data;

public class OrderInfo {

    public String id;
    public String title;
    public String img;
    public String code;
    public String type;
    public String status;
    public int count;
    public int unit_price;
    public int total_price;

}
