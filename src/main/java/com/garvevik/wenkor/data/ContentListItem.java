/*
 * Builds a list entry from an org.json object by hand, reading each known key with a fallback
 * default instead of failing when a key is missing.
 */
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
    /**
     * The annotation only affects Gson mapping; the constructor below reads the showinfo key
     * itself.
     */
    @SerializedName("showinfo")
    public String showInfo;
    public String tag;
    public String addr;

    /**
     * Missing string keys become "", a missing type becomes "0", and the key isvUrl fills isv_url.
     * A JSONException from any read is swallowed, so fields not yet reached keep their Java
     * defaults.
     */
    public ContentListItem(JSONObject json) {
        try {
            id = json.has("id") ? json.getString("id") : "";
            desc = json.has("desc") ? json.getString("desc") : "";
            img = json.has("img") ? json.getString("img") : "";
            isv_url = json.has("isvUrl") ? json.getString("isvUrl") : "";
            name = json.has("name") ? json.getString("name") : "";
            showInfo = json.has("showinfo") ? json.getString("showinfo") : "";

            type = json.has("type") ? json.getString("type") : "0";
            tag = json.has("tag") ? json.getString("tag") : "";
            // Empty text and "-1" both mean 0, so "-1" gives 0 and "35" gives 35. Any other
            // non-numeric text throws NumberFormatException, which the catch below does not cover.
            // Without the key, price stays 0.
            if (json.has("price")) {
                String priceText = json.getString("price");
                if ("".equals(priceText) || "-1".equals(priceText))
                    this.price = 0;
                else
                    this.price = Integer.parseInt(priceText);
            }
            // Same rule as price, applied by rewriting the text to "0" before parsing.
            if (json.has("price2")) {
                String price2Text = json.getString("price2");
                if ("".equals(price2Text) || "-1".equals(price2Text))
                    price2Text = "0";
                this.price2 = Integer.parseInt(price2Text);
            }
        }
        catch (JSONException e) {
        }
    }
}
