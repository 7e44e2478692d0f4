/*
 * Shows a paged history for one user figure (points, ticket stub pieces or account balance),
 * chosen by the path given to show(). The header total comes from Global.info, and the "account?"
 * or "stub?" marker in the path picks the list caption and how the total is formatted. The title
 * bar's right button opens the description page in a web view. Scrolling near the bottom loads the
 * next page, guarded by canpage.
 */
package com.garvevik.wenkor.activity.my;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.WebViewActivity;
import com.garvevik.wenkor.activity.WenkorActivity;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.data.Response;
import com.garvevik.wenkor.data.ScoreItem;
import com.garvevik.wenkor.util.Util;

import java.util.List;

public class ScoreActivity extends WenkorActivity {

	private String urlbase;
	private String descUrl;
	private String descTx;
	private ScrollView scroll;
	private ScoreView scoreView;
	private TextView total;
	private TextView listDesc;
	private boolean canpage;
	private int currentPage;

	/**
	 * Packs the request path, the title, the description page address and its button label into
	 * extras that onCreate reads back. It then starts the screen with the shared animation.
	 */
	public static void show(Activity activity, String url, String title,
			String descUrl, String descTx) {
		Intent intent = new Intent(activity, ScoreActivity.class);
		intent.putExtra("urlbase", url);
		intent.putExtra("title", title);
		intent.putExtra("desc", descUrl);
		intent.putExtra("descTx", descTx);
		activity.startActivity(intent);
		Util.activityInAnim(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		urlbase = getIntent().getStringExtra("urlbase");
		String titletxt = getIntent().getStringExtra("title");
		descUrl = getIntent().getStringExtra("desc");
		descTx = getIntent().getStringExtra("descTx");

		title.setTitle(titletxt);
		title.setBack(null, null);
		title.setOk(descTx, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WebViewActivity.show(ScoreActivity.this, descUrl);
			}
		});

		addSplit();
		View view = addView(R.layout.view_my_score);

		scoreView = (ScoreView) view.findViewById(R.id.score);
		total = (TextView) view.findViewById(R.id.total);
		scroll = (ScrollView) view.findViewById(R.id.scroll);

		((TextView) view.findViewById(R.id.desctxt)).setText(titletxt);

		scroll.getViewTreeObserver().addOnScrollChangedListener(
				new ViewTreeObserver.OnScrollChangedListener() {

					@Override
					public void onScrollChanged() {
						if (!canpage)
							return;
						View lastChild = scroll
								.getChildAt(scroll.getChildCount() - 1);
						int diff = (lastChild.getBottom() - (scroll.getHeight() + scroll
								.getScrollY()));
						if (diff <= 10) {
							load();
						}
					}
				});

		listDesc = (TextView) view.findViewById(R.id.score_list_desc);
		// Any other path keeps the layout's default caption.
		if (urlbase.contains("account?")) {
			listDesc.setText("账户明细");
		} else if (urlbase.contains("stub?")) {
			listDesc.setText("票根碎片明细");
		}

		load();
	}

	private void load() {

		canpage = false;
		// Requests page currentPage of urlbase; currentPage starts at 0 and becomes the page the
		// response reports.
		Global.cache.loadPage(urlbase, currentPage,
				new TypeToken<Response<List<ScoreItem>>>() {
				}.getType(), new Cache.OnPageLoaded<ScoreItem>() {

					@Override
					public void process(List<ScoreItem> items, int page) {
						scoreView.startAdd();
						// The balance is in hundredths and loses one trailing zero: 1230 formats
						// as "12.30" and shows "12.3", while 1200 shows "12.0".
						if (urlbase.contains("account?")) {
							String s = String.format("%.2f",
									(Global.info.account / 100.0));
							if (s.charAt(s.length() - 1) == '0') {
								s = s.substring(0, s.length() - 1);
							}
							total.setText(""
									+ s);

						} else if (urlbase.contains("stub?")) {
							total.setText("" + Global.info.stub);

						} else {
							total.setText("" + Global.info.score);
						}
						for (ScoreItem item : items) {
							// Each item passes its year and then its detail row to scoreView,
							// between the startAdd and endAdd calls for this page.
							scoreView.addYear(item.year);
							scoreView.addDetail(item.date, item.reason,
									item.score);
						}

						scoreView.endAdd();
						currentPage = page;
						// Only a non-zero reported page turns scroll paging back on.
						if (currentPage != 0) {
							canpage = true;
						}
					}
				});
	}

}
