/*
 * Keeps the session id under the key "sessionid" in the app's default SharedPreferences, so every
 * CookieRequest shares one stored id. Once the Context has been collected, getSessionId returns ""
 * and saveCookie does nothing.
 */
package com.garvevik.wenkor.common.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.Response;

import java.lang.ref.WeakReference;

/**
 * Sample implementation of BaseCookieRequest, keeping the session id in the default shared preferences.
 */
public class CookieRequest extends BaseCookieRequest{
    private static final String TAG = "CookieRequest";
    /**
     * Held weakly so that a queued request does not stop its Context from being garbage collected.
     */
    private WeakReference<Context> mContextReference;

    public CookieRequest(Context context, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListnener) {
        super(method, url, listener, errorListnener);
        mContextReference = new WeakReference<Context>(context);
    }

    @Override
    public String getSessionId() {
        if(mContextReference != null){
            Context context = mContextReference.get();
            if(context != null){
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                return sp.getString(SESSION_COOKIE, "");
            }
        }
        return "";
    }

    @Override
    public void saveCookie(String cookieSession) {
        if(mContextReference != null){
            Context context = mContextReference.get();
            if(context != null){
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                // commit writes synchronously on the calling thread, which here is Volley's
                // network thread running parseNetworkResponse.
                sp.edit().putString(SESSION_COOKIE, cookieSession).commit();
            }
        }
    }
}
