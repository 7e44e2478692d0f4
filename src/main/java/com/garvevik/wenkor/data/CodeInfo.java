/*
 * Summary row with id, img, title, date, tel, addr and count.
 */
package com.garvevik.wenkor.data;

public class CodeInfo {
	public String id;
    public String img;
    public String title;
    public String date;
    public String tel;
    public String addr;
    public int count;
}
