/*
 * Lists the user's tickets under two tabs, with tags "0" and "1", and redeems codes typed into a
 * field. The current tab picks the "ticket"+type endpoint. Switching tabs or redeeming a code
 * clears the list and reloads it. setType recolours the tab titles and underlines to match
 * currentType.
 */
package com.garvevik.wenkor.activity.my;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.WebViewActivity;
import com.garvevik.wenkor.activity.WenkorActivity;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.data.PrePayMovieTicket;
import com.garvevik.wenkor.data.Response;
import com.garvevik.wenkor.data.TicketItem;

import java.util.ArrayList;
import java.util.List;

public class TicketActivity extends WenkorActivity {

	private LinearLayout container,type1,type2;
	private String currentType;
	private EditText ticketid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title.setTitle("我的票券");
		title.setBack(null,null);
		title.setOk("使用说明",new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebViewActivity.show(TicketActivity.this,"http://www.site.example/ticket.html");
			}
		});
		
		addSplit();
		View view=addView(R.layout.view_my_ticket);
		container=(LinearLayout)view.findViewById(R.id.container);
		type1=(LinearLayout)view.findViewById(R.id.type1);
		type2=(LinearLayout)view.findViewById(R.id.type2);
		ticketid=(EditText)view.findViewById(R.id.ticketid);
		// Tab "0" is selected when the screen opens.
		currentType="0";
		load();
	}
	public void setType(){
		TextView t1=(TextView)type1.getChildAt(0);
		TextView t2=(TextView)type2.getChildAt(0);
		// Only "0" and "1" are handled, and any other value leaves the colours as they are.
		switch(currentType){
			case "0":
				t1.setTextColor(getResources().getColor(R.color.main_color));
				t2.setTextColor(getResources().getColor(R.color.main_gray));
				type1.getChildAt(1).setBackgroundResource(R.color.main_color);
				type2.getChildAt(1).setBackgroundResource(android.R.color.transparent);
				break;
			case "1":
				t2.setTextColor(getResources().getColor(R.color.main_color));
				t1.setTextColor(getResources().getColor(R.color.main_gray));
				type2.getChildAt(1).setBackgroundResource(R.color.main_color);
				type1.getChildAt(1).setBackgroundResource(android.R.color.transparent);
				break;
		}
	}
	public void onClickType(View view){
		// The tab view's tag gives the new type, and tapping the tab already selected does
		// nothing.
		String tag=(String)view.getTag();
		if(!currentType.equals(tag)){
			currentType=tag;
			load();
			setType();
		}
	}
	public void addTicket(View v){
		// The code is trimmed, and blank input only shows a toast without sending a request.
		String id=ticketid.getText().toString().trim();		
		if(id.isEmpty()){
			Toast.makeText(this,"请输入兑换码",Toast.LENGTH_SHORT).show();
		}
		else{
			// The code goes into the query as typed. When the add succeeds, the current tab is
			// reloaded, so a new ticket shows only if it belongs to that tab.
			Global.cache.queryResp("add_ticket?key="+Global.key+"&id="+id,new TypeToken<Response<PrePayMovieTicket>>(){}.getType(),
				new Cache.OnRespLoaded<PrePayMovieTicket>() {
					@Override
					public int process(PrePayMovieTicket t) {
						load();
						return 0;
					}
			});
		}
	}
	private void load(){
		// Cleared before the request, so the response's items replace the old ones rather than
		// adding to them.
		container.removeAllViews();
		Global.cache.loadResp("ticket"+currentType+"?key="+Global.key,new TypeToken<Response<List<TicketItem>>>(){}.getType(),
			new Cache.OnRespLoaded<List<TicketItem>>() {
				@Override
				public int process(List<TicketItem> list) {
					for(TicketItem ticket:list){
						addItem(ticket);
					}
					return 0;
				}
		});	
	}
	private void addItem(TicketItem ticket){
		FrameLayout item=(FrameLayout)LayoutInflater.from(this).inflate(R.layout.view_my_ticket_item,null);
		TextView titleText=(TextView)item.findViewById(R.id.title);
		titleText.setText(ticket.title);
		LinearLayout desc=(LinearLayout)item.findViewById(R.id.desc);
		// A null desc becomes an empty list, so that row simply gets no bullet lines.
		if(ticket.desc==null)ticket.desc=new ArrayList<String>();
		for(String d:ticket.desc){
			TextView t=new TextView(this);
			// A height of 0 with weight 1 splits the desc block's height evenly among its lines.
			LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,0);
			p.weight=1;
			t.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
			t.setGravity(Gravity.CENTER_VERTICAL);
			t.setTextColor(0xffa0a0a0);
			t.setText(" · "+d);
			desc.addView(t,p);
		}
		TextView term=(TextView)item.findViewById(R.id.term);
		term.setText(ticket.term);
		TextView icontext=(TextView)item.findViewById(R.id.icontext);
		// A ticket with no price shows the generic label and keeps the currency text as the layout
		// sets it, while a priced ticket shows that text.
		if(ticket.price==null || ticket.price.isEmpty())icontext.setText("通兑券");
		else{
			icontext.setText(ticket.price);
			TextView yuan=(TextView)item.findViewById(R.id.yuan);
			yuan.setVisibility(View.VISIBLE);
		}
		LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		container.addView(item,p);				
	}
    
}
