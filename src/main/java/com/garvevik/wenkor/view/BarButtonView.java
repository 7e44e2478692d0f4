package com.garvevik.wenkor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvevik.wenkor.R;

/**
 * One row of a settings-style list: an optional icon and a label on the left, a text or an image
 * on the right, and an arrow that shows the row can be tapped. In XML the label comes from
 * android:text.
 */
public class BarButtonView extends FrameLayout {
	private TextView left;
	private TextView right;
	private ImageView leftImage;
	private ImageView rightImage;
	private int rightColor;

	public BarButtonView(Context context) {
		super(context);
		init();
	}

	public BarButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		TypedArray ta = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
		left.setText(ta.getText(0));
		ta.recycle();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_bar_button, this);
		left = (TextView) findViewById(R.id.bar_left);
		right = (TextView) findViewById(R.id.bar_right);
		leftImage = (ImageView) findViewById(R.id.bar_left_img);
		rightImage = (ImageView) findViewById(R.id.bar_right_img);
		rightColor = right.getCurrentTextColor();
	}

	public void setLeft(String txt) {
		left.setText(txt);
	}

	public void setLeft(String txt, Drawable img) {
		setLeftStyle(txt, img);
	}

	public void setLeftStyle(CharSequence txt, Drawable img) {
		left.setText(txt);
		leftImage.setImageDrawable(img);
		leftImage.setVisibility(VISIBLE);
	}

	/**
	 * Sets the right text from a template: "red:已绑定" shows 已绑定 in red (any colour name
	 * Color.parseColor knows), a text without a colour prefix shows in the default grey.
	 */
	public void setRightTempl(String templ) {
		int i = templ.indexOf(':');
		if (i > 0) {
			right.setTextColor(Color.parseColor(templ.substring(0, i)));
			right.setText(templ.substring(i + 1));
		} else {
			right.setTextColor(rightColor);
			right.setText(templ);
		}
	}

	public void setRightText(String txt) {
		right.setText(txt);
	}

	public String getRightText() {
		return right.getText().toString();
	}

	public ImageView getRightImage() {
		return rightImage;
	}

	public void setRightDrawable(Drawable img) {
		rightImage.setImageDrawable(img);
		rightImage.setVisibility(VISIBLE);
	}

	public void setRightImage(Bitmap bmp) {
		rightImage.setImageBitmap(bmp);
		rightImage.setVisibility(VISIBLE);
	}

	/**
	 * Hides the arrow, for rows that only show information.
	 */
	public void hideClick() {
		findViewById(R.id.bar_arrow).setVisibility(GONE);
	}
}
