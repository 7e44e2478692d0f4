package com.garvevik.wenkor.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.garvevik.wenkor.util.Util;

/**
 * A WenkorActivity whose content ends in a paging scroll list: content holds the title, a divider
 * and the scroll view, so subclasses can insert bars at index 2. load() runs once after the
 * subclass's onCreate, unless a load already started there, and again whenever the list is
 * scrolled to within 10 px of its end while canpage is set.
 */
public abstract class WenkorScrollActivity extends WenkorActivity {
	protected ScrollView scrollView;
	protected LinearLayout container;
	/**
	 * Set by the subclass when another page may follow; cleared while a page loads, so it is still
	 * set after onCreate only when no load has started.
	 */
	protected boolean canpage = true;

	protected abstract void load();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addSplit();

		scrollView = new ScrollView(this);
		container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(container, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		p.weight = 1;
		addItem(scrollView, p);

		scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				if (!canpage)
					return;
				View c = scrollView.getChildAt(scrollView.getChildCount() - 1);
				int diff = (c.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
				if (diff <= 10) {
					load();
				}
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (canpage)
			load();
	}

	/**
	 * Inflates the layout at the end of the scroll list and returns it.
	 */
	public View addLayoutInScroll(int layout) {
		View v = LayoutInflater.from(this).inflate(layout, container, false);
		container.addView(v);
		return v;
	}

	public void addSplitToScroll() {
		container.addView(createSplit(false));
	}

	public void addShortSplitToScroll() {
		container.addView(createSplit(true));
	}

	public void addSpaceToScroll() {
		container.addView(new View(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				Util.dip2px(this, 10)));
	}
}
