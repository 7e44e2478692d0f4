/*
 * Shows a pull-to-refresh list of find entries under a rolling banner header, with like, comment,
 * share and detail actions on each row. onCreate builds the banner before onCreateView adds it as
 * the list header. onResume requests banner data while none is held, and starts a refresh until a
 * page has loaded. The refresh listener calls loadData, which pages through Global.cache into
 * commendList. That list is shared by the adapter and the like handler. A single click listener
 * serves every row and reads the entry's data from view tags that getView rebinds on each bind.
 */
package com.garvevik.wenkor.activity.find;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.reflect.TypeToken;
import com.garvevik.wenkor.Config;
import com.garvevik.wenkor.MyApplication;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.ShareWindow;
import com.garvevik.wenkor.activity.WebViewActivity;
import com.garvevik.wenkor.activity.content.DetailActivity;
import com.garvevik.wenkor.activity.login.LoginActivity;
import com.garvevik.wenkor.activity.my.FeedbackActivity;
import com.garvevik.wenkor.common.CLog;
import com.garvevik.wenkor.common.loopviewpager.AdItem;
import com.garvevik.wenkor.common.loopviewpager.RollingAdvertisement;
import com.garvevik.wenkor.common.net.NetHelper;
import com.garvevik.wenkor.common.pullableview.PullToRefreshLayout;
import com.garvevik.wenkor.common.pullableview.PullableListView;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Find;
import com.garvevik.wenkor.data.Global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommendFragment extends Fragment {
	/**
	 * Passed as the request tag for both the like request and the banner request.
	 */
	private static final String TAG = "FoundFragment";
	
	/**
	 * The type field starts at this value and is never reassigned here, so the banner branches in
	 * onCreate and onCreateView run.
	 */
	private static final int TYPE_COMMEND = 1;
	
	/**
	 * Once a load of this fragment succeeds, later onResume calls skip the automatic refresh.
	 */
	public boolean hadInitCommend = false;
	
	private ShareWindow shareWindow;
	private View shareWindowContainer;
	private PullableListView list;
	private PullToRefreshLayout ptrl;
	/**
	 * Backs the adapter directly: cleared on refresh, appended on load-more, and scanned by id
	 * when a like succeeds.
	 */
	private List<Find> commendList = new ArrayList<Find>();
	/**
	 * Next page to request; reset to 1 on refresh and advanced only after a page returns at least
	 * one item.
	 */
	private int commendPage = 1;
	private int type = TYPE_COMMEND;

	private RollingAdvertisement mAdViewPager;
	/**
	 * Banner items in response order; the index passed to the banner click callback indexes into
	 * this list, and an empty list makes onResume request banners again.
	 */
	private List<AdItem> mAdData = new ArrayList<AdItem>();
	/**
	 * Shared by all rows; the view id picks the action, and per-row data comes from the tags set
	 * in getView, not from captured variables.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
				case R.id.titleimg: {//打开详情
					// The cover's tag is the entry id set in getView.
					String id = (String) v.getTag();
					FindDetailActivity.start(getActivity(), id + "");
				}
				break;
				case R.id.img_like: {//点赞
					// Without a key no like request is sent; the user is taken to login with a
					// bottom-in transition instead.
					if (Global.key == null) {
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						intent.putExtra("back", true);
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.in_bottom, R.anim.out_none);
						break;
					}
					// Map with the entry id and row position, rebuilt on every bind so a recycled
					// button carries the current row's values.
					final HashMap<String, String> map_par = (HashMap<String, String>) v.getTag();
					final String findId = map_par.get("id");
					final Integer position = Integer.parseInt(map_par.get("position"));
					String url = "find_ok?id=" + findId + "&key=" + Global.key;
					MyApplication.instance().load(false, TAG, url, null, new NetHelper.Callback<JSONObject>() {
						@Override
						public void success(JSONObject o) {	
							try {
								String msg = o.getString("msg");
								int status = o.getInt("status");
								// Status 0 and -1 both end with the entry marked as liked; they
								// differ only in the toast shown. -2 opens login, and any other
								// status shows the server message.
								if (status == 0 || status == -1) {
									if (status == -1) {
										Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(getActivity(), "点赞成功", Toast.LENGTH_SHORT).show();
									}
								
									// Updates the tapped button at once; the notifyDataSetChanged
									// below then redraws every row from isLike.
									v.setBackgroundResource(R.drawable.find_like_out_down);
									// Marks the entry by its id, which still holds if the list
									// was refreshed before the response arrived.
									for (Find find : commendList) {
										if (find.id.equals(findId)) {
											find.isLike = 1;
										}
									}
									adapter.notifyDataSetChanged();
								} else if (status == -2) {
									Intent intent = new Intent(getActivity(), LoginActivity.class);
									intent.putExtra("back", true);
									startActivity(intent);
									getActivity().overridePendingTransition(R.anim.in_bottom, R.anim.out_none);
								} else {
									Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								Toast.makeText(getActivity(), "解析服务器数据失败", Toast.LENGTH_LONG).show();
							}
						}

						@Override
						public void error(int code, String msg) {
							// Network failures show the same toast as a parse failure.
							Toast.makeText(getActivity(), "解析服务器数据失败", Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
				case R.id.img_msg: {//打开评论
					final String findId = (String) v.getTag();
					FeedbackActivity.create(getActivity(), "写评论", "写些神马...(300字以内)", "commnet_find?id=" + findId + "&key=" + Global.key);
				}
				break;
				case R.id.btn_share: {//分享
					String title = (String)v.getTag();
					String id = ((String)v.getTag());
					String url = "http://www.filmshow.example/download.html?from=share";
					// shareWindow is created in onCreateView, so this tap relies on the view
					// having been built; it always shares the fixed download link.
					shareWindow.show("", url);

				}
				break;
			}
		}
	};
	
	/**
	 * Row taps only log; navigation comes from the cover and button listeners inside each row.
	 */
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
			CLog.i(TAG, "on list item click");
		}
	};

	/**
	 * Pull-down reloads from page 1, pull-up asks for the page after the last one loaded.
	 */
	private PullToRefreshLayout.OnRefreshListener ptrlListener = new PullToRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
			loadData(true);
		}

		@Override
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
			loadData(false);
		}
	};

	/**
	 * Reads commendList live, so every change to the list must be followed by
	 * notifyDataSetChanged.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		
		@Override
		public int getCount() {
			return commendList.size();
		}

		@Override
		public Find getItem(int position) {
			return commendList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View contview, ViewGroup parent) {
			Holder holder = null;
			// Listeners are attached once when a row is inflated. This works because they read the
			// entry from tags that are rebound on every call.
			if (contview == null) {
				contview = LayoutInflater.from(getActivity()).inflate(R.layout.view_find, null);
				
				holder = new Holder();
				holder.cover = (ImageView) contview.findViewById(R.id.titleimg);
				holder.title = (TextView) contview.findViewById(R.id.title);
				holder.desc = (TextView) contview.findViewById(R.id.desc);
				holder.img_like = (TextView) contview.findViewById(R.id.img_like);
				holder.like = (TextView) contview.findViewById(R.id.like);
				holder.img_msg = (TextView) contview.findViewById(R.id.img_msg);
				holder.msg = (TextView) contview.findViewById(R.id.msg);
				holder.share = contview.findViewById(R.id.btn_share);

				contview.setTag(holder);

				holder.img_like.setOnClickListener(mClickListener);
				holder.img_msg.setOnClickListener(mClickListener);
				holder.share.setOnClickListener(mClickListener);
				holder.cover.setOnClickListener(mClickListener);
			} else {
				holder = (Holder) contview.getTag();
			}

			final Find find = getItem(position);

			// Resets to the placeholder before the async load, so a recycled row does not show the
			// previous entry's image.
			holder.cover.setImageResource(R.drawable.find_img_noload);
			MyApplication.instance().load(holder.cover, find.img);
			holder.title.setText(find.title);
			holder.desc.setText(find.desc);
			holder.like.setText(find.like + "");
			holder.msg.setText(find.msg + "");
			HashMap<String,String> par = new HashMap<String,String>();
			par.put("id",find.id);
			par.put("position",position+"");
			holder.img_like.setTag(par);
			holder.like.setTag(find.id);
			holder.img_msg.setTag(find.id);
			// Keyed tags hold title and id on the share button, leaving its plain tag unset.
			holder.share.setTag(R.id.tag_first, find.title);
			holder.share.setTag(R.id.tag_second, find.id);
			holder.cover.setTag(find.id);
			// Both branches set a background, so a recycled row never keeps the liked state of an
			// earlier entry.
			if(find.isLike==1){
				holder.img_like.setBackgroundResource(R.drawable.find_like_out_down);
			}else{
				holder.img_like.setBackgroundResource(R.drawable.find_like_out);
			}
			return contview;
		}
	};
	class Holder {
		TextView like;
		TextView msg;
		TextView img_like;
		TextView img_msg;
		View share;
		TextView desc;
		TextView title;
		ImageView cover;
	}


	public CommendFragment() {
	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and before any view exists, so the banner is ready when
		// onCreateView adds it as the list header.
		if(type == TYPE_COMMEND){
			if (mAdViewPager == null) {
				mAdViewPager = new RollingAdvertisement(getActivity());
			}
			// The same placeholder drawable is passed for both image arguments.
			mAdViewPager.setup(4000, R.drawable.find_img_noload, R.drawable.find_img_noload,
				new RollingAdvertisement.ClickCallback() {
				@Override
				public void onClick(View v, int index) {
					CLog.i(TAG, "view click " + index);
					// 点击banner广告,根据不同情况做不同操作.
					AdItem ad = mAdData.get(index);
					// Dispatch is by the item's title string; an unmatched value does nothing.
					if ("find".equals(ad.title)) {
						FindDetailActivity.start(getActivity(), ad.url + "");
					} else if ("film".equals(ad.title)) {
						DetailActivity.show(getActivity(), ad.url, "0", 0);
					} else if ("show".equals(ad.title)) {
						DetailActivity.show(getActivity(), ad.url, "1", 0);
					} else if ("link".equals(ad.title)) {
						WebViewActivity.show(getActivity(), ad.url);
					}
				}
			});
			mAdViewPager.noTitle(true);
		}
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching to the container.
		View v = inflater.inflate(R.layout.fragment_found_ptrl, container, false);
		ptrl = (PullToRefreshLayout)v.findViewById(R.id.found_pullable);
		ptrl.setOnRefreshListener(ptrlListener);
		list = (PullableListView)v.findViewById(R.id.found_list);
		if(type == TYPE_COMMEND){
			// The header is added before setAdapter, and only when type is the commend type.
			list.addHeaderView(mAdViewPager);
		}
		list.setOnItemClickListener(mItemClickListener);
		list.setAdapter(adapter);
		
		shareWindowContainer = v.findViewById(R.id.mask);
		shareWindow = new ShareWindow(shareWindowContainer);
		
		//防止重复add
		if(v.getParent() != null){
			ViewGroup parent = (ViewGroup)v.getParent();
		    parent.removeView(v);
		}
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// 广告栏
		if(mAdViewPager != null){
			// Banners are fetched only while none are held, so an empty or failed response leads
			// to another request on the next resume.
			if (mAdData.size() == 0) {
				Response.Listener<String> success = new Response.Listener<String>() {
					public void onResponse(String o) {
						try {
							// On a JSON error, items parsed before the failure stay in the list.
							mAdData.clear();
							JSONArray banners = new JSONArray(o);
							for (int i = 0; i < banners.length(); i++) {
								JSONObject json = banners.getJSONObject(i);
								String id = json.getString("id");
								String type = json.getString("type");
								String imageUrl = json.getString("imageUrl");

								AdItem ad = new AdItem(type, imageUrl, id);
								mAdData.add(ad);
								if (mAdViewPager != null) {
									// 通过ViewPager开启轮播逻辑.
									mAdViewPager.start(mAdData);
								}
							}
						} catch (JSONException e) {
						}
					}
				};

				Response.ErrorListener error = new Response.ErrorListener() {
					public void onErrorResponse(VolleyError e) {
						CLog.i(TAG, "error");
					}
				};

				// Plain Volley GET to the CMS banner endpoint, queued through NetHelper under TAG.
				StringRequest req = new StringRequest(Request.Method.GET, Config.getCms() + "/v1/banners/a01", success, error);
				NetHelper.getInstance(getActivity()).load(TAG, req);
			}
		}
	
		// Until a load has succeeded, every resume starts an automatic refresh; changeInitStatus
		// in loadData switches this off.
		if(!hadInitCommend){
			ptrl.autoRefresh();
		}
		
		if(mAdViewPager != null){
			// The banner's own onResume is forwarded on every resume, whether or not new data was
			// fetched.
			mAdViewPager.onResume();
		}
	}
	
	@Override
	public void onDestroy() {
		if(mAdViewPager != null){
			mAdViewPager.onDestroy();
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * refresh true restarts from page 1 and replaces the rows; false appends the next page.
	 */
	private void loadData(final boolean refresh ){
		if (refresh) {
			commendPage = 1;
		}
		
		//请求数据
		String url = "find?tag=" + 1  + "&key=" + Global.key;
		Global.cache.loadPage(url, commendPage, new TypeToken<com.garvevik.wenkor.data.Response<List<Find>>>() {
			}.getType(), new Cache.OnPageLoaded<Find>() {
			@Override
			public void process(List<Find> finds, int page) {
				// Example: after three non-empty loads commendPage is 4. A refresh sets it to 1,
				// clears the list here, appends page 1, then sets commendPage to 2.
				if (refresh) {
					commendList.clear();
					ptrl.refreshFinish(PullToRefreshLayout.SUCCEED);
				} else {
					ptrl.loadmoreFinish(PullToRefreshLayout.SUCCEED);
				}
				commendList.addAll(finds);
				adapter.notifyDataSetChanged();
				// An empty page leaves commendPage unchanged, so the next load-more asks for the
				// same page again.
				if(finds.size() > 0){
					commendPage = commendPage + 1;
				}
				
				//设置已经加载过了
				changeInitStatus(true);
				
			}
		});
	}
	
	private void changeInitStatus(boolean status){
		hadInitCommend = status;
	}
}
