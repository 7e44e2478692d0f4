package com.garvevik.wenkor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import com.garvevik.wenkor.common.base.BaseApplication;
import com.garvevik.wenkor.common.net.NetHelper;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Global;

import org.json.JSONObject;

public class MyApplication extends BaseApplication {
	private static MyApplication sInstance;
	private static Activity sCurrentActivity;

	/** Set once SplashActivity has shown; a later splash then goes straight home. */
	public static boolean isRunning = false;
	/** Set by login and setup; MainActivity reads it when it comes back to the front. */
	public static boolean isFromSetup = false;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
				sCurrentActivity = activity;
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				if (sCurrentActivity == activity) {
					sCurrentActivity = null;
				}
			}
		});

		Global.cache = new Cache();
		Global.loadData();
	}

	public static MyApplication instance() {
		return sInstance;
	}

	public static Context getAppContext() {
		return sInstance;
	}

	/**
	 * The activity last resumed, so the one in front; null once it is destroyed.
	 */
	public static Activity getCurrentActivity() {
		return sCurrentActivity;
	}

	public static int getDisplayWidth() {
		return widthPixels;
	}

	/**
	 * A relative url such as "ifFav?id=1" is put under the server the same way Cache does it.
	 */
	public void load(boolean isPost, String tag, String url, JSONObject body, NetHelper.Callback<JSONObject> callback) {
		NetHelper.getInstance(this).load(isPost, tag, Cache.urlModify(url), body, callback);
	}

	public void load(ImageView imageView, String url) {
		NetHelper.getInstance(this).load(imageView, url, R.drawable.find_img_noload, R.drawable.find_img_noload);
	}
}
