/*
 * Shows a scrolling column of find rows under an auto-advancing looping banner, with swipe refresh
 * and load-more as the scroll nears the bottom. onCreateView wires the views and registers a
 * one-shot pre-draw listener. That listener calls onFirstDraw, which sizes the banner, loads the
 * banner URLs into Global.bannersurl, builds the indicators and the looping adapter, and loads the
 * first page. canpage gates scroll paging: loadFindPage clears it and its callback sets it again.
 * The handler drives banner auto-advance and is cleared in onDestroyView.
 */
package com.garvevik.wenkor.activity.find;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvevik.wenkor.MyApplication;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.ShareWindow;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Find;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.data.Response;
import com.garvevik.wenkor.util.Util;

import java.util.List;

import org.taptwo.android.widget.ViewFlow;

public class FindActivity extends Fragment {
	private ViewFlow adview;
	private LinearLayout content,indic;
	private ScrollView scroll;
	/**
	 * Blocks scroll-triggered paging while a request is pending, and after a callback that reports
	 * page 0.
	 */
	private boolean canpage=false;
	/**
	 * 0 means the next delivered page replaces the rows; otherwise it holds the page number the
	 * cache callback last reported.
	 */
	private int currentPage=0;
	/**
	 * Index of the lit indicator, or -1 before any has been lit.
	 */
	private int oldIndic=-1;
	/**
	 * Posts the banner auto-advance runnable; its callbacks are removed when the view is
	 * destroyed.
	 */
	private Handler handler=new Handler();
	private String title="";
	private String url="http://www.filmshow.example/download.html?from=share";
	private ShareWindow shareWindow;
	private View shareWindowContainer;
	@Override
	public void onAttach(Activity a){
		super.onAttach(a);

	}
	private SwipeRefreshLayout swipe;
	private Button find_best,find_hot;
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.find_best: {
				}
				break;
				case R.id.find_hot: {

				}
				break;

			}
		}
	};

	private View view;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view= inflater.inflate(R.layout.activity_find, container, false);
		find_best=(Button)view.findViewById(R.id.find_best);
		find_hot=(Button)view.findViewById(R.id.find_hot);
		find_best.setOnClickListener(mClickListener);
		find_hot.setOnClickListener(mClickListener);
		adview=(ViewFlow)view.findViewById(R.id.ad);
		content=(LinearLayout)view.findViewById(R.id.content);
		scroll=(ScrollView)view.findViewById(R.id.scroll);
		indic=(LinearLayout)view.findViewById(R.id.indic);

		shareWindowContainer = view.findViewById(R.id.mask);
		shareWindow = new ShareWindow(shareWindowContainer);
		swipe=(SwipeRefreshLayout)view.findViewById(R.id.swipe);
		swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				currentPage=0;
				loadFindPage();
			}
		});
		currentPage=0;
		canpage=false;
		// Removes itself on first use so onFirstDraw runs once, after layout, when the root's
		// measured width is known.
		ViewTreeObserver rootViewTree=view.getViewTreeObserver();
		rootViewTree.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				view.getViewTreeObserver().removeOnPreDrawListener(this);
				onFirstDraw();
				return true;
			}
		});
		ViewTreeObserver scrollViewTree = scroll.getViewTreeObserver();
		scrollViewTree.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				// Fires when the last child's bottom is within 10 px of the visible bottom.
				// Example: child bottom 2000, height 800 and scrollY 1195 gives 5, so the next
				// page loads.
				if (canpage) {
					View c = scroll.getChildAt(scroll.getChildCount() - 1);
					if (c.getBottom() - (scroll.getHeight() + scroll.getScrollY()) <= 10) {
						loadFindPage();
					}
				}
			}
		});
		return view;
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Stops the pending auto-advance so it cannot act on the destroyed banner.
		handler.removeCallbacksAndMessages(null);
	}

	private void onFirstDraw(){
		FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)adview.getLayoutParams();
		// Banner height is width divided by 3.125, truncated; a 1080 px width gives 345.
		params.height=(int)(view.getMeasuredWidth()/3.125);
		adview.setLayoutParams(params);

		Global.cache.loadText("banner",new Cache.OnTextLoaded(){
			@Override
			public int process(String json){
				Gson gson=new Gson();
				// The banner text is parsed as a JSON list of strings and stored globally before
				// setBanner reads it.
				List<String> banners=gson.fromJson(json,new TypeToken<List<String>>(){}.getType());
				Global.bannersurl=banners;
				setBanner(getActivity());
				return 30;
			}
		});
		loadFindPage();
	}

	private void loadFindPage() {
		// Cleared before the request so scroll events during the load do not start duplicate
		// requests.
		canpage = false;
		Global.cache.loadPage("find?", currentPage, new TypeToken<Response<List<Find>>>() {
		}.getType(), new Cache.OnPageLoaded<Find>() {
			@Override
			public void process(List<Find> finds, int currentPage) {
				// Items are appended; the first page (a swipe refresh) replaces the rows shown.
				swipe.setRefreshing(false);
				if (FindActivity.this.currentPage == 0) content.removeAllViews();
				for (Find item : finds) {
					addFindData(item);
				}
				// Adopts the page number reported by the cache; paging stays off if that number is
				// 0.
				FindActivity.this.currentPage = currentPage;
				if (currentPage != 0) canpage = true;
			}
		});
	}

	private void addFindData(final Find find) {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.view_find, null);
		ImageView img = (ImageView) v.findViewById(R.id.titleimg);
		FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) img.getLayoutParams();
		// Cover height is half the display width.
		param.height = MyApplication.getDisplayWidth() / 2;
		img.setLayoutParams(param);
		Global.cache.loadBitmaps(img, find.img, null);
		TextView titleText = (TextView) v.findViewById(R.id.title);
		titleText.setText(find.title);
		TextView descText = (TextView) v.findViewById(R.id.desc);
		descText.setText(find.desc);
		TextView likeText = (TextView) v.findViewById(R.id.like);
		likeText.setText("" + find.like);
		TextView msgText = (TextView) v.findViewById(R.id.msg);
		msgText.setText("" + find.msg);
		v.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The whole row opens the detail screen, passing the entry id as a string.
				Intent intent = new Intent(getActivity(), FindDetailActivity.class);
				intent.putExtra("id", "" + find.id);
				startActivity(intent);
				Util.activityInAnim(getActivity());
			}
		});
		content.addView(v);
	}

	private void addIndic(){
		ImageView img=new ImageView(getActivity());
		// Each dot is 8 dp wide; every dot after the first gets a 5 dp left margin.
		LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(Util.dip2px(getActivity(),8),LinearLayout.LayoutParams.MATCH_PARENT);
		if(indic.getChildCount()>0){
			param.leftMargin=Util.dip2px(getActivity(),5);
		}
		img.setImageDrawable(getResources().getDrawable(R.drawable.find_banner_indic_off));
		indic.addView(img,param);
	}
	private void setIndic(int i){
		// Turns off the previously lit dot before lighting the new one.
		if(oldIndic!=-1){
			ImageView img=(ImageView)indic.getChildAt(oldIndic);
			img.setImageDrawable(getResources().getDrawable(R.drawable.find_banner_indic_off));
		}
		ImageView img=(ImageView)indic.getChildAt(i);
		img.setImageDrawable(getResources().getDrawable(R.drawable.find_banner_indic_on));
		oldIndic=i;
	}
	private void setBanner(final Context context){
		// With no banners nothing is built and no auto-advance is posted, so the modulo in
		// onSwitched never divides by zero.
		if(Global.bannersurl.isEmpty()) return;
		for(int i=0;i<Global.bannersurl.size();i++){
			addIndic();
		}
		setIndic(0);
		adview.setAdapter(new BaseAdapter() {
			// One cached view per position; a view can have one parent only, so the two extra
			// positions get their own views of the items they mirror.
			private  View[] views=new View[Global.bannersurl.size()+2];
			public int getCount() {
				// N banners give N+2 positions. For N = 3, positions 0 to 4 show banners 2, 0, 1,
				// 2, 0.
				return Global.bannersurl.size()+2;
			}

			public Object getItem(int i) {
				return null;
			}

			public long getItemId(int i) {
				return i;
			}

			public View getView(int i, View view, ViewGroup viewGroup) {
				// the first and last positions mirror the opposite ends so the banner loops
				int j=0;
				if(i==0)
					j=Global.bannersurl.size()-1;
				else if(i==Global.bannersurl.size()+1)
					j=0;
				else
					j=i-1;
				if (views[i]==null) {
					ImageView img = new ImageView(context);
					Global.cache.loadBitmaps(img, Global.bannersurl.get(j), null);
					views[i]=img;
				}
				return views[i];
			}
		});
		// Snaps to the next position and reposts itself after 5000 ms; removing first keeps at
		// most one copy pending.
		final Runnable autoAdvance=new Runnable() {
			@Override
			public void run() {
				adview.snapToScreen(adview.getSelectedItemPosition() + 1);
				handler.removeCallbacks(this);
				handler.postDelayed(this, 5000);
			}
		};
		adview.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
			@Override
			public void onSwitched(View view, int i) {
				// Index i is a ViewFlow position showing banner i-1 (position 0 the last one), so
				// the indicator of that banner is lit.
				setIndic((i + Global.bannersurl.size() - 1) % Global.bannersurl.size());
				// Landing on a mirror position jumps to the real position that shows the same
				// banner: 0 goes to N, and N+1 goes to 1.
				if (i == 0) {
					adview.setSelection(Global.bannersurl.size());
				} else if (i == Global.bannersurl.size() + 1) {
					adview.setSelection(1);
				}
				// Any switch, including a manual swipe, restarts the 5000 ms wait.
				handler.removeCallbacks(autoAdvance);
				handler.postDelayed(autoAdvance, 5000);
			}
		});
		// Schedules the first advance.
		handler.postDelayed(autoAdvance, 5000);
	}

}
