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

/**
 * Vertical list of comment rows, each followed by a thin indented split line.
 */
public class CommentView extends LinearLayout {
	public CommentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
	}

	private View addLayoutInComments(int resource) {
		View item = LayoutInflater.from(getContext()).inflate(resource, null);
		LinearLayout.LayoutParams Layoutparams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(item, Layoutparams);
		return item;
	}

	/**
	 * A 10 px white strip holding a 1 px gray line with 10 dp side margins.
	 */
	protected void addShortSplitToComments() {
		LinearLayout view = new LinearLayout(getContext());
		view.setBackgroundResource(android.R.color.white);
		LinearLayout.LayoutParams Layoutparams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 10);
		addView(view, Layoutparams);

		View view2 = new View(getContext());
		view2.setBackgroundResource(R.color.gray_split);
		LinearLayout.LayoutParams Layoutparams2 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 1);
		Layoutparams2.leftMargin = Util.dip2px(getContext(), 10);
		Layoutparams2.rightMargin = Util.dip2px(getContext(), 10);
		view.addView(view2, Layoutparams2);;
	}

	public void loadComment(final Comment info) {
		final View item = addLayoutInComments(R.layout.view_msg_item);
		// The avatar is scaled to 100x100 before rounding, so every avatar is drawn at one size
		// whatever the source size.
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
		TextView infoT = (TextView) item.findViewById(R.id.infoview);
	
		date.setText(info.date);
		((TextView) item.findViewById(R.id.msg)).setText(info.msg);
		infoT.setVisibility(GONE);
	
	
		// The name is set only after the first layout, once the widths are known; the listener
		// removes itself so it runs once.
		item.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						item.getViewTreeObserver().removeGlobalOnLayoutListener(
								this);
						int spaceWidth = item.findViewById(R.id.space)
								.getWidth();
						int nameWidth = name.getWidth();
						// The name may grow into the space beside it less 5 dp, e.g. name 80 px,
						// space 40 px, 5 dp at 10 px gives a max of 110 px.
						name.setMaxWidth(nameWidth + spaceWidth
								- Util.dip2px(getContext(), 5));
						name.setText(info.name);
					}
				});
		
		addShortSplitToComments();
	}
}
