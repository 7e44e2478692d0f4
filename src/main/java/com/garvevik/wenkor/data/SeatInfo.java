/*
 * Plain holder of a map string and an int unitprice.
 */
package com.garvevik.wenkor.data;

public class SeatInfo {

    public String map;
    public int unitprice;

}
