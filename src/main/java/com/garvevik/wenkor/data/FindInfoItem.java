/*
 * Plain holder pairing an id and title with FindGoods and string lists.
 */
package com.garvevik.wenkor.data;

import java.util.List;

public class FindInfoItem {

    public String id;
    public String title;
    public List<FindGoods> goods;
    public List<String> viewitem;

}
