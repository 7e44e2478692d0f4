/*
 * Hosts a seat-picking screen: a SeatView reports every change in its selection, and the listener
 * mirrors that list into a hint line and four fixed ticket slots, showing the hint only while
 * nothing is selected.
 */
package com.garvevik.wenkor.activity.ticket;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvevik.wenkor.R;
import com.garvevik.wenkor.view.seat.OnChangeListener;
import com.garvevik.wenkor.view.seat.SeatItem;
import com.garvevik.wenkor.view.seat.SeatView;

import java.util.List;

public class SeatActivity extends Activity {

	private SeatView seatView;
	private TextView hintText;
	/**
	 * Four slots, filled in onCreate from layout ids; selected seats beyond the fourth get no
	 * slot.
	 */
	private LinearLayout[] ticket = new LinearLayout[4];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_seat);

		seatView = (SeatView) findViewById(R.id.seatview);
		hintText = (TextView) findViewById(R.id.hint);
		ticket[0] = (LinearLayout) findViewById(R.id.seat1);
		ticket[1] = (LinearLayout) findViewById(R.id.seat2);
		ticket[2] = (LinearLayout) findViewById(R.id.seat3);
		ticket[3] = (LinearLayout) findViewById(R.id.seat4);
		
		seatView.setOnChangeListener(new OnChangeListener() {
			
			@Override
			public void OnChange(List<SeatItem> selected) {
				if (selected.size() == 0) {
					hintText.setVisibility(View.VISIBLE);
				} else {
					hintText.setVisibility(View.GONE);
				}
				
				// Slot i shows entry i of the selection, so two selected seats leave slots 0 and 1
				// visible with their names and hide 2 and 3. The first child of each slot must be
				// a TextView or the cast fails.
				for (int i=0; i<ticket.length; i++) {
					if (i >= selected.size()) {
						ticket[i].setVisibility(View.GONE);
					} else {
						ticket[i].setVisibility(View.VISIBLE);
						TextView text = (TextView) ticket[i].getChildAt(0);
						text.setText(selected.get(i).getName());
					}
				}		
			}
		});
		
	}
}
