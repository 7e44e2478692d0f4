/*
 * Plain holder of an id, a name and an int count, with no logic.
 */
package com.garvevik.wenkor.data;

public class PlaceAreaInfo {

    public String id;
    public String name;
    public int count;

}
