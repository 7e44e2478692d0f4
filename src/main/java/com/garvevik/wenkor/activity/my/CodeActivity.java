/*
 * Shows the user's ticket codes as a paged list in a scroll view. Each row shows a rounded image,
 * title, date, address and ticket count. Each load() call fetches page currentPage of code_list
 * and appends one row per item, and tapping a row opens CodeDetailActivity with that code's id.
 */
package com.garvevik.wenkor.activity.my;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.WenkorScrollActivity;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.CodeInfo;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.data.Response;
import com.garvevik.wenkor.util.ImgUtil;
import com.garvevik.wenkor.util.Util;

import java.util.List;

public class CodeActivity extends WenkorScrollActivity {
	/**
	 * Next page to request, starting at 0 and set from the page number the response reports.
	 */
	private int currentPage=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		title.setTitle("取票码/电子票");
		title.setBack(null, null);
	}
	@Override
	protected void load() {
		// Cleared while a request is pending so no second page is requested meanwhile. If no
		// response arrives it stays false.
		canpage=false;
		Global.cache.loadPage("code_list?key="+ Global.key,currentPage,new TypeToken<Response<List<CodeInfo>>>(){}.getType(),new Cache.OnPageLoaded<CodeInfo>() {
			@Override
			public void process(List<CodeInfo> items, int page) {
				for(CodeInfo item:items){
					load(item);
				}
				// After page 4 loads, currentPage becomes 5 and canpage stays false, so at most
				// pages 0–4 are shown.
				currentPage=page+1;
				if(currentPage<5){
					canpage=true;
				}
			}
		});
	}
	/**
	 * Inflates one row into the scroll area, starts its image load with 4-pixel rounded corners,
	 * and adds a short divider after it.
	 */
	private void load(final CodeInfo info){
		View v=addLayoutInScroll(R.layout.view_code_item);
		Global.cache.loadBitmaps((ImageView) v.findViewById(R.id.img), info.img, new Cache.OnImageLoaded() {
			@Override
			public Bitmap process(Bitmap bmp) {
				return ImgUtil.genRoundedCornerBitmap(bmp, 4);
			}
		});
		((TextView)v.findViewById(R.id.title)).setText(info.title);
		((TextView)v.findViewById(R.id.date)).setText(info.date);
		((TextView)v.findViewById(R.id.addr)).setText(info.addr);
		((TextView)v.findViewById(R.id.count)).setText(info.count + "张");
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent=new Intent(CodeActivity.this,CodeDetailActivity.class);
				intent.putExtra("id",info.id);
				startActivity(intent);
				Util.activityInAnim(CodeActivity.this);
			}
		});
		addShortSplitToScroll();
	}
}
