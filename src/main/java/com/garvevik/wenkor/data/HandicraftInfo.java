/*
 * Pairs one int price with a list of HandicraftType entries; no logic.
 */
package com.garvevik.wenkor.data;

import java.util.List;

public class HandicraftInfo {

    public int price;
    public List<HandicraftType> type;

}
