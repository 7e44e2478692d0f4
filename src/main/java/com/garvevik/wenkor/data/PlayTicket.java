/*
 * Groups PlayTicketTime and PlayTicketPrice lists and holds no logic of its own.
 */
package com.garvevik.wenkor.data;

import java.util.List;

public class PlayTicket {

    public List<PlayTicketTime> times;
    public List<PlayTicketPrice> prices;

}
