/*
 * Builds a vertical list of comment rows, each inflated from view_msg_item and followed by a thin
 * separator. loadComment fills a row's date and message at once. It hands the avatar to the shared
 * cache with a callback that scales it to 100×100 before ImgUtil.genRoundBitmap. It sets the name
 * only after the row's first layout, when widths are known.
 */
package com.garvevik.wenkor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvevik.wenkor.R;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Comment;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.util.ImgUtil;
import com.garvevik.wenkor.util.Util;

public class CommentView extends LinearLayout {
	public CommentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
	}

	private View addLayoutInComments(int resource) {
		// Inflating with a null parent drops the layout root's own params, so explicit
		// match-parent width and wrap-content height are given when adding.
		View item = LayoutInflater.from(getContext()).inflate(resource, null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(item, layoutParams);
		return item;
	}

	/**
	 * Adds a 10 px white strip holding a 1 px line inset 10 dp from each side; the strip's default
	 * horizontal orientation lets the line take the full width minus those margins.
	 */
	protected void addShortSplitToComments() {
		LinearLayout strip = new LinearLayout(getContext());
		strip.setBackgroundResource(android.R.color.white);
		LinearLayout.LayoutParams stripParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 10);
		addView(strip, stripParams);

		View line = new View(getContext());
		line.setBackgroundResource(R.color.gray_split);
		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 1);
		lineParams.leftMargin = Util.dip2px(getContext(), 10);
		lineParams.rightMargin = Util.dip2px(getContext(), 10);
		strip.addView(line, lineParams);
	}

	public void loadComment(final Comment info) {
		final View item = addLayoutInComments(R.layout.view_msg_item);
		Global.cache.loadBitmaps(
				(ImageView) item.findViewById(R.id.img), info.img,
				new Cache.OnImageLoaded() {
					@Override
					public Bitmap process(Bitmap bmp) {
						return ImgUtil.genRoundBitmap(Bitmap
								.createScaledBitmap(bmp, 100, 100, true));
					}
				});
	
		final TextView name = (TextView) item.findViewById(R.id.name);
		TextView date = (TextView) item.findViewById(R.id.date);
		TextView infoView = (TextView) item.findViewById(R.id.infoview);
	
		date.setText(info.date);
		((TextView) item.findViewById(R.id.msg)).setText(info.msg);
		infoView.setVisibility(GONE);
	
	
		// Runs once, since the listener removes itself first. The name may widen into the space
		// view's width less 5 dp: a 120 px name beside a 200 px space, with 5 dp at 10 px, gets a
		// 310 px limit. The text is set only after that limit.
		item.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						item.getViewTreeObserver().removeGlobalOnLayoutListener(
								this);
						int spaceWidth = item.findViewById(R.id.space)
								.getWidth();
						int nameWidth = name.getWidth();
						name.setMaxWidth(nameWidth + spaceWidth
								- Util.dip2px(getContext(), 5));
						name.setText(info.name);
					}
				});
		
		addShortSplitToComments();
	}
}
