/*
 * Draws a seat table as a grid of bitmaps beside a vertical row-number scale and lets the user
 * toggle seats by tapping. createSeatBmp renders the scale and every seat into a cached bitmap and
 * fixes seatSize, which drawSeat and findSeatItem both depend on. onTouchEvent maps a tap to a
 * seat, toggles it within maxChoose, updates chosenSeat and changedSeat and notifies the listener;
 * onDraw paints the cached bitmap and redraws those seats over it.
 */
package com.garvevik.wenkor.view.seat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garvevik.wenkor.R;
import com.garvevik.wenkor.util.Util;

import java.util.LinkedList;
import java.util.List;

public class SeatView extends View {
	/**
	 * Side in pixels of one square cell; it stays zero until createSeatBmp runs.
	 */
	private float seatSize;
	private OnChangeListener listener;
	private SeatTable table;
	private Paint strokePaint;
	private Bitmap seatBmp;
	private Bitmap emptySeatBmp;
	private Bitmap choseSeatBmp;
	private Bitmap chosenSeatBmp;
	private float zoom = 1;
	private Paint paintScale;
	private Paint paintText;
	/**
	 * Seats are shifted right by scaleWidth + scaleMargin and down by scaleWidth / 2 to leave room
	 * for the scale.
	 */
	private float scaleWidth;
	private float scaleMargin;
	private int maxChoose = 4;

	// 缓存需要更新的座位，以供onDraw事件使用
	private List<SeatItem> changedSeat = new LinkedList<SeatItem>();
	// 已选择座位
	private List<SeatItem> chosenSeat = new LinkedList<SeatItem>();
	
	public SeatView(Context context, AttributeSet attrs){
		super(context, attrs);
		
		scaleWidth = Util.dip2px(context, 15);
		scaleMargin = Util.dip2px(context, 5);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SeatView);
		maxChoose = ta.getInt(R.styleable.SeatView_max_choose, 4);
		String define = ta.getString(R.styleable.SeatView_store_define);
		if(define != null){
			if(table == null)
				table = new SeatTable();
			table.setDefine(define);
		}
		
		strokePaint = new Paint();
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStrokeWidth(1);
		strokePaint.setStyle(Paint.Style.STROKE);
		
		emptySeatBmp = ((BitmapDrawable)getResources().getDrawable(R.drawable.seat_a)).getBitmap();
		choseSeatBmp = ((BitmapDrawable)getResources().getDrawable(R.drawable.seat_u)).getBitmap();
		chosenSeatBmp = ((BitmapDrawable)getResources().getDrawable(R.drawable.seat_s)).getBitmap();
		
		paintScale = new Paint();
		paintScale.setColor(0xFFA0A0A0);
		paintScale.setStrokeWidth(1);
		paintScale.setStyle(Paint.Style.FILL_AND_STROKE);
		
		paintText = new Paint();
		paintText.setColor(Color.WHITE);
		paintText.setStrokeWidth(1);
		paintText.setTextSize(Util.sp2px(context, 12));
		paintText.setStyle(Paint.Style.FILL_AND_STROKE);
		paintText.setTextAlign(Paint.Align.CENTER);
		
		ta.recycle();
	}
	
	/**
	 * 根据真实的坐标，画出座位
	 * @param seatItem 需要画出的座位
	 */
	private void drawSeat(Canvas canvas, SeatItem seatItem){
		float x = seatItem.getX() * seatSize;
		float y = seatItem.getY() * seatSize;
		// One pixel is left as a gap, and cells wider than 20 px get a further 4 px inset on each
		// side; for example seatSize 41 gives side 40, then 32 drawn at x + 4.
		float side = seatSize - 1;
		
		if (side > 20) {
			x += 4;
			y += 4;
			side -= 8;
		}
		
		Bitmap bmp;
		switch (seatItem.getStatus()) {
			case SeatItem.EMPTY:
				bmp = emptySeatBmp;
				break;
			case SeatItem.CHOSEN:
				bmp = chosenSeatBmp;
				break;
			case SeatItem.CHOSE:
				bmp = choseSeatBmp;
				break;
			// INVALID and any unknown status draw nothing, so "_" cells stay blank.
			default:
				return;
		}
		
		// The same offset is subtracted in onTouchEvent before findSeatItem, so drawing and
		// hit-testing agree.
		x += scaleWidth + scaleMargin;
		y += scaleWidth / 2;
		
		Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		Rect dst = new Rect((int)x, (int)y, (int)(x + side), (int)(y + side));
		canvas.drawBitmap(bmp, src, dst, null);
	}
	
	/**
	 * 重新创建座位表Bitmap，包括座位与刻度表
	 */
	private void createSeatBmp(){
		float w = getWidth();
		float h = getHeight();
		seatBmp = Bitmap.createBitmap((int)w, (int)h, Bitmap.Config.ARGB_8888);
		
		if(table == null)
			return;
		
		Canvas canvas = new Canvas(seatBmp);
		
		float width = w - scaleWidth - scaleMargin;
		// Cells are square, using the smaller of the width-limited and height-limited side; for
		// example 300 px over 10 columns gives 30 and 200 px over 8 rows gives 25, so seatSize is
		// 25.
		float side = width / table.getMaxRowSize();
		float heightSide = (h - scaleWidth) / table.size();
		seatSize = side > heightSide ? heightSide : side;
		
		// 刻度表
		{
			canvas.drawCircle(scaleWidth / 2, scaleWidth / 2, scaleWidth / 2, paintScale);
			canvas.drawCircle(scaleWidth / 2, seatSize * table.size() + scaleWidth / 2, scaleWidth / 2, paintScale);
			canvas.drawRect(0, scaleWidth / 2, scaleWidth, seatSize * table.size() + scaleWidth / 2, paintScale);
			Paint.FontMetricsInt fontMetricsInt = paintText.getFontMetricsInt();
			int marginleft = -Util.dip2px(getContext(), 2);
			for(int i = 0; i < table.size(); i++){
				int row = table.get(i).getRow();
				// A row made only of "_" cells keeps row -1 and gets no label.
				if(row == -1)
					continue;
				
				float y = i * seatSize + scaleWidth / 2;
				float height = y + seatSize;
				
				// Each label is drawn into its own bitmap rotated 90 degrees, then copied at that
				// row's y.
				Bitmap bmp = Bitmap.createBitmap((int)scaleWidth, (int)seatSize, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(bmp);
				c.rotate(90.0f);
				c.drawText(Integer.toString(row), seatSize / 2, marginleft, paintText);
				
				canvas.drawBitmap(bmp, 0, y, null);
			}
		}
		
		// 座位
		for(int i=0; i < table.size(); i++){
			SeatRow row = table.get(i);
			
			for(int j=0; j < row.size(); j++){
				SeatItem seat = row.get(j);
				drawSeat(canvas, seat);
			}
		}
	}
	
	/**
	 * 通过实际点击坐标计算座位坐标，查找点击的座位，
	 * 如果未找到，则返回null，
	 * 如果找到，则返回该SeatItem
	 * @param x 实际屏幕中点击处的坐标x
	 * @param y 实际屏幕中点击处的坐标y
	 * @return 点击到的座位，如果未找到，则返回null，如果找到，则返回该SeatItem
	 */
	private SeatItem findSeatItem(float x, float y){
		if(seatSize == 0)
			return null;
		
		// Truncation picks the cell; for example x 95 with seatSize 30 gives column 3, and
		// quotients between -1 and 0 truncate to 0.
		int seatx = (int)(x / seatSize);
		int seaty = (int)(y / seatSize);

		if(seatx < 0 || seaty < 0)
			return null;
		
		if(seaty >= table.size())
			return null;
		
		SeatRow seatRow = table.get(seaty);
		if(seatx >= seatRow.size())
			return null;
		
		return seatRow.get(seatx);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		// 计算视图高度
		if(table != null && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST){
			// 按最大行计算座位宽度
			float seatWidth = (width - scaleWidth - scaleMargin) / table.getMaxRowSize();
			
			// For an AT_MOST height the view sizes itself so that full-width cells are square; for
			// example width 350 minus 20 px of scale over 11 columns gives 30, and 8 rows give
			// height 240.
			height = (int)(table.size() * seatWidth);
		}
		
		setMeasuredDimension(width, height);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				SeatItem seatItem = findSeatItem(event.getX() - scaleWidth - scaleMargin, 
						event.getY() - scaleWidth / 2);
				
				// onChoose rejects INVALID and CHOSE seats, so only EMPTY and CHOSEN ones reach
				// the toggle.
				if(seatItem == null || !seatItem.onChoose())
					break;
				
				if(seatItem.getStatus() == SeatItem.EMPTY){
					// At the limit, taps on empty seats are ignored and the listener is not
					// called.
					if(chosenSeat.size() < maxChoose){
						seatItem.setStatus(SeatItem.CHOSEN);
						chosenSeat.add(seatItem);
						
						// The cached bitmap still shows the old status, so onDraw repaints this
						// cell from changedSeat.
						changedSeat.add(seatItem);
						if(listener != null)
							listener.OnChange(chosenSeat);
						invalidate();
					}
				}else if(seatItem.getStatus() == SeatItem.CHOSEN){
					seatItem.setStatus(SeatItem.EMPTY);
					chosenSeat.remove(seatItem);
					
					changedSeat.add(seatItem);
					if(listener != null)
						listener.OnChange(chosenSeat);
					invalidate();
				}				
				break;
			default:
				break;
		}
		
		return true;
	}
	
	public void setDefine(String define){
		if (table == null)
			table = new SeatTable();
		table.setDefine(define);
		// Seats chosen on the old layout are dropped, and the listener is told.
		changedSeat.clear();
		if (!chosenSeat.isEmpty()) {
			chosenSeat.clear();
			if (listener != null)
				listener.OnChange(chosenSeat);
		}
		
		// Rebuilds the cached bitmap so it matches the new layout; the table is reused, not
		// recreated. Before the first layout pass onDraw builds it instead.
		if (getWidth() > 0)
			createSeatBmp();
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Built lazily here when no bitmap exists yet, such as when the table came from
		// attributes.
		if(seatBmp == null)
			createSeatBmp();
		
		canvas.drawBitmap(seatBmp, 0, 0, null);
		
		for(SeatItem seatItem : chosenSeat)
			drawSeat(canvas, seatItem);
		
		for(SeatItem seatItem : changedSeat)
			drawSeat(canvas, seatItem);
		
		// Cleared after each pass, since chosen seats are redrawn every time from chosenSeat.
		changedSeat.clear();
	}
	
	/**
	 * 设置当前座位表选择更新监听器
	 * @param listener
	 */
	public void setOnChangeListener(OnChangeListener listener){
		this.listener = listener;
	}
}
