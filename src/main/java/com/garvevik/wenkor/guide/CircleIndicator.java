/*
 * Draws one dot per ViewPager page, centred in the view, with the selected page's dot in the main
 * colour and the rest grey. setViewPager records the current page and adds a page listener. That
 * listener stores each newly selected index, redraws, and passes the index to the optional
 * PageChangeListener.
 */
package com.garvevik.wenkor.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.garvevik.wenkor.R;
import com.garvevik.wenkor.util.Util;

/**
 * A row of dots under a ViewPager, one per page, the current page's dot in the main colour.
 */
public class CircleIndicator extends View {
	private ViewPager mViewPager;
	private PageChangeListener mListener;
	private int mCurrent = 0;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mRadius;
	private int mGap;

	public interface PageChangeListener {
		void onPage(int index);
	}

	public CircleIndicator(Context context) {
		super(context);
		mRadius = Util.dip2px(context, 4);
		mGap = Util.dip2px(context, 12);
	}

	public void setListener(PageChangeListener listener) {
		mListener = listener;
	}

	/** Call after the pager has its adapter: the dot count is the adapter's page count. */
	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		mCurrent = viewPager.getCurrentItem();
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mCurrent = position;
				invalidate();
				if (mListener != null) {
					mListener.onPage(position);
				}
			}
		});
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mViewPager == null || mViewPager.getAdapter() == null)
			return;
		int count = mViewPager.getAdapter().getCount();
		// Centres are mGap apart, so the row spans (count-1)*mGap from first to last centre; e.g.
		// a 300px view with 3 dots and a 36px gap starts at (300-72)/2 = 114, giving centres 114,
		// 150 and 186.
		float x = (getWidth() - (count - 1) * mGap) / 2f;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			mPaint.setColor(getResources().getColor(i == mCurrent ? R.color.main_color : R.color.gray));
			canvas.drawCircle(x + i * mGap, y, mRadius, mPaint);
		}
	}
}
