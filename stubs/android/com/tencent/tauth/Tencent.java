/*
 * Stand-in for the QQ sign-in SDK (com.tencent.tauth.Tencent), not the real SDK: no QQ app is
 * asked. login answers on the main thread with a sign-in of this device: its access token is the
 * lowercase hex MD5 of the app id, the app's package and the device's ANDROID_ID, so one device
 * always signs in as the same QQ user.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;

public class Tencent {
	private final String appId;
	private final Context context;

	private Tencent(String appId, Context context) {
		this.appId = appId;
		this.context = context;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId, context.getApplicationContext());
	}

	public boolean isSupportSSOLogin(Activity activity) {
		return true;
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		String device = context.getPackageName() + ":" + Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
		final JSONObject resp = new JSONObject();
		try {
			resp.put("ret", 0);
			resp.put("openid", md5("openid:" + appId + ":" + device));
			resp.put("access_token", md5("token:" + appId + ":" + device));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(resp);
			}
		});
		return 0;
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
