/*
 * Opens a screen that centres a map on a latitude and longitude. show() packs them as double
 * extras and onCreate reads them back, below the title bar and divider that WenkorActivity
 * supplies.
 */
package com.garvevik.wenkor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.garvevik.wenkor.util.Util;

import stub.map.MapView;

/**
 * Shows a venue's position on the map.
 */
public class MapActivity extends WenkorActivity {

	public static void show(Activity activity, double lat, double lon) {
		Intent intent = new Intent(activity, MapActivity.class);
		intent.putExtra("lat", lat);
		intent.putExtra("lon", lon);
		activity.startActivity(intent);
		Util.activityInAnim(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title.setTitle("地图");
		title.setBack(null, null);
		addSplit();

		MapView map = new MapView(this);
		// A missing extra reads as 0, so the map then centres on 0, 0.
		map.setCenter(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lon", 0));
		addItem(map, ViewGroup.LayoutParams.MATCH_PARENT);
	}
}
