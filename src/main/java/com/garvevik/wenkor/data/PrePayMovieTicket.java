/*
 * Plain field holder that the three PrePay classes use for their ticket lists.
 */
package com.garvevik.wenkor.data;

public class PrePayMovieTicket {

    public String id;
    public int type;
    public String name;
    public String expire;

}
