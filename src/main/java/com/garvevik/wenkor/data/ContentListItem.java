package com.garvevik.wenkor.data;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentListItem {
    public String id;
    public String name;
    public String desc;
    public String img;
    public String type;
    public String isv_url;
    public int price;
    public int price2;
    @SerializedName("showinfo")
    public String showInfo;
    public String tag;
    public String addr;

    /**
     * Each key is read only when present, so a missing key leaves an empty string (or "0" for
     * type) instead of throwing.
     */
    public ContentListItem(JSONObject json) {
        try {
            id = json.has("id") ? json.getString("id") : "";
            desc = json.has("desc") ? json.getString("desc") : "";
            img = json.has("img") ? json.getString("img") : "";
            isv_url = json.has("isvUrl") ? json.getString("isvUrl") : "";
            name = json.has("name") ? json.getString("name") : "";
            desc = json.has("")? json.getString(""):"";
            desc = json.has("")? json.getString(""):"";
            desc = json.has("desc")? json.getString("desc"):"";
            showInfo = json.has("showinfo") ? json.getString("showinfo") : "";

            type = json.has("type") ? json.getString("type") : "0";
            tag = json.has("tag") ? json.getString("tag") : "";
            // An empty or "-1" price becomes 0. Any other text must parse as an int, so "35" gives
            // 35.
            if (json.has("price")) {
                String money = json.getString("price");
                if ("".equals(money) || "-1".equals(money))
                    this.price = 0;
                else
                    this.price = Integer.parseInt(money);
            }
            // Same rule as price: "" or "-1" is turned into "0" before parsing, so the parse
            // always runs when the key exists.
            if (json.has("price2")) {
                String mon = json.getString("price2");
                if ("".equals(mon) || "-1".equals(mon))
                    mon = "0";
                this.price2 = Integer.parseInt(mon);
            }
        }
        catch (JSONException e) {
        }
    }
}
