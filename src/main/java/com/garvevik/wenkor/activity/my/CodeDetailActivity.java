/*
 * Shows the details of the ticket code given by the "id" extra: a blurred background, a rounded
 * poster, title, place, date, address, a dial button, an optional verify code and one row per
 * seat. Loading waits for the first layout pass because the blurred background is scaled from the
 * ImageView's measured size. The code_detail response then fills every view in one callback.
 */
package com.garvevik.wenkor.activity.my;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.CodeDetail;
import com.garvevik.wenkor.data.CodeDetailSeat;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.data.Response;
import com.garvevik.wenkor.util.ImgUtil;
import com.garvevik.wenkor.util.Util;

public class CodeDetailActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_code_detail);
		final String id=getIntent().getStringExtra("id");
		final ImageView bgimg=(ImageView)findViewById(R.id.bgimg);
		ViewTreeObserver vto=bgimg.getViewTreeObserver();
		// wait for layout so the background size is known before scaling the blurred image
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removing the listener makes the request run once instead of after every layout
				// pass.
				bgimg.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				Global.cache.loadResp("code_detail?key="+ Global.key +"&id="+id,new TypeToken<Response<CodeDetail>>(){}.getType(),new Cache.OnRespLoaded<CodeDetail>(){
					@Override
					public int process(CodeDetail data) {
						final CodeDetail detail=data;
						Global.cache.loadBitmaps(bgimg, detail.img, new Cache.OnImageLoaded() {
							@Override
							public Bitmap process(Bitmap bmp) {
								// Shrinks to a twentieth of the view size before blurring; e.g. a
								// 1080x600 view gives a 54x30 bitmap, blurred with radius 10. A
								// view under 20 pixels on a side yields a zero size, which
								// createScaledBitmap rejects.
								bmp=Bitmap.createScaledBitmap(bmp,bgimg.getWidth()/20,bgimg.getHeight()/20,false);
								bmp = ImgUtil.genBlurBitmap(bmp, 10);
								return bmp;
							}
						});

						ImageView img=(ImageView)findViewById(R.id.img);
						Global.cache.loadBitmaps(img, detail.img, new Cache.OnImageLoaded() {
							@Override
							public Bitmap process(Bitmap bmp) {
								return ImgUtil.genRoundedCornerBitmap(bmp, 4);
							}
						});
						((TextView)findViewById(R.id.detailtitle)).setText(detail.title);
						((TextView)findViewById(R.id.place)).setText(detail.place);
						((TextView)findViewById(R.id.date)).setText(detail.date);
						// Type 0 labels the place as a cinema and type 1 as a venue. Other types
						// leave place2 as the layout sets it.
						if(detail.type==0){
							((TextView)findViewById(R.id.place2)).setText("影院详情（" + detail.place + "）");
						}else if(detail.type==1){
							((TextView)findViewById(R.id.place2)).setText("会场详情（" + detail.place + "）");
						}
						((TextView)findViewById(R.id.addr)).setText(detail.addr);
						findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The dial action opens the dialer with the number filled in and
								// does not place the call.
								startActivity(new Intent("android.intent.action.DIAL",Uri.parse("tel:"+detail.tel)));
							}
						});
						// A non-empty isvcode is shown; otherwise its row and divider are hidden
						// together.
						if(!TextUtils.isEmpty(detail.isvcode)){
							((TextView)findViewById(R.id.code_detail_vcode)).setText(""+detail.isvcode);
						}else{
							findViewById(R.id.code_detail_vcode_layout).setVisibility(View.GONE);
							findViewById(R.id.code_detail_vcode_split).setVisibility(View.GONE);
						}

						LinearLayout seatList = (LinearLayout) findViewById(R.id.seat);
						// One inflated row per seat is appended under R.id.seat, with the price
						// prefixed by the yuan sign.
						for(CodeDetailSeat seat:detail.seat) {
							View v = LayoutInflater.from(CodeDetailActivity.this).inflate( R.layout.view_code_detail_ticket_item,null);
							((TextView)v.findViewById(R.id.area)).setText(seat.area);
							((TextView)v.findViewById(R.id.seat)).setText(seat.seat);
							((TextView)v.findViewById(R.id.price)).setText("￥" + seat.price);
							seatList.addView(v);
						}
						return 10;
					}
				});
			}
		});
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		Util.activityOutAnim(this);
	}

}
