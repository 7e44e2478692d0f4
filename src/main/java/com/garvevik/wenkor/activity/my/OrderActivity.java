/*
 * Lists the user's orders, either by a type chosen from a row of buttons or, when started with the
 * "ob" extra, for the second listed type only. The order types come from cached text; they set the
 * current type id in mtype and trigger the first page. Each page load appends one inflated row per
 * order to the vertical container inside the scroll view. Scrolling near the bottom requests the
 * next page, and canpage stops scrolling from issuing another request before the current page
 * arrives. Tapping a row opens one of three ticket screens, chosen by order type.
 */
package com.garvevik.wenkor.activity.my;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.WenkorActivity;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.data.OrderInfo;
import com.garvevik.wenkor.data.Response;
import com.garvevik.wenkor.util.ImgUtil;
import com.garvevik.wenkor.view.ButtonsView;

import java.util.List;

/**
 * 我的订单
 */
public class OrderActivity extends WenkorActivity {
	
	/**
	 * Page index passed to loadPage. It is replaced by the page number each response reports and
	 * reset to 0 when the type changes.
	 */
	private int currentPage = 0;
	private String mtype = null;
	private LinearLayout container;
	private ScrollView scrollView;
	
	/**
	 * Gate for scroll paging. It is cleared when a request starts and set again only when a
	 * response reports a non-zero page, so a page of 0 stops further scroll loads.
	 */
	private boolean canpage = false;
	private boolean obligation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		obligation = getIntent().getBooleanExtra("ob", false);
		if(obligation)
			title.setTitle("待付款");
		else
			title.setTitle("我的订单");
		title.setBack(null, null);

		addSplit();
		ButtonsView typeButtons = new ButtonsView(this);
		if(!obligation)
			addItem(typeButtons, 80);

		scrollView = new ScrollView(this);
		scrollView.setBackgroundResource(R.color.gray_bg);
		addItem(scrollView, ViewGroup.LayoutParams.MATCH_PARENT);
		
		scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			
			@Override
			public void onScrollChanged() {
				// diff is the distance in pixels from the viewport bottom to the content bottom.
				// For example, a content bottom of 2000, a height of 800 and a scrollY of 1195
				// give 5, which is within 10, so the next page loads.
				if(!canpage) return;
				View lastChild = scrollView.getChildAt(scrollView.getChildCount() - 1);
				int diff = (lastChild.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
				if (diff <= 10) {
					load();
				}
			}
		});

		container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setBackgroundColor(Color.WHITE);
		ScrollView.LayoutParams p = new ScrollView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		scrollView.addView(container, p);

		Global.cache.loadText("order_type", new Cache.OnTextLoaded() {

			@Override
			public int process(String json) {
				Gson gson=new Gson();
				// Each entry must have the form "label:id". The label becomes the button text, and
				// the id is what the list request sends. The first id becomes mtype and the second
				// is kept in mtype2; with the entries "A:1" and "B:2", pending mode loads id 2.
				List<String> types = gson.fromJson(json, new TypeToken<List<String>>() {
				}.getType());
				String mtype2 = null;
				for (String s : types) {
					String[] items = s.split(":");
					typeButtons.addButton(items[0], items[1], 13);
					
					if(mtype == null) {
						mtype = items[1];
					} else if(mtype2 == null) {
						mtype2 = items[1];
					}
				}
				
				if(obligation) {
					mtype = mtype2;
				} else {
					// Selecting the first button waits for the first layout pass; the listener
					// removes itself, so it runs only once.
					content.getViewTreeObserver().addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {

								@Override
								public void onGlobalLayout() {
									content.getViewTreeObserver()
											.removeGlobalOnLayoutListener(this);
									typeButtons.select(0);
								}
							});
				}
				
				load();
				return 30;
			}
		});
		
		typeButtons.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int i = typeButtons.getIndex(v);
				typeButtons.select(i);
				// The tapped button's tag is taken as the type id for the next request.
				mtype = (String) v.getTag();
				// Switching type clears the list and starts the new type from its first page.
				container.removeAllViews();
				currentPage = 0;
				load();
			}
		});

	}
	
	private void load() {
		Cache.recycleListBit();
		canpage = false;
		Global.cache.loadPage("order_list?key=" + Global.key + "&id=" + mtype, currentPage,
				new TypeToken<Response<List<OrderInfo>>>() {
				}.getType(), new Cache.OnPageLoaded<OrderInfo>() {

					@Override
					public void process(List<OrderInfo> items, int page) {
						for(OrderInfo item : items) {
							load(item);
						}
						// currentPage takes whatever page value the cache reports, and the next
						// scroll load sends it back.
						currentPage = page;
						if(currentPage != 0) {
							canpage = true;
						}
					}
		});
	}

	private void load(final OrderInfo info) {
		final View v = LayoutInflater.from(this).inflate(
				R.layout.view_order_item, null);

		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// The image is rounded with a corner value of 4. Prices arrive as whole hundredths and are
		// divided by 100.0, then formatted to two places, so a unit_price of 1250 shows as ¥12.50.
		Global.cache.loadBitmaps((ImageView) v.findViewById(R.id.img), info.img,
				new Cache.OnImageLoaded() {
					@Override
					public Bitmap process(Bitmap bmp) {
						return ImgUtil.genRoundedCornerBitmap(bmp, 4);
					}
				});

		((TextView) v.findViewById(R.id.title)).setText(info.title);
		((TextView) v.findViewById(R.id.id)).setText("订单号: " + info.code);
		((TextView) v.findViewById(R.id.status)).setText(info.status);
		((TextView) v.findViewById(R.id.count)).setText("数量: " + info.count);
		((TextView) v.findViewById(R.id.unit_price)).setText(String.format("单价: ¥%.2f", info.unit_price / 100.0));
		((TextView) v.findViewById(R.id.total)).setText(String.format("总价: ¥%.2f", info.total_price / 100.0));
		
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A row counts as billable only when its status text equals the pending-payment
				// label. Types "1" and "2" each open their own ticket screen, and every other type
				// goes to the movie screen.
				boolean billable = info.status.equals("待付款");
				if(info.type.equals("1")) {
					com.garvevik.wenkor.activity.content.play.TicketActivity.show(OrderActivity.this, info.id, billable, info.code);
				} else if(info.type.equals("2")) {
					com.garvevik.wenkor.activity.content.handicraft.TicketActivity.show(OrderActivity.this, info.id, billable, info.code);
				} else {
					com.garvevik.wenkor.activity.content.movie.TicketActivity.show(OrderActivity.this, info.id, billable, info.code);
				}
				
			}
		});
		
		// Rows are appended, so pages accumulate until a type switch clears the container.
		container.addView(v, p);
	}

}
