/*
 * Plain pair of id and text strings with no logic.
 */
package com.garvevik.wenkor.data;

public class HandicraftType {

    public String id;
    public String text;

}
