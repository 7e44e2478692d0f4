/*
 * Copies the device display metrics into public static fields at startup for app-wide use, and
 * offers helpers that store and read typed values in a private SharedPreferences file named after
 * the package. Network responses are cached in that same file under the key returned by
 * MD5.getMD5, so saving and reading must pass the same raw key.
 */
package com.garvevik.wenkor.common.base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import com.garvevik.wenkor.common.CLog;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseApplication extends Application {
	private static final String TAG = "BaseApplication";
	
	/**
	 * These defaults describe a 480x800 high-density screen and stay in effect until onCreate
	 * replaces them with the real metrics.
	 */
	public static int densityDpi = DisplayMetrics.DENSITY_HIGH;
	public static float density = 1.5f;
	public static float scaledDensity = 1.5f;
	public static int widthPixels = 480;
	public static int heightPixels = 800;
	public static float xDpi = 240f;
	public static float yDpi = 240f;

	@Override
	public void onCreate() {
		super.onCreate();
		
		getDisplayMetrics();
	}
	

	private void getDisplayMetrics() {
		DisplayMetrics dm = CUtility.getDisplayMetrics(this);
		BaseApplication.densityDpi = dm.densityDpi;
		BaseApplication.density = dm.density;
        BaseApplication.scaledDensity = dm.scaledDensity;
        BaseApplication.widthPixels = dm.widthPixels;
        BaseApplication.heightPixels = dm.heightPixels;
		BaseApplication.xDpi = dm.xdpi;
        BaseApplication.yDpi = dm.ydpi;
        String info = densityDpi + ", scale = " + density + "; fontScale = " + scaledDensity + "; " + 
        		widthPixels + "*" + heightPixels + "; " + xDpi + "*" + yDpi;
        CLog.i(TAG, info);
	}
	

	/**
	 * Divides before multiplying in int arithmetic, so with density 1.5 an input of 10 gives 10/3
	 * = 3, then 3 * 1.5 = 4.5, truncated to 4.
	 */
	public static int fromXHDPItoDeviceScale(int dp) {
		return (int)(dp / 3 * density);
	}

	/*
	 * 以key－value格式保存到SharedPreferences
	 */
	public boolean savePreference(String key, Object value) {
		SharedPreferences sharedPre = getSharedPreferences(
				getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPre.edit();
		// Each recognised type goes to its matching typed setter, JSON values are stored as their
		// text, and any other object falls back to its toString; commit writes synchronously and
		// its boolean result is returned.
		if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof JSONObject) {
			editor.putString(key, ((JSONObject) value).toString());
		} else if (value instanceof JSONArray) {
			editor.putString(key, ((JSONArray) value).toString());
		} else if (value instanceof Integer) {
			editor.putInt(key, ((Integer) value).intValue());
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, ((Boolean) value).booleanValue());
		} else if (value instanceof Float) {
			editor.putFloat(key, ((Float) value).floatValue());
		} else if (value instanceof Long) {
			editor.putLong(key, ((Long) value).longValue());
		}else {
			editor.putString(key, value.toString());
		}
		return editor.commit();
	}

	public boolean readBoolean(String key, boolean defaultValue) {
		SharedPreferences sharedPre = getSharedPreferences(
				getPackageName(), Context.MODE_PRIVATE);
		return sharedPre.getBoolean(key, defaultValue);
	}
	
	/**
	 * Returns the value in whatever type it was saved as, or null when the key is absent.
	 */
	public Object readPreference(String key) {
		SharedPreferences sharedPre = getSharedPreferences(
				getPackageName(), Context.MODE_PRIVATE);
		Map<String, ?> _map = sharedPre.getAll();
		if (_map != null && _map.containsKey(key))
			return _map.get(key);
		return null;
	}

	/*
	 * 以key的MD5值为键保存网络数据
	 */
	public void saveNetResponse(String key, Object value) {
		String md5Key = MD5.getMD5(key);
		savePreference(md5Key, value);
	}
	
	/**
	 * Returns null when nothing is cached for the key, otherwise the stored value as text.
	 */
	public String readNetResponse(String key) {
		String md5Key = MD5.getMD5(key);
		Object obj = readPreference(md5Key);
		if (obj != null)
			return obj.toString();
		return null;
	}
}
