/*
 * Builds the settings screen by calling the base activity's layout helpers in order: spacers and
 * split lines around bar buttons for feedback, about, cache clearing and logout. The cache button
 * shows the current disk size and refreshes it after clearing, which happens only after a confirm
 * dialog. Logout wipes the stored session and relaunches the app's launch activity.
 */
package com.garvevik.wenkor.activity.my;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garvevik.wenkor.MyApplication;
import com.garvevik.wenkor.activity.WebViewActivity;
import com.garvevik.wenkor.activity.WenkorActivity;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.view.BarButtonView;

public class SetupActivity extends WenkorActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title.setTitle("设置");
		title.setBack(null,null);
		
		addSpace();
		addSplit();
		BarButtonView btn=addBarButton();
		btn.setLeft("意见反馈");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The feedback endpoint carries the current session key in its query.
				FeedbackActivity.create(SetupActivity.this,"反馈","请留下您的意见和建议，我们将不断优化服务与体验。","comment_feedback?key="+Global.key);
			}
		});
        addShortSplit();
        btn=addBarButton();
        btn.setLeft("关于文客");
        btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebViewActivity.show(SetupActivity.this,"http://www.site.example/about.html?ver=V1.0%20Beta");
			}
		});
        addSplit();
        addSpace();
        addSplit();

		// It is final so that the dialog's listener can refresh the size shown on it.
		final BarButtonView btnCache=addBarButton();
		btnCache.setLeft("清空缓存");
		updateDiskSize(btnCache);
		btnCache.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				(new AlertDialog.Builder(SetupActivity.this))
				.setMessage("您确定要清除所有缓存数据吗？")
				.setTitle("提示")
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Global.cache.clear();
						// Recomputed after clear, so the label shows the size left behind.
						updateDiskSize(btnCache);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create().show();
			}
		});
        addSplit();
        addFullSpace();
		addButtonLocation("退出登录").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stored data and the in-memory info and key are cleared before the relaunch, and
				// the flag records that the start came from this screen.
				Global.deleteData();
				Global.info=null;
				Global.key=null;
				MyApplication.isFromSetup = true;
				Intent intent = getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(getBaseContext().getPackageName());
				// CLEAR_TOP makes the launch activity come up with the activities above it
				// cleared.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}
	private void updateDiskSize(BarButtonView btn){
		// Bytes become megabytes with one decimal, e.g. 1572864 / 1024 / 1024 gives "1.5MB".
		String s=String.format("%.1fMB", Global.cache.getDiskSize()/1024.0/1024.0);
		btn.setRightTempl(s);
	}
}
