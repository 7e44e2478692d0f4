/*
 * Shows a horizontally scrollable row of text buttons with an optional bar that marks the selected
 * one. addButton appends buttons with a left margin after the first and forwards their clicks to
 * the listener stored by setOnClickListener. select recolors the old and new buttons, moves the
 * bar under the new one and scrolls so the button's neighbours come into view. lastSelected holds
 * the choice, and clean resets it. Widths and positions are read when select is called, so it only
 * works as intended after layout.
 */
package com.garvevik.wenkor.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.garvevik.wenkor.R;
import com.garvevik.wenkor.util.Util;

public class ScrollButtonsView extends FrameLayout {
	private static final int DEFAULT_COLOR;
	private HorizontalScrollView scrollview;
	private LinearLayout container;
	private View bar;
	private int selectedColor;
	private OnClickListener clickListener;
	/**
	 * Child index of the highlighted button, or -1 when none; -1 makes the next select place the
	 * bar without animation and skip recoloring.
	 */
	private int lastSelected = -1;
	private boolean line = true;
	
	public ScrollButtonsView(Context context) {
		super(context);
		init();
	}

	public ScrollButtonsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		selectedColor = getResources().getColor(R.color.main_color);
		LayoutInflater.from(getContext()).inflate(R.layout.view_scrollbuttons, this);
		
		scrollview = (HorizontalScrollView) findViewById(R.id.scrollview);
		bar = findViewById(R.id.bar);
		container = (LinearLayout) findViewById(R.id.container);
	}

	public void enableLine(boolean enable) {
		line = enable;
		if (line)
			bar.setVisibility(VISIBLE);
		else
			bar.setVisibility(GONE);
	}
	
	public void clean() {
		container.removeAllViews();
		lastSelected = -1;
	}

	public Button addButton(String text, String tag, float margin, float size) {
		Button button = new Button(getContext());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		if (container.getChildCount() > 0) {
			// margin and size are both halved: margin 20 and size 28 give a 10 dp gap before every
			// button but the first, and 14 sp text.
			layoutParams.leftMargin = Util.dip2px(getContext(), margin / 2);
		}

		button.setText(text);
		if (tag != null)
			button.setTag(tag);
		button.setPadding(0, 0, 0, 0);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, size / 2);
		button.setTextColor(DEFAULT_COLOR);
		button.setBackgroundColor(Color.WHITE);

		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null)
					clickListener.onClick(v);
			}
		});

		container.addView(button, layoutParams);
		return button;
	}
	
	public int getIndex(View button) {
		return container.indexOfChild(button);
	}
	
	public int getSelected() {
		return lastSelected;
	}
	
	public void select(int index) {
		if (lastSelected != -1) {
			Button button = (Button) container.getChildAt(lastSelected);
			button.setTextColor(DEFAULT_COLOR);
		}
		
		final Button button = (Button)container.getChildAt(index);
		// getChildAt gives null for an index past the end; then nothing further changes,
		// lastSelected included.
		if (button != null) {
			button.setTextColor(selectedColor);
			final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bar
					.getLayoutParams();
			params.width = button.getWidth();
			bar.setLayoutParams(params);
			// The first selection jumps the bar to the button; later ones animate its left margin
			// over 200 ms while the width changes at once.
			if (lastSelected == -1) {
				params.leftMargin = button.getLeft();
				bar.setLayoutParams(params);
			} else {
				ValueAnimator animator = ValueAnimator.ofInt(
						params.leftMargin,
						button.getLeft());
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator) {
						params.leftMargin = (Integer) valueAnimator.getAnimatedValue();
						bar.setLayoutParams(params);
					}
				});
				animator.setDuration(200);
				animator.start();
			}
			lastSelected = index;
			
			// Scroll so that the neighbouring buttons of the selected one stay visible
			int location[] = new int[2];
			scrollview.getLocationInWindow(location);
			Button neighbour;
			int scrollLeft;
			// Positions are compared in window coordinates, with the scroll view's left edge as
			// the origin.
			scrollLeft = location[0];
			if (index > 0)
				neighbour = (Button)container.getChildAt(index - 1);
			else
				neighbour = (Button)container.getChildAt(index);
			neighbour.getLocationInWindow(location);
			// The left neighbour (or the button itself at index 0) is brought in from the left
			// first; the right neighbour is checked only when the left one is already visible.
			if (location[0] < scrollLeft) {
				scrollview.smoothScrollBy(location[0] - scrollLeft, 0);
			} else {
				if (index < container.getChildCount() - 1)
					neighbour = (Button)container.getChildAt(index + 1);
				else
					neighbour = (Button)container.getChildAt(index);
				neighbour.getLocationInWindow(location);
				// The right neighbour's left edge plus the selected button's width must fit: with
				// the scroll view at 0 and 400 wide, a neighbour at 380 and an 80 px button scroll
				// 60 px right.
				if (location[0] - scrollLeft + button.getWidth() > scrollview.getWidth()) {
					scrollview.smoothScrollBy(location[0] - scrollLeft + button.getWidth() - scrollview.getWidth(), 0);
				}
			}
		}
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		clickListener = l;
	}

	static {
		DEFAULT_COLOR = Color.rgb(88, 81, 83);
	}
}
