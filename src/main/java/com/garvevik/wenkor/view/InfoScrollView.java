/*
 * Lets the user drag a second child up and down over a first child that stays in place.
 * onTouchEvent keeps the finger's offset in dragOffY and adds it to scrollY on release, requesting
 * a layout each time. onLayout places the second child at the sum of both and calls the listener
 * from setOnScrollChanged when its bottom nears this view's bottom. Both children must exist,
 * since getChildAt(0) and getChildAt(1) are used unchecked.
 */
package com.garvevik.wenkor.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.garvevik.wenkor.R;

public class InfoScrollView extends ViewGroup {
	private static final String TAG = InfoScrollView.class.getSimpleName();
	private int dragBaseY = 0;
	private int dragOffY = 0;
	private int scrollY = 0;
	private Handler handler = new Handler();
	private ViewTreeObserver.OnScrollChangedListener scrollChangedListener = null;
	
	public InfoScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		View child = getChildAt(0);
		child.measure(widthMeasureSpec, heightMeasureSpec);
		child = getChildAt(1);
		// The second child's height spec does not depend on this view's own, so it may be taller
		// than this view and be dragged.
		child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(99999999, MeasureSpec.AT_MOST));
	}
	
	public void setOnScrollChanged(ViewTreeObserver.OnScrollChangedListener listener) {
		scrollChangedListener = listener;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		View child = getChildAt(0);
		int width = child.getMeasuredWidth();
		int height = child.getMeasuredHeight();
		
		child.layout(left, top, width, height);
		
		child = getChildAt(1);
		int offsetY = scrollY + dragOffY;
		
		width = child.getMeasuredWidth();
		height = child.getMeasuredHeight();
		// Example: bottom 800, content 1200 tall and offset -500 give -100, so the listener fires
		// and the offset is clamped to -400, keeping the content's bottom on this view's bottom.
		if ((height + offsetY - bottom) < 100) {
			if (scrollChangedListener != null)
				scrollChangedListener.onScrollChanged();
		}
		
		if (height + offsetY - bottom <0 ) {
			offsetY = bottom - height;
		}
		child.layout(left, top + offsetY, width, height + offsetY);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			dragBaseY = (int)event.getY();
			requestLayout();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			dragOffY = (int)(event.getY() - dragBaseY);
			requestLayout();
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			// A net downward drag always snaps back to 0. With bottom 800, a 250 px drag gives
			// 1000 ≥ 800 and hides the content plus the parent's buy, back, share and fav views. A
			// 150 px drag gives 600 and only snaps back.
			scrollY += dragOffY;
			if (scrollY > 0) {
				int selfH = getBottom();
				if (scrollY * 4 >= selfH) {
					getChildAt(1).setVisibility(GONE);
					((ViewGroup)getParent()).findViewById(R.id.buy).setVisibility(GONE);
					((ViewGroup)getParent()).findViewById(R.id.back).setVisibility(GONE);
					((ViewGroup)getParent()).findViewById(R.id.share).setVisibility(GONE);
					((ViewGroup)getParent()).findViewById(R.id.fav).setVisibility(GONE);
				}
				scrollY = 0;
			} else {
				View info = getChildAt(1);
				int infoB = info.getBottom();
				int selfB = getBottom();
				// When the clamp in onLayout held the content, scrollY takes the content's top, so
				// the next drag starts from where it is drawn.
				if (infoB == selfB)
					scrollY = info.getTop();
			}
			dragOffY = 0;
			
			requestLayout();
			break;
		}
		}
		// Consuming every event keeps MOVE and UP events coming to this view.
		return true;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		handler.removeCallbacksAndMessages(null);
	}
}
