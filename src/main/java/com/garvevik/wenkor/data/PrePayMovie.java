/*
 * Plain field holder with no logic; money values such as price, payprice and saveMoney are
 * strings, seat is a string list, and ticket holds PrePayMovieTicket entries.
 */
package com.garvevik.wenkor.data;

import java.util.List;

public class PrePayMovie {

    public String id;
    public String paytime;
    public String img;
    public String paytype;
    public String title;
    public String place;
    public String cinemaname;
    public String price;
    public String payprice;
    public String info;
    public String tel;
    public List<String> seat;
    public int timeout;
    public int usepoint;
    public List<PrePayMovieTicket> ticket;
    public String saveMoney;

}
