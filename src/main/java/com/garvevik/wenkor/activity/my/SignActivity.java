/*
 * Shows a month's sign-in calendar and its counters from the "sign_info" response, with a button
 * that sends "sign" and then reloads the whole screen. load fills a fixed grid in which row 0
 * holds weekday names and the rows after it hold weeks. It walks the month day by day and shades
 * the days whose bit is set in sign_map.
 */
package com.garvevik.wenkor.activity.my;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.WebViewActivity;
import com.garvevik.wenkor.activity.WenkorActivity;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.data.Response;
import com.garvevik.wenkor.data.SignInfo;

import java.util.Calendar;

public class SignActivity extends WenkorActivity {

	private View rootView;
	private LinearLayout calendar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title.setTitle("签到");
		title.setBack(null,null);
		title.setOk("说明",new View.OnClickListener(){
			@Override
			public void onClick(View v){
				WebViewActivity.show(SignActivity.this,"http://www.site.example/signIntro.html");
			}
		});
		
		rootView=addView(R.layout.activity_sign);
		calendar=(LinearLayout)rootView.findViewById(R.id.c);
		reload();
	}
	private void reload(){
		// The callback returns 10 when the user has already signed in and 0 otherwise, and renders
		// in either case.
		Global.cache.loadResp("sign_info?key="+Global.key,new TypeToken<Response<SignInfo>>(){}.getType(),
			new Cache.OnRespLoaded<SignInfo>() {
				@Override
				public int process(SignInfo data) {
					int r=0;
					if(data.signed)r=10;
					load(data);
					return r;
				}
			});		
	}
	private void load(SignInfo info){
		Calendar cal=Calendar.getInstance();
		// ym/100 is the year and ym%100-1 the zero-based month, so a value ending in 03 gives
		// month index 2, and the calendar starts at day 1.
		int ym=Integer.parseInt(info.ym);
		cal.set(ym/100,ym%100-1,1);
		TextView t=(TextView)rootView.findViewById(R.id.d);
		t.setText(cal.get(Calendar.YEAR)+"年"+(cal.get(Calendar.MONTH)+1)+"月");
		t=(TextView)rootView.findViewById(R.id.t_recv);
		t.setText(""+info.t_recv);
		t=(TextView)rootView.findViewById(R.id.tmr_recv);
		t.setText(""+info.tmr_recv);
		t=(TextView)rootView.findViewById(R.id.cont);
		t.setText(""+info.cont);
		t=(TextView)rootView.findViewById(R.id.score);
		t.setText(""+info.score);
		t=(TextView)rootView.findViewById(R.id.frag);
		t.setText(""+info.frag);
		
		final ImageView btn=(ImageView)rootView.findViewById(R.id.btn_sign);
		if(!info.signed){			
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Global.cache.querySimple("sign?key="+Global.key,new Cache.OnRespLoaded<String>() {
						@Override
						public int process(String data) {
							reload();
							return 0;
						}
				});	
					// The listener is removed right after the request goes out, so repeat taps
					// send nothing more.
					btn.setOnClickListener(null);
				}
			});
			
		}
		else{
			btn.setImageResource(R.drawable.my_sign_yes);
		}
		
		LinearLayout row=(LinearLayout)calendar.getChildAt(0);
		row.setBackgroundResource(R.color.gray_bg);
		for(int i=0;i<7;i++){
			FrameLayout cell=(FrameLayout)row.getChildAt(i);
			TextView dayText=(TextView)cell.getChildAt(1);
			// The header starts at Sunday, matching DAY_OF_WEEK-1 below, which puts Sunday in
			// column 0.
			dayText.setText("日一二三四五六".substring(i,i+1));
		}
		int month=cal.get(Calendar.MONTH);
		int line=1;
		row=(LinearLayout)calendar.getChildAt(line);
		// one bit per day of the month, lowest bit is the 1st
		int map=Integer.parseInt(info.sign_map);
		while(true){
			// Columns run from 0 for Sunday to 6 for Saturday.
			int column=cal.get(Calendar.DAY_OF_WEEK)-1;
			FrameLayout cell=(FrameLayout)row.getChildAt(column);
			TextView dayText=(TextView)cell.getChildAt(1);
			dayText.setText(""+cal.get(Calendar.DATE));
			// The date moves forward before the month check, so the loop ends right after writing
			// the month's last day.
			cal.add(Calendar.DATE,1);
			if((map&1)!=0){
				dayText.setTextColor(Color.WHITE);
				ImageView img=(ImageView)cell.getChildAt(0);
				img.setImageDrawable(getResources().getDrawable(R.drawable.my_sign_tag));
				
			}
			map=map>>1;
			if(month!=cal.get(Calendar.MONTH))break;
			// After a Saturday the next day goes on the next week row.
			if(column>=6){
				line++;
				row=(LinearLayout)calendar.getChildAt(line);
			}
		}
		// The week rows after the month's last row are hidden.
		while(line<6){
			row=(LinearLayout)calendar.getChildAt(++line);
			row.setVisibility(View.GONE);
		}
	}

}
