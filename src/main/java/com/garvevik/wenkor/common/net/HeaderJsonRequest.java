package com.garvevik.wenkor.common.net;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.garvevik.wenkor.MyApplication;
import com.garvevik.wenkor.common.base.CUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * JSON request that tells the server which app version is asking.
 */
public class HeaderJsonRequest extends JsonObjectRequest {

    public HeaderJsonRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The base map may be immutable, so the header goes into a copy.
        Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
        headers.put("version", "" + CUtility.getVersionCode(MyApplication.getAppContext()));
        return headers;
    }
}
