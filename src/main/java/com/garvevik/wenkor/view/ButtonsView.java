/*
 * Shows a row of text buttons with an optional bar that marks the selected one. addButton appends
 * buttons separated by weight-1 spacer views, so free width is shared evenly. Each click is
 * forwarded to the listener stored by setOnClickListener. select recolors the old and new buttons
 * and moves the bar under the new one, keeping the choice in lastSelected, which clean resets.
 * select reads the button's width and left edge, so it places the bar correctly only after the row
 * has been laid out.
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
import android.widget.LinearLayout;

import com.garvevik.wenkor.R;

public class ButtonsView extends FrameLayout {
	private static final int DEFAULT_COLOR;
	private LinearLayout container;
	private View bar;
	private int selectedColor;
	private OnClickListener clickListener;
	/**
	 * Child index of the highlighted button in container, or -1 when none; -1 makes the next
	 * select place the bar without animation and skip recoloring.
	 */
	private int lastSelected = -1;
	private boolean line = true;
	
	public ButtonsView(Context context) {
		super(context);
		init();
	}

	public ButtonsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		selectedColor = getResources().getColor(R.color.main_color);
		LayoutInflater.from(getContext()).inflate(R.layout.view_buttons, this);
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

	public void addButton(String text, String tag, int size) {
		Button button = new Button(getContext());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Spacers go only between buttons, so the nth button (from 0) sits at child index 2n, e.g.
		// the third button at 4; select and getIndex both use these child indices.
		if (container.getChildCount() > 0) {
			LinearLayout.LayoutParams space = new LinearLayout.LayoutParams(0,
					1);
			space.weight = 1;
			container.addView(new View(getContext()), space);
		}

		button.setText(text);
		if (tag != null)
			button.setTag(tag);
		button.setPadding(0, 0, 0, 0);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		button.setTextColor(DEFAULT_COLOR);
		button.setBackgroundColor(Color.WHITE);

		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button itself is passed on, so the listener can read its tag or call
				// getIndex with it.
				if (clickListener != null)
					clickListener.onClick(v);
			}
		});

		container.addView(button, layoutParams);
	}
	
	public int getIndex(View button) {
		return container.indexOfChild(button);
	}
	
	public int getSelected() {
		return lastSelected;
	}
	
	/**
	 * index must name a Button child of container, such as a value from getIndex; a spacer index
	 * fails the cast.
	 */
	public void select(int index) {
		if (lastSelected != -1) {
			Button button = (Button) container.getChildAt(lastSelected);
			button.setTextColor(DEFAULT_COLOR);
		}
		
		final Button button = (Button)container.getChildAt(index);
		button.setTextColor(selectedColor);
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bar
				.getLayoutParams();
		params.width = button.getWidth();
		bar.setLayoutParams(params);
		// The first selection jumps the bar straight to the button; later ones slide its left
		// margin from where it is to the button's left edge over 200 ms, while the width changes
		// at once.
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
	}

	/**
	 * Overridden so the listener receives the buttons' clicks rather than clicks on this frame.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		clickListener = l;
	}

	static {
		DEFAULT_COLOR = Color.rgb(88, 81, 83);
	}
}
