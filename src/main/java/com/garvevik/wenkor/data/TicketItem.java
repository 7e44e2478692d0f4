/*
 * Plain holder of string fields, plus desc as a list of strings.
 */
package com.garvevik.wenkor.data;

import java.util.List;

public class TicketItem {

    public String title;
    public String price;
    public String term;
    public List<String> desc;

}
