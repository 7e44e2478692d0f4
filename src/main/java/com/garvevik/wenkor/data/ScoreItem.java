/*
 * Plain holder of four string fields, score included, with no logic.
 */
package com.garvevik.wenkor.data;

public class ScoreItem {

    public String year;

    public String date;

    public String reason;

    public String score;

}
