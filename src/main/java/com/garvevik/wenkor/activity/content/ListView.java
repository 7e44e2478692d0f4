/*
 * A vertical list of content cards that loads pages from the shared cache and appends one card per
 * item, fetching the next page when the enclosing ScrollView is scrolled to its bottom. setContent
 * or refresh builds the query URL from the base URL and the selected item or subitem, clears the
 * old cards and starts at page 0. The canpage and currentPage fields are shared between the scroll
 * listener and the page callback so that only one page request is in flight at a time. Location
 * tracking runs only while the view is attached, and the location feeds the optional pt parameter.
 */
package com.garvevik.wenkor.activity.content;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.WebViewActivity;
import com.garvevik.wenkor.common.CLog;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.ContentListItem;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.data.Response;
import com.garvevik.wenkor.util.ImgUtil;
import com.garvevik.wenkor.util.Location;
import com.garvevik.wenkor.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class ListView extends LinearLayout {
    private static final String TAG = ListView.class.getSimpleName();

    /**
     * Path prefix of every request; the query string built by getUrl is appended directly after
     * it.
     */
    private String baseurl = "content";
    private String item;
    private String subitem;

    private ScrollView scroll;
    /**
     * Turned off when a request starts and on again only when the callback reports a non-zero
     * page, so scroll events during a load cannot start a second request.
     */
    private boolean canpage;
    /**
     * Page number passed to the cache; refresh resets it to 0 and each callback replaces it with
     * the page the cache returns.
     */
    private int currentPage;
    /**
     * The search and filter chosen in the FilterWindow; null until the user changes one.
     */
    private Condition condition;

    /**
     * Chooses how data.price is scaled in addContent: multiplied by 100 for the currency string
     * and the detail screen when false, divided by 100.0 for the plain price text when true.
     */
    public boolean isContentList=false;

    public ListView(Context context) {
        super(context);
    }

    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBaseUrl(String baseurl) {
        this.baseurl = baseurl;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setOrientation(LinearLayout.VERTICAL);
        // Paired with Location.stop in onDetachedFromWindow, so the location is only tracked while
        // the list is on screen.
        Location.start();

        // The scroll container is looked up by id in the hosting activity, so paging works only
        // when the context is an Activity whose layout has R.id.scroll.
        if (getContext() instanceof Activity) {
            CLog.i(TAG, "the ListView is attached by a activity");
            Activity activity = (Activity) getContext();
            scroll = (ScrollView) activity.findViewById(R.id.scroll);
            scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    if (canpage) {
                        View c = scroll.getChildAt(scroll.getChildCount() - 1);
                        // Loads the next page when the last child's bottom is within 10 px of the
                        // visible bottom. For example, bottom 2000, height 800 and scrollY 1195
                        // give 2000 - 1995 = 5, which triggers a load.
                        if (c.getBottom() - (scroll.getHeight() + scroll.getScrollY()) <= 10) {
                            loadPage(getUrl());
                        }
                    }
                }
            });

            View mask = activity.findViewById(R.id.mask);
            // Only the content tab has the mask and the filter button; the favourites list has
            // neither.
            if (mask != null) {
                final FilterWindow filter = new FilterWindow(mask);
                filter.setOnConditionChanged(new OnConditionChanged() {
                    @Override
                    public void onChanged(Condition c) {
                        condition = c;
                        refresh(null);
                    }
                });
                activity.findViewById(R.id.filter).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int[] loc = new int[2];
                        v.getLocationOnScreen(loc);
                        filter.show(loc[1] + v.getHeight());
                    }
                });
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Location.stop();
    }

    private void loadPage(String url) {
        loadPage(url, null);
    }

    private void loadPage(String url, final SwipeRefreshLayout.OnRefreshListener refreshListener) {
        // Set before the request so the scroll listener cannot fire another loadPage for the same
        // page.
        canpage = false;

        Global.cache.loadPage(url, currentPage, new TypeToken<Response<List<ContentListItem>>>() {}.getType(), new Cache.OnPageLoaded<ContentListItem>() {
            @Override
            public void process(List<ContentListItem> items, int page) {
                // The refresh listener is called inside the cache callback, before the new cards
                // are added.
                if (refreshListener != null)
                    refreshListener.onRefresh();

                for (final ContentListItem content : items) {
                    addContent(content);
                }
                currentPage = page;

                // A page value of 0 from the callback leaves paging off, so no more
                // scroll-triggered loads happen until the next refresh.
                if (currentPage != 0)
                    canpage = true;
            }
        });
    }

    private String getUrl() {
        return getUrl(condition);
    }

    /**
     * Builds the query string. With baseurl "content", item "x:12" and no subitem, the result is
     * "content?id=12&type=0&". A subitem wins over the item and gives type=1. With no item at all,
     * the key is sent instead. Every branch ends the string with '&', so the condition parameters
     * below are appended without checking for a separator.
     */
    private String getUrl(Condition c) {

        StringBuilder sb = new StringBuilder(128);
        sb.append(baseurl);
        if (item == null) {
            sb.append("?key="+Global.key + "&");
        }
        else {
            if (subitem == null || subitem.isEmpty()) {
                try {
                    // Only the text after the first ':' is sent as the id. An item with no ':'
                    // makes index 1 out of bounds.
                    sb.append("?id=").append(URLEncoder.encode(item.split(":", 2)[1],"utf-8"));
                } catch (UnsupportedEncodingException e) {

                    e.printStackTrace();
                }
                sb.append("&type=0");
            }
            else {
                try {
                    sb.append("?id=").append(URLEncoder.encode(subitem.split(":", 2)[1],"utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                sb.append("&type=1");
            }
            sb.append("&");
        }
        if (c != null) {
            if (!c.q.isEmpty()) {
                try {
                    sb.append("q=");
                    sb.append(URLEncoder.encode(c.q, "utf-8"));
                    sb.append("&");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            if (c.t != 0)
                sb.append("t=").append(c.t).append("&");
            // Sort value s=2 also sends the current Location.location as pt.
            if (c.s != 0) {
                sb.append("s=").append(c.s).append("&");
                if (c.s == 2)
                    sb.append("pt=").append(Location.location).append("&");
            }
        }
        return sb.toString();
    }

    /**
     * The URL is built before the old cards are removed, and the list bitmaps are recycled before
     * the first page is requested from page 0.
     */
    public void refresh(SwipeRefreshLayout.OnRefreshListener refreshListener) {
        currentPage = 0;
        String url = getUrl();

        removeAllViews();
        Cache.recycleListBit();
        loadPage(url, refreshListener);
    }

    /**
     * Replaces the current selection and reloads from the first page without a refresh listener.
     */
    public void setContent(String item,String subitem) {
        this.item = item;
        this.subitem=subitem;
        refresh(null);
    }

    /**
     * Inflates one card, binds the click, image, texts, tag badges and price, then appends it
     * full-width to this layout.
     */
    public void addContent(final ContentListItem data) {
        final View v = LayoutInflater.from(getContext()).inflate(R.layout.view_content, null);
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Items with a non-empty isv_url open in the web view. All others open the detail
                // screen with id, type and price.
                if (data.isv_url != null && !data.isv_url.isEmpty()) {
                    WebViewActivity.show((Activity)getContext(), data.isv_url);
                }
                else {
                    DetailActivity.show((Activity) getContext(), data.id, data.type, isContentList ? data.price : data.price * 100);
                }
            }
        });
        final ImageView img = (ImageView) v.findViewById(R.id.img);
        Global.cache.loadBitmaps(img, data.img, new Cache.OnImageLoaded() {
            @Override
            public Bitmap process(Bitmap bmp) {
                // The loaded bitmap is replaced by a copy with corners rounded by 4dp before it is
                // shown.
                return ImgUtil.genRoundedCornerBitmap(bmp, Util.dip2px(getContext(), 4));
            }
        });
        final TextView title = (TextView) v.findViewById(R.id.title);

        TextView descText = (TextView) v.findViewById(R.id.desc);
        descText.setText(data.desc);

        TextView infoText  = (TextView) v.findViewById(R.id.infoview);
        infoText.setText(data.showInfo);

        TextView label  = (TextView) v.findViewById(R.id.addr);
        label.setVisibility(View.GONE);
        label  =  (TextView) v.findViewById(R.id.price);
        // For example, price 25 when isContentList is false is passed as 2500.
        label.setText(Util.currencyString(isContentList ? data.price : data.price * 100));

        if (data.tag != null) {
            // Tags are comma-separated. Only "new" and "imax" reveal a badge, and other values are
            // ignored.
            for (String t: data.tag.split(",")) {
                switch (t) {
                    case "new":
                        ImageView badge = (ImageView) v.findViewById(R.id.tag_new);
                        badge.setVisibility(View.VISIBLE);
                        break;
                    case "imax":
                        badge = (ImageView) v.findViewById(R.id.tag_imax);
                        badge.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }

        // For example, price 2550 in a content list becomes "25.5"; otherwise the raw value is
        // shown as a double, such as "25.0".
        String price=""+data.price/(isContentList ? 100.0 : 1.0);
        label.setText(price);
        // A price2 of -1 shows the priceup marker.
        if (data.price2 == -1) {
            label = (TextView) v.findViewById(R.id.priceup);
            label.setVisibility(View.VISIBLE);
        }

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the width adjustment runs once
                // per card.
                v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int spaceWidth = v.findViewById(R.id.space).getWidth();
                int titleWidth = title.getWidth();
                // Widths are only known after layout. The title may grow into the neighbouring
                // space view minus 5dp, and the name is set only after the maximum width is
                // applied.
                title.setMaxWidth(titleWidth + spaceWidth - Util.dip2px(getContext(), 5));
                title.setText(data.name);
            }
        });
        addView(v, param);
    }
}
