/*
 * Plain holder pairing an area's id with its display name.
 */
package com.garvevik.wenkor.data;

public class AreaInfo {
    public String id;
    public String name;
}
