/*
 * Auto-rolling banner: setup inflates the layout and wires listeners, then start builds one image
 * and one indicator dot per ad, attaches the pager adapter and begins rotation. Rotation is a
 * Handler message that advances the pager and requeues itself every mRollingTime milliseconds
 * while mIsRunning is set; onResume and onDestroy only toggle that loop. Page changes move the
 * enabled dot and, unless noTitle turned it off, update the title. setup must run before start,
 * noTitle or onResume, since they use the views it looks up.
 */
package com.garvevik.wenkor.common.loopviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvevik.wenkor.MyApplication;
import com.garvevik.wenkor.R;

import java.util.ArrayList;
import java.util.List;

public class RollingAdvertisement extends LinearLayout {

	private static final int ROLLING_TIME = 3000;
	private ViewPager mViewPager;
	private TextView mTitle;
	private LinearLayout mPointGroup;

	private ClickCallback mClickCallback;
	private int mRollingTime = ROLLING_TIME;
	private List<ImageView> mImageList = new ArrayList<ImageView>();
	private List<AdItem> mAdList = new ArrayList<AdItem>();
	private boolean mIsRunning = false;

	/**
	 * Number of ads from the last start call; the handler wraps to page 0 when the next index
	 * reaches it.
	 */
	private int mAdCount;

	/**
	 * Index of the dot currently enabled, so onPageSelected can disable it before enabling the new
	 * one.
	 */
	protected int mLastPosition;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mViewPager == null) {
				onDestroy();
			} else {
				// advance one page, wrapping back to the first after the last
				int next = mViewPager.getCurrentItem() + 1;
				// With three ads and page 2 showing, next is 3, which equals mAdCount and wraps to
				// 0.
				if (next == mAdCount) {
					next = 0;
				}
				mViewPager.setCurrentItem(next);
				// Requeueing only while running means onDestroy stops the loop after the message
				// already queued has fired.
				if (mIsRunning) {
					mHandler.sendEmptyMessageDelayed(0, mRollingTime);
				}
			}
		};
	};
	private boolean hasTitle = true;

	public RollingAdvertisement(Context context) {
		super(context);
	}

	public RollingAdvertisement(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onResume() {
		if (!mIsRunning && mAdList.size() > 0) {
			// Clearing queued messages first keeps a single rotation chain even if earlier
			// messages are still pending.
			mHandler.removeMessages(0);
			mIsRunning = true;
			mHandler.sendEmptyMessageDelayed(0, mRollingTime);
		}
	}

	public void onDestroy() {
		mIsRunning = false;
	}

	public void setup(int rollingTime, 
			int defaultRes, int errorRes, ClickCallback clickCallback) {
		LayoutInflater.from(getContext()).inflate(
				R.layout.mho_rolling_viewpager, this);
		mViewPager = (ViewPager) findViewById(R.id.loop_view_pager);
		mTitle = (TextView) findViewById(R.id.rolling_title);
		mPointGroup = (LinearLayout) findViewById(R.id.rolling_point_group);

		mClickCallback = clickCallback;
		// A rollingTime of 0 selects the 3000 ms default.
		mRollingTime = rollingTime == 0 ? ROLLING_TIME : rollingTime;

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				int pointIndex = position % mImageList.size();

				mPointGroup.getChildAt(mLastPosition).setEnabled(false);
				mPointGroup.getChildAt(pointIndex).setEnabled(true);

				mLastPosition = pointIndex;
				
				if (hasTitle) {
					mTitle.setText(mAdList.get(pointIndex).title);
				}
			}

			@Override
			public void onPageScrolled(int position, float arg1, int arg2) {}

			@Override
			public void onPageScrollStateChanged(int position) {}
		});
		
		mViewPager.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i("RollingAdvertisement", "view pager click " + mViewPager.getCurrentItem());
			}
		});
	}

	public void start(List<AdItem> adList) {
		// Null or empty lists return early, leaving the previous ads and rotation state untouched.
		if (adList == null || adList.size() <= 0) {
			return;
		}
		mAdList = adList;
		mAdCount = adList.size();
		mLastPosition = 0;
		mImageList.clear();
		mPointGroup.removeAllViews();
		
		for (int i = 0; i < mAdCount; i++) {
			ImageView image = new ImageView(getContext());
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setImageResource(R.drawable.find_img_noload);
			MyApplication.instance().load(image, mAdList.get(i).image);
			mImageList.add(image);

			ImageView point = new ImageView(getContext());
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT);
			params.rightMargin = 10;
			point.setLayoutParams(params);
			point.setBackgroundResource(R.drawable.mho_dot_bg);
			// Only the first dot starts enabled, matching the page shown by setCurrentItem(0).
			if (i == 0) {
				point.setEnabled(true);
			} else {
				point.setEnabled(false);
			}
			mPointGroup.addView(point);
		}
		if (mAdCount > 0) {
			mViewPager.setAdapter(mAdapter);
			mViewPager.setCurrentItem(0);
			onResume();
		}
	}

	private PagerAdapter mAdapter = new PagerAdapter() {

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// getCount equals the image count, so the modulo leaves an in-range position
			// unchanged. Android's addView throws when the image already has a parent; the catch
			// swallows that and the view is still returned as the page key.
			final int idx = position % mImageList.size();
			View view = mImageList.get(idx);
			try {
				container.addView(view);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.i("RollingAdvertisement", "view click " + idx + ", " + mAdList.get(idx).url);
						if (mClickCallback != null) {
							mClickCallback.onClick(v, idx);
						}
					}
				});
			} catch (Exception ex) {
			}
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {			

		}

		@Override
		public int getCount() {
			return mImageList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	};

	public interface ClickCallback {
		void onClick(View v, int position);
	}

	public void noTitle(boolean yes) {
		// hasTitle becomes the inverse of yes; passing true also makes the title background
		// transparent but leaves the current title text in place.
		hasTitle = yes == true ? false : true;
		
		if (yes) {
			mTitle.setBackgroundResource(R.color.transparent);
		}
	}
}
