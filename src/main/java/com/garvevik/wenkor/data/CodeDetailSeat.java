/*
 * One seat row with area, price and seat strings.
 */
package com.garvevik.wenkor.data;

public class CodeDetailSeat {
	public String area;
	public String price;
	public String seat;
}
