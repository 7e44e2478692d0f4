/*
 * Plain holder for an item's title, img, date, place, addr, tel, type, isvcode and its list of
 * seats.
 */
package com.garvevik.wenkor.data;

import java.util.List;

public class CodeDetail {
	public String title;
    public String img;
    public String date;
    public String place;
    public String addr;
    public String tel;
    public int type;
    public String isvcode;
    public List<CodeDetailSeat> seat;
}
