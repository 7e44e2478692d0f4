/*
 * Draws a pill-shaped outline over its white background: two half circles at the ends joined by a
 * top line and a bottom line. The paint is stroked, with its color taken from attributes or
 * setBorderColor.
 */
package com.garvevik.wenkor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garvevik.wenkor.R;
import com.garvevik.wenkor.util.Util;

public class RoundFrameLayout extends FrameLayout {
	private Paint paint;
	private float border;
	
	public RoundFrameLayout(Context context) {
		super(context);
		// Setting a background also makes this frame run onDraw, which a FrameLayout skips without
		// one.
		setBackgroundResource(android.R.color.white);
		// border holds half the stroke width, since a stroke is centred on its path; insetting by
		// it keeps the line inside the view.
		border = Util.dip2px(getContext(), 1);
		border /= 2;
	}
	
	public RoundFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(android.R.color.white);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundFrameLayout);
		
		// Border width defaults to 1 dp and the color to black.
		border = ta.getDimension(R.styleable.RoundFrameLayout_borderWidth, Util.dip2px(getContext(), 1));
		border /= 2;
		
		createPaint(ta.getColor(R.styleable.RoundFrameLayout_borderColor, Color.BLACK));
		ta.recycle();
	}
	
	private void createPaint(int color) {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStrokeWidth(border * 2);
		paint.setStyle(Paint.Style.STROKE);
	}
	
	public void setBorderColor(int color) {
		createPaint(color);
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The context-only constructor never creates paint, so such a view draws in black.
		if (paint == null)
			createPaint(Color.BLACK);
		
		// Example: 200×60 with border 1 gives arcs in (1,1,59,58) and (139,1,199,58), starting at
		// 90° and 270°, joined by lines from x 30 to x 170.
		RectF rect = new RectF(border, border, getHeight() - border, getHeight() - 2 * border);
		canvas.drawArc(rect, 90, 180, false, paint);
		
		RectF rect2 = new RectF(getWidth() - getHeight() - border, border, getWidth() - border, getHeight() - 2 * border);
		canvas.drawArc(rect2, 270, 180, false, paint);
		
		canvas.drawLine(getHeight() / 2, border, getWidth() - getHeight() / 2, border, paint);
		canvas.drawLine(getHeight() / 2, getHeight() - 2 * border, getWidth() - getHeight() / 2, getHeight() - 2 * border, paint);
	}
}
