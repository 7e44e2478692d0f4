/*
 * Shows the about screen inside the WenkorActivity frame, with a back button and the app's version
 * name filled in.
 */
package com.garvevik.wenkor.activity.my;

import android.os.Bundle;
import android.widget.TextView;

import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.WenkorActivity;
import com.garvevik.wenkor.common.base.CUtility;

public class AboutActivity extends WenkorActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		title.setTitle("关于");
		title.setBack(null,null);
		addView(R.layout.view_about);
		TextView versionName=(TextView)findViewById(R.id.about_version_name);
		// The version text comes from CUtility.getVersionName using this activity as the context.
		versionName.setText(CUtility.getVersionName(this));
	}
}
