package com.garvevik.wenkor.util;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;

import com.garvevik.wenkor.MyApplication;
import com.garvevik.wenkor.common.CLog;

/**
 * The device position from Android's location service, kept while at least one screen that sorts
 * by distance is shown (start/stop pairs).
 */
public class Location {
	private static final String TAG = "Location";

	/** "lon,lat" of the last known position, sent as pt; "" until one is known. */
	public static String location = "";

	private static int users = 0;

	private static LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(android.location.Location loc) {
			set(loc);
		}
	};

	public static void start() {
		if (users++ > 0)
			return;
		LocationManager lm = (LocationManager) MyApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getProviders(true)) {
			try {
				set(lm.getLastKnownLocation(provider));
				lm.requestLocationUpdates(provider, 60 * 1000, 100, listener);
			} catch (SecurityException e) {
				// Without the permission for this provider the lists go without its position.
				CLog.w(TAG, "no permission for " + provider + ": " + e.getMessage());
			}
		}
	}

	public static void stop() {
		if (users == 0 || --users > 0)
			return;
		LocationManager lm = (LocationManager) MyApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(listener);
	}

	private static void set(android.location.Location loc) {
		if (loc != null) {
			location = loc.getLongitude() + "," + loc.getLatitude();
		}
	}
}
