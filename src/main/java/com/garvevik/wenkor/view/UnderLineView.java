package com.garvevik.wenkor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garvevik.wenkor.R;
import com.garvevik.wenkor.util.Util;

public class UnderLineView extends View {
	private Paint mPaint;

	public UnderLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createPaint(context);
	}
	
	private void createPaint(Context context) {
		mPaint = new Paint();
		mPaint.setColor(getResources().getColor(R.color.main_color));
		float width = Util.dip2px(context, 2);
		mPaint.setStrokeWidth(width);
		mPaint.setStyle(Paint.Style.FILL);
	}
	
	@Override   
	public void onDraw(Canvas canvas) {
		// Draws a bracket in the main color: a bottom line and two side lines rising from the bottom
		// to a quarter of the height below the top.
		canvas.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1, mPaint);
		// Lines are drawn 1 px inside the right and bottom edges so the stroke is not cut off.
		canvas.drawLine(getWidth() - 1, getHeight(), getWidth() - 1, getHeight() / 4, mPaint);
		canvas.drawLine(0, getHeight(), 0, getHeight() / 4, mPaint);
    }
}
