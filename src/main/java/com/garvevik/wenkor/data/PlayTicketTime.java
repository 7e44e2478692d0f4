/*
 * Plain pair of id and time strings with no logic.
 */
package com.garvevik.wenkor.data;

public class PlayTicketTime {

    public String id;
    public String time;

}
