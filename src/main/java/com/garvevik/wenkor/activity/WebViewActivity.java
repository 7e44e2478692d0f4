package com.garvevik.wenkor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvevik.wenkor.util.Util;

/**
 * Shows a web page under the title bar; the title follows the page's own title.
 */
public class WebViewActivity extends WenkorActivity {

	public static void show(Activity activity, String url) {
		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra("url", url);
		activity.startActivity(intent);
		Util.activityInAnim(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title.setTitle("");
		title.setBack(null, null);
		addSplit();

		WebView web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		// Links open in this view rather than in a browser.
		web.setWebViewClient(new WebViewClient());
		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String pageTitle) {
				title.setTitle(pageTitle);
			}
		});
		addItem(web, ViewGroup.LayoutParams.MATCH_PARENT);
		web.loadUrl(getIntent().getStringExtra("url"));
	}
}
