/*
 * Plain field holder with no logic, like PrePayMovie but with count and shipprice in place of seat
 * and cinemaname; prices stay strings and ticket holds PrePayMovieTicket entries.
 */
package com.garvevik.wenkor.data;

import java.util.List;

public class PrePayPlay {

    public String id;
    public String paytime;
    public String img;
    public String paytype;
    public String title;
    public String place;
    public String price;
    public String payprice;
    public String info;
    public String tel;
    public int count;
    public int timeout;
    public int usepoint;
    public String saveMoney;
    public String shipprice;
    public List<PrePayMovieTicket> ticket;

}
