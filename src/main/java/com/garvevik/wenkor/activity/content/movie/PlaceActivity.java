/*
 * Lists the venues showing one title on a chosen date, page by page in the inherited scroll area,
 * with an overlay that filters them by area. onCreate reads id, title and type from the intent and
 * fetches the available dates. It builds one date button per date, and once the first date is
 * known it starts the first load. The fields date, area and currentPage are shared state: load
 * builds its query from all three, reload resets the page and rebuilds the list only when the
 * query changes, and loadAreaList fills the overlay for the same date. Tapping a venue row opens
 * ListActivity with the date, type, ids and names.
 */
package com.garvevik.wenkor.activity.content.movie;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.WenkorScrollActivity;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.data.PlaceAreaInfo;
import com.garvevik.wenkor.data.PlaceInfo;
import com.garvevik.wenkor.data.Response;
import com.garvevik.wenkor.util.Location;
import com.garvevik.wenkor.util.Util;
import com.garvevik.wenkor.view.ScrollButtonsView;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apmem.tools.layouts.FlowLayout;

public class PlaceActivity extends WenkorScrollActivity {
	private static final String TAG = PlaceActivity.class.getSimpleName();

	/**
	 * Stores id, title and type as extras under the keys onCreate reads back, then plays the entry
	 * animation after starting the activity.
	 */
	public static void show(Activity activity, String id, String type, String title) {
		Intent intent = new Intent(activity, PlaceActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("title", title);
		intent.putExtra("type", type);
		activity.startActivity(intent);
		Util.activityInAnim(activity);
	}

	private String id, name, type;
	private String date;
	/**
	 * Selected areas, mapped from area id to display name. TreeMap keeps the keys sorted, so the
	 * same selection always yields the same getAreaStr string whatever order it was tapped in, and
	 * that lets reload's URL comparison detect real changes.
	 */
	private Map<String, String> area = new TreeMap<String, String>();

	private View filterAreaSplit;

	private LinearLayout filterArea;
	private TextView filterAreaText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with Location.stop in onDestroy; load sends Location.location as the pt
		// parameter.
		Location.start();

		id = getIntent().getStringExtra("id");
		name = getIntent().getStringExtra("title");
		type = getIntent().getStringExtra("type");
		title.setTitle(name);
		title.setBack(null, null);
		title.setFilter(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The area list is fetched again for the current date each time, before the
				// overlay is shown.
				loadAreaList();
				fw.setVisibility(View.VISIBLE);
			}
		});

		scrollView.setBackgroundResource(R.color.gray_bg);
		final ScrollButtonsView sbv = new ScrollButtonsView(this);
		sbv.setBackgroundColor(Color.WHITE);
		sbv.enableLine(true);
		sbv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int i = sbv.getIndex(view);
				sbv.select(i);
				// The tag holds the part of the date string before its first comma, set in
				// addButton below. The old rows must be removed and the page reset, or the new
				// date's venues would be appended after the old ones.
				date = (String) view.getTag();
				((ViewGroup) scrollView.getChildAt(0)).removeAllViews();
				currentPage = 0;
				load();
			}
		});
		// Each entry's text before the first comma becomes the query date and button tag, while
		// the whole string is formatted into the label; the first entry becomes the initial date.
		Global.cache.loadResp("place_date?id=" + id, new TypeToken<Response<List<String>>>() {
		}.getType(), new Cache.OnRespLoaded<List<String>>() {
			@Override
			public int process(List<String> list) {
				Log.d(TAG, "place_data loaded");
				if (list.size() != 0) {
					int index = 0;
					for (String s : list) {
						String dateOnly = s.split(",")[0];
						if (index == 0)
							date = dateOnly;
						sbv.addButton(Util.toDateLabel(s), dateOnly, 115, 26);
						++index;
					}
					// Selecting the first button is deferred to the next global layout pass, after
					// the buttons added above are laid out; removing the listener first makes it
					// run only once.
					sbv.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							sbv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							sbv.select(0);
						}
					});
					load();
					return 10;
				} else {
					// With no dates, the activity shows a toast and closes with the exit
					// animation; date stays null, so load never queries.
					Toast.makeText(PlaceActivity.this, "该电影没有排期", Toast.LENGTH_SHORT).show();
					finish();
					Util.activityOutAnim(PlaceActivity.this);
					return 0;
				}
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				Util.dip2px(this, 40));
		sbv.setPadding(Util.dip2px(this, 10), 0, Util.dip2px(this, 10), 0);
		// Index 2 is followed by the split line at 3 and the area summary bar at 4, so these
		// insert positions depend on each other. The summary and its split start hidden, and
		// reload toggles them together.
		content.addView(sbv, 2, lp);

		filterAreaSplit = new View(this);
		lp = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, 1);
		filterAreaSplit.setBackgroundColor(getResources().getColor(R.color.gray_split));
		content.addView(filterAreaSplit, 3, lp);
		filterArea = new LinearLayout(this);
		filterArea.setOrientation(LinearLayout.HORIZONTAL);
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		filterArea.setGravity(Gravity.CENTER_VERTICAL);
		filterArea.setBackgroundColor(Color.WHITE);
		content.addView(filterArea, 4, lp);
		filterAreaText = new TextView(this);
		lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		filterAreaText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		lp.topMargin = Util.dip2px(this, 10);
		lp.bottomMargin = Util.dip2px(this, 10);
		lp.leftMargin = Util.dip2px(this, 10);
		lp.rightMargin = Util.dip2px(this, 10);
		lp.weight = 1;
		filterArea.addView(filterAreaText, lp);
		ImageView filterClear = new ImageView(this);
		lp = new LinearLayout.LayoutParams(Util.dip2px(this, 30), Util.dip2px(this, 30));
		int pad = Util.dip2px(this, 10);
		filterClear.setPadding(pad, pad, pad, pad);
		filterClear.setImageDrawable(getResources().getDrawable(R.drawable.place_close));
		filterArea.addView(filterClear, lp);
		filterClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the selection changes the query, so reload refetches the list and hides
				// this bar.
				area.clear();
				reload();
			}
		});
		filterArea.setVisibility(View.GONE);
		filterAreaSplit.setVisibility(View.GONE);

		initFilterWindow();
	}

	/**
	 * Rebuilds the overlay rows from the area list, one row per area showing its name and count,
	 * with the check mark drawn from the area map. Tapping a row only toggles its check mark and
	 * map entry; the list is refetched when the overlay closes. Row 0's text becomes the sum of
	 * the counts; for example, counts 3 and 5 give 8.
	 */
	private void loadAreaList() {
		Global.cache.loadResp("place_area_list?id=" + id + "&date=" + date, new TypeToken<Response<List<PlaceAreaInfo>>>() {
		}.getType(), new Cache.OnRespLoaded<List<PlaceAreaInfo>>() {
			@Override
			public int process(List<PlaceAreaInfo> list) {
				LinearLayout fwcontent = (LinearLayout) fw.findViewById(R.id.content);
				// keep the first row (the "all areas" entry), drop the old area rows
				while (fwcontent.getChildCount() > 1)
					fwcontent.removeViewAt(1);
				int total = 0;
				for (final PlaceAreaInfo s : list) {
					final View v = LayoutInflater.from(PlaceActivity.this)
							.inflate(R.layout.window_filter_place_item, null);
					v.setTag(s.id);
					((TextView) v.findViewById(R.id.txt)).setText(s.name + "（" + s.count + "）");
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					fwcontent.addView(v, lp);
					final ImageView checkimg = (ImageView) v.findViewById(R.id.check);
					if (area.containsKey(s.id))
						checkimg.setVisibility(View.VISIBLE);
					v.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (checkimg.getVisibility() == View.GONE) {
								checkimg.setVisibility(View.VISIBLE);
								area.put(s.id, s.name);
							} else {
								checkimg.setVisibility(View.GONE);
								area.remove(s.id);
							}
						}
					});
					total += s.count;
				}
				((TextView) fwcontent.getChildAt(0)).setText("全部区域（" + total + "）");
				return 30;
			}
		});
	}

	/**
	 * Joins the selected area ids with commas in key order; for example, keys "b" and "a" give
	 * "a,b". No selection gives an empty string.
	 */
	private String getAreaStr() {
		String a = "";
		if (!area.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (String k : area.keySet()) {
				if (sb.length() != 0)
					sb.append(",");
				sb.append(k);
			}
			a = sb.toString();
		}
		return a;
	}

	private FrameLayout fw;

	/**
	 * Inflates the filter overlay and adds it to content's parent FrameLayout at full size, so it
	 * covers the page; it stays hidden until the filter button is pressed. A tap on the backdrop,
	 * a tap on the "all" row, or a touch released on the scroll region closes it and calls reload.
	 */
	private void initFilterWindow() {
		final FrameLayout base = (FrameLayout) content.getParent();

		fw = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.window_filter_place, null);
		fw.setVisibility(View.GONE);
		fw.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				fw.setVisibility(View.GONE);
				reload();
			}
		});
		LinearLayout fwcontent = (LinearLayout) fw.findViewById(R.id.content);
		fw.findViewById(R.id.all).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				area.clear();
				// Starts at 1 to skip the "all" row at index 0.
				for (int i = 1; i < fwcontent.getChildCount(); ++i) {
					fwcontent.getChildAt(i).findViewById(R.id.check).setVisibility(View.GONE);
				}
				fw.setVisibility(View.GONE);
				reload();
			}
		});
		View fwscroll = fw.findViewById(R.id.scroll);
		fwscroll.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					fw.setVisibility(View.GONE);
					reload();
				}
				return true;
			}
		});
		base.addView(fw, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Location.stop();
	}

	private int currentPage;

	@Override
	protected void load() {
		if (date == null)
			return;
		canpage = false;
		Global.cache.loadPage("place_list?pt=" + Location.location + "&id=" + id + "&date=" + date + "&area=" + getAreaStr(),
				currentPage, new TypeToken<Response<List<PlaceInfo>>>() {
				}.getType(), new Cache.OnPageLoaded<PlaceInfo>() {
					@Override
					public void process(List<PlaceInfo> list, int page) {
						for (PlaceInfo item : list) {
							load(item);
						}
						currentPage = page;
						if (currentPage != 0) {
							canpage = true;
						}
					}
				});
	}

	/**
	 * Starts empty, so the first reload always rebuilds.
	 */
	private String lasturl = "";

	/**
	 * The comparison key holds id, date, area and page 0, but not the location. Closing the
	 * overlay without changing the selection therefore refetches nothing. With areas A and B
	 * selected, the summary reads "已选：A，B".
	 */
	private void reload() {
		currentPage = 0;
		String url = "place_list?id=" + id + "&date=" + date + "&area=" + getAreaStr() + "&page=" + currentPage;
		if (!url.equals(lasturl)) {
			lasturl = url;
			((ViewGroup) scrollView.getChildAt(0)).removeAllViews();
			if (!area.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (String s : area.values()) {
					if (sb.length() == 0)
						sb.append("已选：");
					else
						sb.append("，");
					sb.append(s);
				}
				filterAreaText.setText(sb.toString());
				filterArea.setVisibility(View.VISIBLE);
				filterAreaSplit.setVisibility(View.VISIBLE);
			} else {
				filterArea.setVisibility(View.GONE);
				filterAreaSplit.setVisibility(View.GONE);
			}
			load();
		}
	}

	/**
	 * Appends one venue row with its name, address, price, distance and one text view per tag in a
	 * flow layout, followed by a short divider. Tapping the row opens ListActivity for that venue.
	 */
	private void load(final PlaceInfo info) {
		View v = addLayoutInScroll(R.layout.view_place_item);
		((TextView) v.findViewById(R.id.name)).setText(info.name);
		((TextView) v.findViewById(R.id.addr)).setText(info.addr);
		((TextView) v.findViewById(R.id.price)).setText(info.price);
		((TextView) v.findViewById(R.id.distance)).setText(info.distance);
		FlowLayout tags = (FlowLayout) v.findViewById(R.id.list);
		for (String item : info.list) {
			TextView tv = new TextView(this);
			FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.rightMargin = Util.dip2px(this, 5);
			lp.bottomMargin = Util.dip2px(this, 2.5f);
			tv.setTextColor(0xff2f2f2f);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			tv.setText(item);
			tags.addView(tv, lp);
		}
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ListActivity.show(PlaceActivity.this, date, type, id, name, info.id, info.name, info.addr);
			}
		});

		addShortSplitToScroll();
	}
}
