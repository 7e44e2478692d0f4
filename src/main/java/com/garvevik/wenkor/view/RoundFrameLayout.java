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

/**
 * Draws a pill outline: half circles at both ends joined by straight lines, over a white
 * background.
 */
public class RoundFrameLayout extends FrameLayout {
	private Paint paint;
	private float border;
	
	public RoundFrameLayout(Context context) {
		super(context);
		setBackgroundResource(android.R.color.white);
		border = Util.dip2px(getContext(), 1);
		// Border holds half the stroke width so the stroke, centred on the path, stays inside the
		// view.
		border /= 2;
	}
	
	public RoundFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(android.R.color.white);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundFrameLayout);
		
		// Index 1 is the border width and index 0 the color, default 1 dp and black.
		border = ta.getDimension(1, Util.dip2px(getContext(), 1));
		border /= 2;
		
		createPaint(ta.getColor(0, Color.BLACK));
		ta.recycle();
	}
	
	private void createPaint(int color) {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStrokeWidth(border * 2);
		paint.setStyle(Paint.Style.STROKE);
	}
	
	public void setBorderColor(int c) {
		createPaint(c);
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (paint == null)
			createPaint(Color.BLACK);
		
		// Each end circle is as wide as the view is tall, so the view should be at least twice as
		// wide as it is tall.
		RectF rect = new RectF(border, border, getHeight() - border, getHeight() - 2 * border);
		canvas.drawArc(rect, 90, 180, false, paint);
		
		RectF rect2 = new RectF(getWidth() - getHeight() - border, border, getWidth() - border, getHeight() - 2 * border);
		canvas.drawArc(rect2, 270, 180, false, paint);
		
		canvas.drawLine(getHeight() / 2, border, getWidth() - getHeight() / 2, border, paint);
		canvas.drawLine(getHeight() / 2, getHeight() - 2 * border, getWidth() - getHeight() / 2, getHeight() - 2 * border, paint);
	}
}
