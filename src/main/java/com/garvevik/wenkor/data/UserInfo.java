/*
 * Plain field holder with no logic. The SerializedName annotations matter only to Gson, and each
 * one names its field after itself, so the JSON keys match the field names.
 */
package com.garvevik.wenkor.data;

import com.google.gson.annotations.SerializedName;

public class UserInfo {

    public String mobile;
    @SerializedName("name")
    public String name;
    @SerializedName("img")
    public String img;
    public int sexual;
    public int wx;
    public int qq;
    @SerializedName("score")
    public int score;
    @SerializedName("stub")
    public int stub;
    @SerializedName("account")
    public int account;
    @SerializedName("ticket")
    public int ticket;
    @SerializedName("level")
    public String level;


}
