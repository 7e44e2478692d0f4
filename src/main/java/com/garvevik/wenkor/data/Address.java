/*
 * Plain holder for an entry's id, name, tel, area and addr.
 */
package com.garvevik.wenkor.data;

public class Address {
    public String id;
    public String name;
    public String tel;
    public String area;
    public String addr;
}
