package com.garvevik.wenkor.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.garvevik.wenkor.MyApplication;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.content.ContentFragment;
import com.garvevik.wenkor.activity.find.FoundFragment;
import com.garvevik.wenkor.activity.my.MyActivity;

/**
 * The home screen: the content, discovery and "my" pages as three tabs over a bottom tab bar. A
 * page is created the first time its tab is shown and then only hidden and shown again, so its
 * views stay attached.
 */
public class MainActivity extends FragmentActivity {
	private final Fragment[] pages = new Fragment[3];
	private TextView[] tabs;
	private int selected = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		tabs = new TextView[] { (TextView) findViewById(R.id.tab_content),
				(TextView) findViewById(R.id.tab_find), (TextView) findViewById(R.id.tab_my) };
		select(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set by a login that goes home (LoginActivity.onOk), by logout (SetupActivity) and by
		// feedback (FeedbackActivity): coming back from them shows the "my" page. onNewIntent (a
		// SINGLE_TOP restart) is always followed by onResume.
		if (MyApplication.isFromSetup) {
			MyApplication.isFromSetup = false;
			selectLast();
		}
	}

	public void onTab(View v) {
		select(Integer.parseInt((String) v.getTag()));
	}

	public void selectLast() {
		select(pages.length - 1);
	}

	private void select(int index) {
		if (index == selected)
			return;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (selected != -1)
			ft.hide(pages[selected]);
		if (pages[index] == null) {
			pages[index] = index == 0 ? new ContentFragment() : index == 1 ? new FoundFragment() : new MyActivity();
			ft.add(R.id.main_frame, pages[index]);
		} else {
			ft.show(pages[index]);
		}
		ft.commit();
		for (int i = 0; i < tabs.length; i++)
			tabs[i].setTextColor(getResources().getColor(i == index ? R.color.main_color : R.color.main_gray));
		selected = index;
	}
}
