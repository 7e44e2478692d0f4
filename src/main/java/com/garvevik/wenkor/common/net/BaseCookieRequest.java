/*
 * Wraps a Volley string request so that each outgoing request carries a stored session id in its
 * Cookie header, and each response's session Set-Cookie value is stored back. Subclasses choose
 * where the id lives by implementing getSessionId and saveCookie. Volley calls getHeaders before
 * sending, which calls putSessionCookie. On the way back, parseNetworkResponse calls
 * saveSessionCookie before decoding the body, so the id is saved even when decoding then fails.
 */
package com.garvevik.wenkor.common.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.garvevik.wenkor.common.CLog;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

abstract public class BaseCookieRequest extends Request<String> {
    private static final String TAG = "BaseCookieRequest";
    public static final String SESSION_COOKIE = "sessionid";
    private static final String COOKIE_KEY = "Cookie";
    private static final String SET_COOKIE_KEY = "Set-Cookie";
    /**
     * Receives the decoded body on success; failures go to the error listener that the Request
     * superclass holds.
     */
    private final Response.Listener<String> mListener;

    public BaseCookieRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListnener) {
        super(method, url, errorListnener);
        mListener = listener;
    }

    /**
     * Must not return null, because putSessionCookie reads its length; an empty string means no
     * session cookie is sent.
     */
    public abstract String getSessionId();
    public abstract void saveCookie(String cookieSession);

    @Override
    public Map<String,String> getHeaders() throws AuthFailureError {
        Map<String,String> headers = super.getHeaders();
        // Request's default headers are Collections.emptyMap(), which is immutable, so putting
        // into it would throw UnsupportedOperationException; a fresh HashMap is used instead.
        if(headers == null || headers.equals(Collections.emptyMap())){
            headers = new HashMap<String,String>();
        }

        putSessionCookie(headers);
        return headers;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        saveSessionCookie(response.headers);
        String parsed;
        Response parsedResponse;
        try{
            // The charset is taken from the Content-Type response header, and Volley's default
            // charset applies when none is named.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // The cache entry built from the response headers decides whether Volley's cache may
            // store and reuse this body.
            parsedResponse = Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        }catch (UnsupportedEncodingException e){
            parsedResponse = Response.error(new ParseError(e));
        }
        return parsedResponse;
    }

    @Override
    protected final void deliverResponse(String response) {
        mListener.onResponse(response);
    }

    public final void putSessionCookie(Map<String,String> headers){
        String sessionId = getSessionId();
        // The session pair always comes first. For example, id "abc" with an existing Cookie
        // "lang=en" gives "sessionid=abc; lang=en".
        if(sessionId.length() > 0){
            StringBuilder sb = new StringBuilder();
            sb.append(SESSION_COOKIE).append("=").append(sessionId);
            if(headers.containsKey(COOKIE_KEY)){
                sb.append("; ");
                sb.append(headers.get(COOKIE_KEY));
            }
            headers.put(COOKIE_KEY, sb.toString());
            CLog.i(TAG, "putSessionCookie: cookie is "+headers.get(COOKIE_KEY));
        }
    }

    public final void saveSessionCookie(Map<String, String> headers){
        // The headers map holds one value per name, so only the single Set-Cookie value it kept is
        // examined, and only when it begins with "sessionid".
        if(headers.containsKey(SET_COOKIE_KEY) && headers.get(SET_COOKIE_KEY).startsWith(SESSION_COOKIE)){
            String cookieVal = headers.get(SET_COOKIE_KEY);
            if(cookieVal.length() > 0){
                String[] splits = cookieVal.split(";");
                // Takes the text between the first "=" and the next "=" or ";". For example,
                // "sessionid=abc; Path=/" gives "abc", and "sessionid=; Path=/" gives "", which
                // clears the stored id. A value with no "=" throws ArrayIndexOutOfBoundsException.
                cookieVal = splits[0].split("=", -1)[1];
                saveCookie(cookieVal);
            }
            CLog.i(TAG, "saveSessionCookie: cookie is "+cookieVal);
        }
    }
}
