/*
 * Holds three public fields with defaults: one empty string and two zero ints.
 */
package com.garvevik.wenkor.activity.content;

public class Condition
{
	public String q = "";
	public int t = 0;
	public int s = 0;
}
