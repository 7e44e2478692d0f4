/*
 * Shows the user's favorites. A ListView wrapped in a ScrollView is added to the page at once, and
 * page 0 of myfav is requested through MyApplication's loader. Each returned item is added to the
 * list as it is parsed, so the list fills in after the response arrives.
 */
package com.garvevik.wenkor.activity.my;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.garvevik.wenkor.MyApplication;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.WenkorActivity;
import com.garvevik.wenkor.activity.content.ListView;
import com.garvevik.wenkor.common.CLog;
import com.garvevik.wenkor.common.net.NetHelper;
import com.garvevik.wenkor.data.ContentDefine;
import com.garvevik.wenkor.data.ContentListItem;
import com.garvevik.wenkor.data.Global;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteActivity extends WenkorActivity {
	private final static String TAG="FavoriteActivity";
	private String baseurl="content";
	public static List<ContentDefine> contentDefines;
	private ListView content;
	private LinearLayout view;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		title.setTitle("收藏");
		title.setBack(null, null);
		ScrollView scroll=new ScrollView(this);
		scroll.setId(R.id.scroll);
		content=new ListView(this);
		content.isContentList=false;
		String url="myfav?key="+ Global.key +"&page=0";
		MyApplication.instance().load(false, TAG, url, null, new NetHelper.Callback<JSONObject>() {
			@Override
			public void success(JSONObject result) {
				try {
					// Items are added only when status is 2, and any other status leaves the list
					// empty. A JSONException stops at the failing item, and items already added
					// stay.
					if(result.getInt("status")==2) {
						JSONArray data=result.getJSONArray("data");
						List<ContentListItem>items=new ArrayList<>();
						for(int i=0;i<data.length();i++){
							JSONObject d=data.getJSONObject(i);
							ContentListItem item=new ContentListItem(d);
							items.add(item);
							content.addContent(item);
						}

					}
				} catch (JSONException e) {

				}
			}
			@Override
			public void error(int code, String msg) {
				// Failures are only logged, so the user just sees an empty list.
				CLog.i(TAG, "myfav error");
			}
		});
		scroll.addView(content);
		addItem(scroll,ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
}
