/*
 * Builds a vertical timeline of score entries, one full-width row per entry, and draws dashed
 * lines that join each row's marker to the next. A year row holds a bold year and a 9dp marker
 * tagged "1", and a detail row holds a date, a 3dp dot tagged "2", a reason and a right-aligned
 * score. Callers wrap a batch of addYear and addDetail calls in startAdd and endAdd, and the
 * connectors are drawn only after endAdd's posted task runs. Every row keeps its marker as child
 * index 1, and onDraw relies on that.
 */
package com.garvevik.wenkor.activity.my;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvevik.wenkor.R;
import com.garvevik.wenkor.util.Util;

public class ScoreView extends LinearLayout {

	/**
	 * Only carries endAdd's delayed redraw, and its queue is cleared when the view is detached.
	 */
	private Handler handler=new Handler();
	/**
	 * Gates onDraw, so no connectors are drawn from startAdd until endAdd's task runs.
	 */
	private boolean candraw=false;
	private Paint paint;
	/**
	 * Holds the last year added, so that addYear can drop a consecutive repeat.
	 */
	private String lastyear;
	/**
	 * Dash and gap length of 2dp each, and on is also the stroke width and the gap left between a
	 * line and a marker.
	 */
	private float on,off;
	
	public ScoreView(Context context,AttributeSet attr){
		super(context,attr);
		paint=new Paint();
		lastyear="";
		setBackgroundResource(android.R.color.transparent);
		
		on=Util.dip2px(getContext(),2);
		off=Util.dip2px(getContext(),2);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(on);
		// The dash pattern alternates on and off, with a phase of 1 pixel.
		PathEffect effects = new DashPathEffect(new float[]{on,off},1); 
		paint.setPathEffect(effects);
		 
		paint.setStyle(Paint.Style.STROKE);		
	}
	public void startAdd(){
		candraw=false;	
	}
	public void endAdd(){
		// The flag is set from a later message rather than at once, so onDraw reads marker
		// positions in a later pass.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				candraw=true;
				postInvalidate();
			}
		}, 1);
	}
	protected void onDetachedFromWindow() {
	    super.onDetachedFromWindow();
	    // Drops the pending redraw, so it cannot run on a detached view.
	    handler.removeCallbacksAndMessages(null);
	}
	private FrameLayout addItem(){
		FrameLayout row=new FrameLayout(getContext());
		LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		// A 21dp bottom margin spaces the rows, and the connectors have to span it.
		p.bottomMargin=Util.dip2px(getContext(),21);
		addView(row,p);
		return row;
	}
	public void addYear(String year){
		// Only consecutive repeats are dropped, so "A","A" gives one row but "A","B","A" gives
		// three.
		if(lastyear.equals(year))return;
		lastyear=year;
		FrameLayout row=addItem();
		
		TextView txt=new TextView(getContext());
		txt.setText(""+year);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
		txt.setTypeface(null,Typeface.BOLD);
		FrameLayout.LayoutParams p1=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		p1.gravity=Gravity.CENTER_VERTICAL;
		row.addView(txt,p1);
		
		ImageView img=new ImageView(getContext());
		// The tag marks a year marker, and onDraw reads it to choose the line's x.
		img.setTag("1");
		img.setBackgroundResource(R.drawable.my_score_time);
		FrameLayout.LayoutParams p2=new FrameLayout.LayoutParams(Util.dip2px(getContext(),9),Util.dip2px(getContext(),9));
		p2.gravity=Gravity.CENTER_VERTICAL;
		p2.leftMargin=Util.dip2px(getContext(),75);
		row.addView(img,p2);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(!candraw)return;
		// With fewer than two rows there is no pair to join.
		if(getChildCount()<=1)return;
		
		ImageView upimg=null;
		int[] lw={0,0};
		// Children's window positions minus this view's own give coordinates in this canvas.
		getLocationInWindow(lw);
		for(int i=0;i<getChildCount();i++){
			ViewGroup g=(ViewGroup)getChildAt(i);
			// The casts hold only for rows built by addYear or addDetail, whose second child is
			// the marker.
			ImageView img=(ImageView)g.getChildAt(1);		
			
			// dashed connector from the previous row's marker to this row's marker
			if(i!=0){
				int[] l={0,0};
				upimg.getLocationInWindow(l);
				float x1=l[0]-lw[0]+upimg.getWidth()/2;
				// If the upper marker's centre is at or left of this view's edge, the whole pass
				// stops and no later connector is drawn.
				if(x1<=0.1)return;
				float y1=l[1]-lw[1]+upimg.getHeight()+on;
				img.getLocationInWindow(l);
				float x2=l[0]-lw[0]+img.getWidth()/2;
				float y2=l[1]-lw[1]-on;
				float x=x1;
				// After a year marker, the line uses the lower marker's x, and otherwise the upper
				// one's. Both centres land at 79.5dp, since 75+9/2 equals 78+3/2.
				if(upimg.getTag().equals("1"))x=x2;
				Path path=new Path();
				path.moveTo(x, y1);
				path.lineTo(x,y2);
				canvas.drawPath(path,paint);
			}
			
			upimg=img;
		}
	}
	
	/**
	 * The dot's 78dp margin centres it under the year marker, and the reason text starts at 104dp.
	 */
	public void addDetail(String date,String reason,String score){
		FrameLayout row=addItem();
		
		TextView txt=new TextView(getContext());
		txt.setText(date);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
		FrameLayout.LayoutParams p1=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		p1.gravity=Gravity.CENTER_VERTICAL;
		row.addView(txt,p1);
		
		ImageView img=new ImageView(getContext());
		img.setTag("2");
		img.setBackgroundResource(R.drawable.my_score_red_point);
		FrameLayout.LayoutParams p2=new FrameLayout.LayoutParams(Util.dip2px(getContext(),3),Util.dip2px(getContext(),3));
		p2.gravity=Gravity.CENTER_VERTICAL;
		p2.leftMargin=Util.dip2px(getContext(),78);
		row.addView(img,p2);
		
		TextView txt1=new TextView(getContext());
		txt1.setText(reason);
		txt1.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
		FrameLayout.LayoutParams p3=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		p3.leftMargin=Util.dip2px(getContext(),104);
		p3.gravity=Gravity.CENTER_VERTICAL;
		row.addView(txt1,p3);
		
		TextView txt2=new TextView(getContext());
		txt2.setText(score);
		txt2.setTextColor(getResources().getColor(R.color.main_color));
		txt2.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
		FrameLayout.LayoutParams p4=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		p4.rightMargin=Util.dip2px(getContext(),10);
		// The score hugs the right edge with a 10dp margin, so it can overlap a long reason.
		p4.gravity=Gravity.RIGHT|Gravity.CENTER_VERTICAL;
		row.addView(txt2,p4);
	}
	

}
