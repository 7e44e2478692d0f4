/*
 * Plain field holder; price and distance are kept as strings, not numbers.
 */
package com.garvevik.wenkor.data;

import java.util.List;

public class PlaceInfo {

    public String id;
    public String name;
    public String addr;
    public List<String> list;
    public String price;
    public String distance;

}
