/*
 * Title bar inflated from view_title, with a title text, a back button with an arrow, an ok button
 * and a filter icon. The attribute constructor reads the title, title color, back text and
 * background color from the Title styleable. setBack, setOk and setFilter show and wire the
 * optional controls. The default back action finishes the hosting activity, so the context must be
 * an Activity.
 */
package com.garvevik.wenkor.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvevik.wenkor.R;
import com.garvevik.wenkor.util.Util;

public class TitleView extends FrameLayout{
	private TextView txtTitle;
	private int textColor = 0;
	
	public TitleView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_title, this);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		// Same color the attribute constructor falls back to; setBack reads it to pick the arrow
		// image.
		textColor = 0xff585153;
	}

	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_title,
				this);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Title);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		// The title attribute must be set or toString fails.
		txtTitle.setText(ta.getText(R.styleable.Title_title).toString());
		textColor = ta.getColor(R.styleable.Title_titleColor, 0xff585153);
		txtTitle.setTextColor(textColor);
		// textColor is set first because setBack picks the white arrow only when it equals
		// Color.WHITE exactly.
		setBack(ta.getText(R.styleable.Title_titleBack), null);
		// Child 0 is the root of the inflated layout; it takes titleBg, or the fallback color.
		getChildAt(0).setBackgroundColor(ta.getColor(R.styleable.Title_titleBg, 0xfff8f8f8));
		TextView btnBack = (TextView) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = (Activity) getContext();
				activity.finish();
				Util.activityOutAnim(activity);
			}
		});
		if (ta.getText(R.styleable.Title_titleBack) != null) {
			btnBack.setBackgroundResource(android.R.color.transparent);
			btnBack.setText(ta.getText(R.styleable.Title_titleBack));
		}
		ta.recycle();
	}
	
	public void setBack(CharSequence txt, OnClickListener handler) {
		ImageView img = (ImageView) findViewById(R.id.imgBack);
		img.setVisibility(VISIBLE);
		if (textColor == Color.WHITE)
			img.setImageResource(R.drawable.arraw_left_white);
		
		TextView btnBack = (TextView) findViewById(R.id.btnBack);
		btnBack.setVisibility(VISIBLE);
		
		// A null handler gets the default action: finish the activity and run Util's exit
		// animation on it.
		if (handler == null) {
			btnBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity activity = (Activity) getContext();
					activity.finish();
					Util.activityOutAnim(activity);
				}
			});
		} else {
			btnBack.setOnClickListener(handler);
		}
		// With a text, the button's background becomes transparent; a null text keeps both text
		// and background.
		if (txt != null) {
			btnBack.setBackgroundResource(android.R.color.transparent);
			btnBack.setText(txt);
		}
	}
	
	public void setTitle(CharSequence title) {
		txtTitle.setText(title);
	}
	
	public TextView getTitle() {
		return txtTitle;
	}
	
	public void setOk(CharSequence txt, OnClickListener handler) {
		TextView btnOk = (TextView) findViewById(R.id.btnOk);
		btnOk.setText(txt);
		btnOk.setOnClickListener(handler);
	}
	
	public TextView getOkButton() {
		// Looked up on each call rather than kept in a field like the title.
		return (TextView) findViewById(R.id.btnOk);
	}
	
	public void setFilter(OnClickListener handler) {
		ImageView img = (ImageView)findViewById(R.id.imgFilter);
		img.setVisibility(VISIBLE);
		img.setOnClickListener(handler);
	}
}
