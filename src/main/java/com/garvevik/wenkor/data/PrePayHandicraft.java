/*
 * Plain field holder with no logic; prices are strings while count, timeout and usepoint are ints,
 * and ticket reuses PrePayMovieTicket entries.
 */
package com.garvevik.wenkor.data;

import java.util.List;

public class PrePayHandicraft {

    public String id;
    public String paytime;
    public String img;
    public String paytype;
    public String title;
    public String price;
    public String payprice;
    public String type;
    public int count;
    public int timeout;
    public int usepoint;
    public String shipprice;
    public List<PrePayMovieTicket> ticket;

}
