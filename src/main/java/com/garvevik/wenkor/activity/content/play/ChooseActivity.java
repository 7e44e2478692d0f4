/*
 * Lets the user pick a show time, a price and a ticket count from one to four, then passes the
 * choices to the play TicketActivity. The first load fills the time list and an initial price
 * list. Picking a time reloads the price list for that time from the server. Both lists are grids
 * with three cells per row, placed by the shared counter count, which is reset to zero around each
 * fill. The selected time and price are the cell views themselves, with their data in the view
 * tag, and updatetotal multiplies the chosen price by the count.
 */
package com.garvevik.wenkor.activity.content.play;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.garvevik.wenkor.MyApplication;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.WenkorActivity;
import com.garvevik.wenkor.activity.login.LoginActivity;
import com.garvevik.wenkor.common.net.NetHelper;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.data.PlayTicket;
import com.garvevik.wenkor.data.PlayTicketPrice;
import com.garvevik.wenkor.data.PlayTicketTime;
import com.garvevik.wenkor.data.Response;
import com.garvevik.wenkor.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseActivity extends WenkorActivity {
	private static final String TAG = "ChooseActivity";
	/**
	 * Row being filled; replaced by a new row whenever count % 3 is 0.
	 */
	private View current;
	/**
	 * Cells placed in the list being built. Both builders use it, so it must be 0 before each list
	 * starts.
	 */
	private int count = 0;
	private LinearLayout timelist;
	private LinearLayout pricelist;
	private String id;

	private TextView countview;
	private TextView totalview;
	/**
	 * Selected cells, null until picked; the tags hold a PlayTicketTime and a PlayTicketPrice.
	 */
	private LinearLayout currenttimeview = null;
	private TextView currentpriceview = null;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	/**
	 * The plus and minus buttons keep it within 1 to 4.
	 */
	private int buyCount = 1;
	
	/**
	 * Passes price times count to Util.currencyString: a price of 12850 with count 2 gives
	 * currencyString(25700). With no price picked it shows zero.
	 */
	private void updatetotal(){
		if(currentpriceview == null){
			totalview.setText("¥ 0");
		} else {
			PlayTicketPrice p = (PlayTicketPrice)currentpriceview.getTag();
			totalview.setText("¥ " + Util.currencyString(p.price * buyCount));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		id = getIntent().getStringExtra("id");
		title.setTitle("选择场次");
		title.setBack(null, null);
		title.setOk("下一步", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The buttons never let buyCount reach 0, so in practice this checks that a time
				// and a price are chosen.
				if (buyCount == 0 || currentpriceview == null || currenttimeview == null) {
					Toast.makeText(ChooseActivity.this, "请先选择场次、价格和数量", Toast.LENGTH_SHORT).show();
					return;
				}
				PlayTicketPrice tag_p = (PlayTicketPrice) currentpriceview.getTag();
				// With 3 tickets left at this price and a count of 4, the step stops here.
				if (buyCount > tag_p.stores) {
					Toast.makeText(ChooseActivity.this, "该票价当前余票不足", Toast.LENGTH_SHORT).show();
					return;
				}
				PlayTicketTime t = (PlayTicketTime)currenttimeview.getTag();
				PlayTicketPrice p = (PlayTicketPrice)currentpriceview.getTag();
				TicketActivity.show(ChooseActivity.this, id, t.id, p.id, buyCount);
			}
		});

		View v = addView(R.layout.activity_play_choose);

		countview = (TextView) v.findViewById(R.id.count);
		totalview = (TextView) v.findViewById(R.id.total);

		timelist = (LinearLayout) v.findViewById(R.id.timelist);
		pricelist = (LinearLayout) v.findViewById(R.id.pricelist);

		v.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clamped at 4; a fifth tap leaves the count at 4.
				buyCount++;
				if (buyCount > 4) {
					buyCount = 4;
				}
				countview.setText("" + buyCount);
				updatetotal();
			}
		});

		v.findViewById(R.id.minus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buyCount--;
				if (buyCount < 1) {
					buyCount = 1;
				}
				countview.setText("" + buyCount);
				updatetotal();
			}
		});

		Global.cache.loadResp("play_ticket?id=" + id, new TypeToken<Response<PlayTicket>>() {
		}.getType(), new Cache.OnRespLoaded<PlayTicket>() {
			@Override
			public int process(PlayTicket ticket) {
				// With no times there is nothing to choose, so the screen closes.
				if (ticket.times == null || ticket.times.size() == 0) {
					Toast.makeText(ChooseActivity.this, "该演出没有排期", Toast.LENGTH_SHORT).show();
					finish();
					Util.activityOutAnim(ChooseActivity.this);
					return 0;
				}
				for (PlayTicketTime t : ticket.times) {
					addTimeItem(t);
				}
				// Reset so the price grid starts on a new row of its own.
				count = 0;
				for (PlayTicketPrice p : ticket.prices) {
					addPriceItem(p);
				}
				count = 0;
				return 10;
			}
		});
	}

	private void addPriceItem(PlayTicketPrice t) {
		TextView v = null;
		// Position in the row: count 0 inflates a new row and fills p1, 1 and 2 fill p2 and p3.
		// Five prices give one full row and a second row with only p1 and p2 shown.
		switch (count % 3) {
		case 0:
			current = addPriceItemView();
			v = ((TextView) current.findViewById(R.id.p1));
			((LinearLayout)v.getParent()).setVisibility(View.VISIBLE);
			break;
		case 1:
			v = ((TextView) current.findViewById(R.id.p2));
			((LinearLayout)v.getParent()).setVisibility(View.VISIBLE);
			break;
		case 2:
			v = ((TextView) current.findViewById(R.id.p3));
			((LinearLayout)v.getParent()).setVisibility(View.VISIBLE);
			break;
		}

		// Shows the price divided by 100 with integer division, so 12850 appears as 128; the total
		// still uses the full value.
		v.setText(t.price / 100 + "");
		v.setTag(t);
		
		//票已售完或不可用
		if (t.stores < 1) {
			((LinearLayout)v.getParent()).setBackgroundColor(getResources().getColor(R.color.gray));
			// A sold-out cell is grayed and disabled, so its click listener never fires and it
			// cannot become the selection.
			v.setEnabled(false);
		}
		
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restores the earlier choice to the plain border and gray text before the new one
				// is highlighted.
				if (currentpriceview != null) {
					((LinearLayout)currentpriceview.getParent()).setBackgroundResource(R.drawable.play_radius_border);
					currentpriceview.setTextColor(0xffa0a0a0);
				}
				currentpriceview = (TextView) v;
				((LinearLayout)currentpriceview.getParent()).setBackgroundResource(R.drawable.play_radius_border_choose);
				currentpriceview.setTextColor(Color.WHITE);
				updatetotal();
			}
		});
		count++;
	}

	private void addTimeItem(final PlayTicketTime t) {
		LinearLayout v = null;
		switch (count % 3) {
		case 0:
			current = addTimeItemView();
			v = ((LinearLayout) current.findViewById(R.id.t1));
			v.setVisibility(View.VISIBLE);
			break;
		case 1:
			v = ((LinearLayout) current.findViewById(R.id.t2));
			v.setVisibility(View.VISIBLE);
			break;
		case 2:
			v = ((LinearLayout) current.findViewById(R.id.t3));
			v.setVisibility(View.VISIBLE);
			break;
		}
		// t.time holds digits in this order: four for the year, then two each for month, day, hour
		// and minute. Calendar counts months from 0, hence mon - 1. Seconds keep the current time
		// but are never shown.
		Calendar c = Calendar.getInstance();
		int y = Integer.parseInt(t.time.substring(0, 4));
		int mon = Integer.parseInt(t.time.substring(4, 6));
		int d = Integer.parseInt(t.time.substring(6, 8));
		int h = Integer.parseInt(t.time.substring(8, 10));
		int min = Integer.parseInt(t.time.substring(10, 12));
		c.set(y, mon - 1, d, h, min);

		((TextView) v.getChildAt(0)).setText(dateFormat.format(c.getTime()));
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so minus one indexes the seven weekday
		// characters, which start with Sunday.
		String info = "周" + ("日一二三四五六".charAt(c.get(Calendar.DAY_OF_WEEK) - 1));
		info += " " + timeFormat.format(c.getTime());
		((TextView) v.getChildAt(1)).setText(info);

		v.setTag(t);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (currenttimeview != null) {
					currenttimeview.setBackgroundResource(R.drawable.play_radius_border);
					((TextView) currenttimeview.getChildAt(0)).setTextColor(0xffa0a0a0);
					((TextView) currenttimeview.getChildAt(1)).setTextColor(0xffa0a0a0);
				}
				currenttimeview = (LinearLayout) v;
				currenttimeview.setBackgroundResource(R.drawable.play_radius_border_choose);
				((TextView) currenttimeview.getChildAt(0)).setTextColor(Color.WHITE);
				((TextView) currenttimeview.getChildAt(1)).setTextColor(Color.WHITE);

				String time = t.time;
				String url = "play_price?id=" + id + "&time=" + time;
				// Picking a time replaces the whole price list, and the price picked before is
				// cleared with it. The list of a time picked before this one is dropped.
				MyApplication.instance().load(false, TAG , url, null, new NetHelper.Callback<JSONObject>() {
					@Override
					public void success(JSONObject result) {
						if (currenttimeview != v)
							return;
						try {
							int status = result.getInt("status");
							if(status == 0) {
								pricelist.removeAllViews();
								currentpriceview = null;
								updatetotal();
								// Reset before and after the fill so the first price starts a new
								// row and the next list also starts at 0.
								count = 0;
								JSONArray data = result.getJSONArray("data");
								for (int i = 0; i < data.length(); i++) {
									JSONObject item = data.getJSONObject(i);
									addPriceItem(new PlayTicketPrice(item));
								}
								count = 0;
							} else if (status == -2) {
								LoginActivity.start(ChooseActivity.this);
							}
						} catch (JSONException e) {
						}
					}
					@Override
					public void error(int code, String des) {
						// The price list and price choice of the earlier time stay on screen.
						Toast.makeText(ChooseActivity.this, "网络错误，无法加载票价列表", Toast.LENGTH_LONG).show();
					}
				});
			}
		});
		count++;
	}

	private View addTimeItemView() {
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflating with a null parent drops the root layout params, so the row is added with full
		// width and wrapped height set here.
		View v = inflater.inflate(R.layout.view_play_choose_time_item, null);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		timelist.addView(v, p);
		return v;
	}

	private View addPriceItemView() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.view_play_choose_price_item, null);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		pricelist.addView(v, p);
		return v;
	}
}
