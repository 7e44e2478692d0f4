/*
 * Shows a pull-to-refresh list of find items loaded page by page through Global.cache, and handles
 * the like, comment, share and detail taps on each row. The first time onResume runs, it starts an
 * automatic refresh. Each refresh or load-more gesture calls loadData, which asks for the page at
 * newestPage. When that page arrives, loadData replaces or extends newestList and advances
 * newestPage. The adapter draws rows from newestList and stores each item's id in the tags of the
 * row's clickable views, and mClickListener reads those tags back to build its requests.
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

import com.google.gson.reflect.TypeToken;
import com.garvevik.wenkor.MyApplication;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.ShareWindow;
import com.garvevik.wenkor.activity.my.FeedbackActivity;
import com.garvevik.wenkor.common.CLog;
import com.garvevik.wenkor.common.net.NetHelper;
import com.garvevik.wenkor.common.pullableview.PullToRefreshLayout;
import com.garvevik.wenkor.common.pullableview.PullableListView;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Find;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.data.Response;
import com.garvevik.wenkor.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewestFragment extends Fragment {
    private PullToRefreshLayout ptrl;
    private PullableListView list;
    private ShareWindow shareWindow;
    private View shareWindowContainer;

    /**
     * Backing list for the adapter. A refresh result clears it before adding, while a load-more
     * result is appended to it.
     */
    private List<Find> newestList = new ArrayList<Find>();
    /**
     * Index of the next page to request. A refresh sets it to 0, and it is incremented after every
     * page that arrives.
     */
    private int newestPage = 0;

    /**
     * The only type used here. It is sent as the tag query parameter, and it gates the page and
     * init bookkeeping in loadData and changeInitStatus.
     */
    private static final int TYPE_NEWEST = 2;
    private static final String TAG = "FoundFragment";

    private int type = TYPE_NEWEST;
    /**
     * Becomes true once a page result has been processed. While it is false, every onResume starts
     * another auto refresh.
     */
    private boolean hadInitNewest = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_found_ptrl, container, false);

        ptrl = (PullToRefreshLayout) v.findViewById(R.id.found_pullable);
        ptrl.setOnRefreshListener(ptrlListener);

        list = (PullableListView) v.findViewById(R.id.found_list);
        list.setOnItemClickListener(mItemClickListener);
        list.setAdapter(adapter);

        // share
        shareWindowContainer = v.findViewById(R.id.mask);
        shareWindow = new ShareWindow(shareWindowContainer);

        // Removes the view from any parent before returning it, because a view can have only one
        // parent and the fragment manager attaches the returned view itself.
        if (v.getParent() != null) {
            ViewGroup parent = (ViewGroup) v.getParent();
            parent.removeView(v);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // If no page result has been processed yet, hadInitNewest is still false, so resuming the
        // fragment retries the automatic load.
        if(!hadInitNewest) { // first init
            ptrl.autoRefresh();
        }
    }

    /**
     * One handler serves every clickable view in every row. It tells them apart by view id and
     * reads the item id from the tags that getView sets on each bind.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.img_like:
                final String findId = (String) v.getTag();
                String url = "find_ok?id=" + findId + "&key=" + Global.key;
                // Sends the like request for the tapped item. It is sent with the session key, and
                // no cache flag is set.
                MyApplication.instance().load(false, TAG, url, null, new NetHelper.Callback<JSONObject>() {

                    @Override
                    public void success(JSONObject result) {
                        try {
                            String msg = result.getString("msg");
                            // The server's msg is shown whatever the status is. Only status 0
                            // changes the icon and the data.
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                            int status = result.getInt("status");
                            if (status == 0) {
                                v.setBackgroundResource(R.drawable.find_like_out_down);
                                // Every item with a matching id is marked, not just the first. The
                                // flag is stored in newestList so that getView keeps showing the
                                // liked state after the row is recycled.
                                for (Find find : newestList) {
                                    if (find.id.equals(findId)) {
                                        find.isLike = 1;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getActivity(), "解析服务器数据失败", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    @Override
                    public void error(int code, String msg) {
                        Toast.makeText(getActivity(), "解析服务器数据失败", Toast.LENGTH_LONG).show();
                    }

                });
                break;
            case R.id.img_msg:
                final String commentFindId = (String) v.getTag();
                // Opens the comment editor with the endpoint it will call, built from the item id
                // and the current Global.key.
                FeedbackActivity.create(getActivity(), "写评论", "写些神马...(300字以内)", "commnet_find?id=" + commentFindId + "&key=" + Global.key);
                break;
            case R.id.btn_share:
                String title0 = (String) v.getTag();
                String findId1 = (String) v.getTag();
                // The share window is given an empty title and a fixed download page address. It
                // does not depend on the tapped item.
                shareWindow.show("", "http://www.wenkor.com/download.html?from=share");
                break;
            case R.id.titleimg:
                String id = (String) v.getTag();

                Intent intent = new Intent(getActivity(), FindDetailActivity.class);
                // The cover's tag holds the item id, which is passed to the detail screen as a
                // string extra before the enter animation plays.
                intent.putExtra("id", "" + id);
                startActivity(intent);
                Util.activityInAnim(getActivity());
                break;
            default:
                break;
            }
        }
    };

    /**
     * A tap on the row itself is only logged. All actions come from the per-view listener in
     * mClickListener.
     */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CLog.i(TAG, "on list item click");
            return;
        }
    };

    /**
     * Pulling down restarts from page 0, and pulling up requests the next page.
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
     * Requests one page and merges it into newestList. A refresh resets newestPage to 0 and asks
     * for page 0, while a load-more asks for the current newestPage. curlist is captured as
     * newestList so that the callback changes the same list the adapter reads.
     */
    private void loadData(final boolean refresh) {
        int curpage = 0;
        final List<Find> curlist = newestList;
        if (type == TYPE_NEWEST) {
            if (refresh) { // refresh, restart from the first page
                curpage = newestPage = 0;
            } else { // load more
                curpage = newestPage;
            }
        }

        String url = "find?tag=" + type + "&key=" + Global.key;
        // The TypeToken tells the cache to parse the reply as a Response wrapping a list of Find.
        Global.cache.loadPage(url, curpage, new TypeToken<Response<List<Find>>>() {
        }.getType(), new Cache.OnPageLoaded<Find>() {

            @Override
            public void process(List<Find> data, int page) {
                // The list is cleared only when the new page arrives, so the old rows stay visible
                // while a refresh is in progress. The matching finish call stops whichever
                // indicator the gesture started.
                if (refresh) {
                    curlist.clear();
                    ptrl.refreshFinish(PullToRefreshLayout.SUCCEED);
                } else {
                    ptrl.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                }

                curlist.addAll(data);
                adapter.notifyDataSetChanged();

                // For example, a refresh gets page 0 and moves newestPage from 0 to 1. The next
                // load-more then asks for page 1 and moves it to 2.
                if (type == TYPE_NEWEST) {
                    changeInitStatus(true);
                    newestPage++;
                }
            }
        });
    }

    private void changeInitStatus(boolean status) {
        if (type == TYPE_NEWEST)
            hadInitNewest = status;
    }

    /**
     * Rows are recycled through a Holder kept in the view tag. Click listeners are attached once,
     * when a row is inflated, but all tags are rewritten on every bind, so the buttons of a reused
     * row act on the item it now shows.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return newestList.size();
        }

        @Override
        public Find getItem(int position) {
            return newestList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_find, null);
                holder = new Holder();
                holder.cover = (ImageView) convertView.findViewById(R.id.titleimg);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.desc = (TextView) convertView.findViewById(R.id.desc);
                holder.img_like = (TextView) convertView.findViewById(R.id.img_like);
                holder.like = (TextView) convertView.findViewById(R.id.like);
                holder.img_msg = (TextView) convertView.findViewById(R.id.img_msg);
                holder.msg = (TextView) convertView.findViewById(R.id.msg);
                holder.share = convertView.findViewById(R.id.btn_share);
                convertView.setTag(holder);

                holder.img_like.setOnClickListener(mClickListener);
                holder.img_msg.setOnClickListener(mClickListener);
                holder.share.setOnClickListener(mClickListener);
                holder.cover.setOnClickListener(mClickListener);
            } else {
                holder = (Holder) convertView.getTag();
            }

            Find find = getItem(position);
            // The placeholder is set before the asynchronous load, so a recycled row does not keep
            // showing the previous item's cover.
            holder.cover.setImageResource(R.drawable.find_img_noload);
            MyApplication.instance().load(holder.cover, find.img);
            holder.title.setText(find.title);
            holder.desc.setText(find.desc);
            // The counts are joined to an empty string to make text. Passing an int to setText
            // would be taken as a string resource id.
            holder.like.setText("" + find.like);
            holder.msg.setText("" + find.msg);

            holder.img_like.setTag(find.id);
            holder.img_msg.setTag(find.id);
            holder.share.setTag(R.id.tag_first, find.title);
            holder.share.setTag(R.id.tag_second, find.id);
            holder.cover.setTag(find.id);

            // Both branches set the background, because a recycled row may still carry the other
            // state.
            if (find.isLike == 1) {
                holder.img_like.setBackgroundResource(R.drawable.find_like_out_down);
            } else {
                holder.img_like.setBackgroundResource(R.drawable.find_like_out);
            }
            return convertView;
        }
    };

    /**
     * Keeps a row's child views so that findViewById runs only when the row is first inflated.
     */
    class Holder {
        ImageView cover;
        TextView title;
        TextView desc;
        TextView like;
        TextView msg;
        View share;
        TextView img_like;
        TextView img_msg;
    }
}
