package com.garvevik.wenkor.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garvevik.wenkor.R;
import com.garvevik.wenkor.util.Util;
import com.garvevik.wenkor.view.BarButtonView;
import com.garvevik.wenkor.view.TitleView;

/**
 * Base of the plain screens: builds its own view tree, a FrameLayout holding the vertical content
 * layout whose first child is the title bar. Subclasses never call setContentView; they fill
 * content with the add* helpers below, in order from the top.
 */
public class WenkorActivity extends Activity {
	protected TitleView title;
	protected LinearLayout content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		FrameLayout base = new FrameLayout(this);
		content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundResource(R.color.gray_bg);
		base.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		title = new TitleView(this);
		addItem(title, ViewGroup.LayoutParams.WRAP_CONTENT);
		setContentView(base);
	}

	/**
	 * Inflates the layout into content and attaches it, so findViewById finds its ids.
	 */
	public View addView(int layout) {
		View v = LayoutInflater.from(this).inflate(layout, content, false);
		content.addView(v);
		return v;
	}

	/**
	 * A 10dp gap that shows the background between groups.
	 */
	public void addSpace() {
		addItem(new View(this), Util.dip2px(this, 10));
	}

	/**
	 * A gap that takes the height left, so what follows sits at the bottom.
	 */
	public void addFullSpace() {
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		p.weight = 1;
		addItem(new View(this), p);
	}

	public void addSplit() {
		content.addView(createSplit(false));
	}

	public void addShortSplit() {
		content.addView(createSplit(true));
	}

	/**
	 * A one-pixel divider; the short one is indented by 10dp on a white row, under bar buttons.
	 */
	protected View createSplit(boolean shortSplit) {
		FrameLayout row = new FrameLayout(this);
		row.setBackgroundColor(Color.WHITE);
		View line = new View(this);
		line.setBackgroundResource(R.color.gray_split);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
		if (shortSplit)
			lp.leftMargin = Util.dip2px(this, 10);
		row.addView(line, lp);
		row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		return row;
	}

	public BarButtonView addBarButton() {
		BarButtonView btn = new BarButtonView(this);
		addItem(btn, ViewGroup.LayoutParams.WRAP_CONTENT);
		return btn;
	}

	/**
	 * Adds the view across the full width; height is a LayoutParams height (pixels, or
	 * MATCH_PARENT / WRAP_CONTENT).
	 */
	public void addItem(View v, int height) {
		addItem(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
	}

	public void addItem(View v, LinearLayout.LayoutParams params) {
		content.addView(v, params);
	}

	/**
	 * A wide button in the main colour, 10dp from the sides and the bottom.
	 */
	public View addButtonLocation(String txt) {
		Button btn = new Button(this);
		btn.setText(txt);
		btn.setTextColor(Color.WHITE);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		btn.setGravity(Gravity.CENTER);
		btn.setBackgroundResource(R.color.main_color);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				Util.dip2px(this, 44));
		p.leftMargin = p.rightMargin = p.bottomMargin = Util.dip2px(this, 10);
		addItem(btn, p);
		return btn;
	}
}
