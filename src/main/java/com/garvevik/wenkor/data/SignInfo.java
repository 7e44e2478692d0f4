/*
 * Plain field holder with no logic; signed is the only boolean, and the rest are strings and ints.
 */
package com.garvevik.wenkor.data;

public class SignInfo {

    public boolean signed;
    public String sign_map;
    public String ym;
    public int score;
    public int cont;
    public int frag;
    public int t_recv;
    public int tmr_recv;

}
