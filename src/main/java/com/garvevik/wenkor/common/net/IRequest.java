/*
 * Describes one JSON request for NetHelper.load(IRequest, Callback). getCmd gives the url, a true
 * getMethod means POST, getParams gives the body, and the tag, "IRequest" unless set, is what
 * cancelRequest matches.
 */
package com.garvevik.wenkor.common.net;

import org.json.JSONObject;

public abstract class IRequest {
    public static final boolean METHOD_POST = true;
    public static final boolean METHOD_GET = false;

    private String mTag = "IRequest";

    /**
     * request url
     */
    public abstract String getCmd();

    /**
     * get/post
     */
    public abstract boolean getMethod();

    /**
     * request params
     */
    public abstract JSONObject getParams();

    public void setTag(String tag){
        mTag = tag;
    }

    public String getTag(){
        return mTag;
    }

}
