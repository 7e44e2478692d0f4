/*
 * One item label with its ordered list of subitem strings.
 */
package com.garvevik.wenkor.data;

import java.util.List;

public class ContentDefine {
    public String item;
    public List<String> subitem;
}
