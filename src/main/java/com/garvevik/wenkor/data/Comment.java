/*
 * One comment record: msg, info, img, date and name strings.
 */
package com.garvevik.wenkor.data;

public class Comment {
	public String msg;
	public String info;
	public String img;
	public String date;
	public String name;

}
