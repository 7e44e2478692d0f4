/*
 * Ticket price entry that can fill itself from an org.json object, falling back to a default for
 * each missing key.
 */
package com.garvevik.wenkor.data;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayTicketPrice {

    public String id;
    public int price;
    public String text;
    public int stores;

    /**
     * Missing keys give id "0", price 0, text "" and stores 0. A JSONException, for example from a
     * non-numeric price, is swallowed and leaves the later fields unset.
     */
    public PlayTicketPrice(JSONObject json) {

        try {
            this.id = json.has("id")? json.getString("id"):"0";
            this.price = json.has("price")? json.getInt("price"):0;
            this.text = json.has("text")? json.getString("text"):"";
            this.stores = json.has("stores")? json.getInt("stores"):0;
        }
        catch (JSONException e) {
            ;
        }
    }

}
