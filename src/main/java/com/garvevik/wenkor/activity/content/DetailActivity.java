/*
 * Shows one content item's detail page: a full-screen WebView photo wall sits behind an overlaid
 * info panel, with a paged comment list, favourite and share buttons, and a buy button whose label
 * and target depend on the type extra. onCreate first requests comment page 0. Only when that
 * arrives does it request the content info, whose callback fills the title, tags, bar buttons and
 * details and wires the buy button. Scrolling fetches further comment pages while canpage is set,
 * and currentPage and canpage are shared by the first load, the scroll listener and the reload
 * after writing a comment. While infoView is GONE, back goes through the page's JavaScript, which
 * calls InJavaScriptLocalObj, which posts to handler to bring the panel back.
 */
package com.garvevik.wenkor.activity.content;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.garvevik.wenkor.MyApplication;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.MapActivity;
import com.garvevik.wenkor.activity.ShareWindow;
import com.garvevik.wenkor.activity.content.movie.PlaceActivity;
import com.garvevik.wenkor.activity.content.play.ChooseActivity;
import com.garvevik.wenkor.activity.login.LoginActivity;
import com.garvevik.wenkor.activity.my.FeedbackActivity;
import com.garvevik.wenkor.common.CLog;
import com.garvevik.wenkor.common.net.NetHelper;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Comment;
import com.garvevik.wenkor.data.ContentDetailItem;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.data.Response;
import com.garvevik.wenkor.util.ImgUtil;
import com.garvevik.wenkor.util.Util;
import com.garvevik.wenkor.view.BarButtonView;
import com.garvevik.wenkor.view.CommentView;
import com.garvevik.wenkor.view.InfoScrollView;
import com.garvevik.wenkor.view.RoundFrameLayout;

import java.util.List;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends Activity {

    private static final String TAG = DetailActivity.class.getSimpleName();

    private LinearLayout buttons;
    private FlowLayout tags;
    private LinearLayout details;
    private CommentView comments;
    private LinearLayout infoView;

    private String type;
    private String id;

    private InfoScrollView scrollView;
    /**
     * Page number passed to the next loadPage call. It is replaced by the page value each callback
     * returns, and a returned 0 stops further paging because canpage is then left false.
     */
    private int currentPage = 0;
    /**
     * Gate for the scroll listener. It is cleared before each page request so scrolling cannot
     * start a second one, and it is set again only when a callback returns a nonzero page.
     */
    private boolean canpage = false;

    private boolean readyToClick = false;

    private View paddingView;
    private View timgView;

    private TextView btnBuy;

    /**
     * WebView under the info panel that loads the photo wall page and exposes local_obj to that
     * page's scripts.
     */
    private WebView backView;

    /**
     * Handler created on the UI thread. JavascriptInterface methods run on a WebView thread, so
     * the bridge posts here, and handleMessage makes the info panel, buy button and top buttons
     * visible on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            infoView.setVisibility(View.VISIBLE);
            btnBuy.setVisibility(View.VISIBLE);
            findViewById(R.id.back).setVisibility(View.VISIBLE);
            findViewById(R.id.share).setVisibility(View.VISIBLE);
            findViewById(R.id.fav).setVisibility(View.VISIBLE);
        }
    };

    private ShareWindow shareWindow;

    /**
     * Starts the activity with id, type and price extras. onCreate reads price only for the button
     * label when type is 2, and for types other than 1 and 2, where -1 hides the buy button.
     */
    public static void show(Activity activity, String id, String type, int price) {
        Intent intent = new Intent(activity, DetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("type", type);
        intent.putExtra("price", price);
        activity.startActivity(intent);
        Util.activityInAnim(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_movie);

        id = getIntent().getStringExtra("id");
        type = getIntent().getStringExtra("type");

        buttons = (LinearLayout) findViewById(R.id.buttons);
        tags = (FlowLayout) findViewById(R.id.tags);
        details = (LinearLayout) findViewById(R.id.details);
        comments = (CommentView) findViewById(R.id.comments);
        infoView = (LinearLayout) findViewById(R.id.infoview);
        backView = (WebView) findViewById(R.id.backview);

        paddingView = findViewById(R.id.padding);
        timgView = findViewById(R.id.timg);

        btnBuy = (TextView) findViewById(R.id.buy);
        // type must be non-null here or equals throws. Type 1 gets a fixed label, and type 2 shows
        // the price passed to show, formatted by Util.currencyString. Any other type keeps the
        // layout's label but hides the button when price is -1.
        if (type.equals("1")) {
            btnBuy.setText("立即购买");
        } else if (type.equals("2")) {
            btnBuy.setText("¥" + Util.currencyString(getIntent().getIntExtra("price", 0)) + " 购买");
        } else {
            if (getIntent().getIntExtra("price", 0) == -1) {
                btnBuy.setVisibility(View.GONE);
            }

        }
        findViewById(R.id.comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // FeedbackActivity receives the endpoint with id, key and type. onActivityResult
                // reloads the comments when this returns RESULT_OK under
                // FeedbackActivity.REQUEST_CODE.
                FeedbackActivity.create(DetailActivity.this, "写评论", "写些神马...(300字以内)", "comment_content?id=" + id + "&key=" + Global.key + "&type=" + type);
            }
        });


        scrollView = (InfoScrollView) findViewById(R.id.scroll);
        scrollView.setOnScrollChanged(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Clearing canpage first makes every later scroll event a no-op until this page's
                // callback sets it back, so one scroll burst triggers at most one request.
                if (canpage) {
                    canpage = false;
                    Global.cache.loadPage("content_comment?id=" + id, currentPage, new TypeToken<Response<List<Comment>>>() {
                    }.getType(), new Cache.OnPageLoaded<Comment>() {
                        @Override
                        public void process(List<Comment> resps, int page) {
                            for (Comment resp : resps) {
                                comments.loadComment(resp);
                            }
                            // Bottom padding is recomputed only when comments were actually
                            // appended, since only then can infoView have grown.
                            if (resps.size() != 0) {
                                updateBottomSpace();
                            }
                            currentPage = page;
                            if (currentPage != 0)
                                canpage = true;

                        }
                    });
                }
            }
        });


        // The mask view is handed to ShareWindow, which uses it while the share popup is open.
        shareWindow = new ShareWindow(findViewById(R.id.mask));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        findViewById(R.id.movie_webview_back_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareWindow.show("", "http://www.app-site.example/download.html?from=share");
            }
        });

        findViewById(R.id.fav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a key the user is sent to LoginActivity with back=true and a bottom-in
                // animation instead of favouriting. With a key, fav_content is queried, and
                // success shows a toast and swaps the icon to the pressed drawable.
                if (Global.key == null) {
                    Intent next = new Intent(DetailActivity.this, LoginActivity.class);
                    next.putExtra("back", true);
                    startActivity(next);
                    overridePendingTransition(R.anim.in_bottom, R.anim.out_none);
                } else {

                    final Cache.OnRespLoaded<String> respLoaded;
                    String para = "fav_content?id=" + id + "&type=" + type + "&key=" + Global.key;
                    respLoaded = new Cache.OnRespLoaded<String>() {
                        @Override
                        public int process(String d) {
                            Toast.makeText(DetailActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
                            ((ImageView)findViewById(R.id.fav)).setBackgroundResource(R.drawable.content_fav_down);
                            return 0;

                        }
                    };
                    Global.cache.querySimple(para, respLoaded);
                }
            }
        });

        // While infoView is GONE the WebView handles its own touches. Otherwise the event is
        // forwarded to the view two levels up and consumed, so touches on the photo wall drive
        // that ancestor rather than the page.
        backView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (infoView.getVisibility() == View.GONE) {
                    return false;
                } else {
                    ((View) backView.getParent().getParent()).onTouchEvent(event);
                    return true;
                }
            }
        });

        backView.setWebViewClient(new WebViewClient());
        // JavaScript is needed both for the page itself and for the local_obj bridge that
        // onBackPressed calls into.
        backView.getSettings().setJavaScriptEnabled(true);
        backView.addJavascriptInterface(new InJavaScriptLocalObj(),"local_obj");
        // The time parameter carries the current millis, which makes each load's URL unique.
        String url = "http://www.app-site.example/photoWall.html?id="+id+"&type="+type+"&time="+System.currentTimeMillis();
        backView.loadUrl(url);

        // The header image height keeps a 750:555 ratio to the display width. For example, 1080 px
        // wide gives 1080/750*555 = 799.2, which is truncated to 799.
        int imgw = MyApplication.getDisplayWidth();
        int imgh = (int) (((double) imgw / (double) 750) * (double) 555);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) timgView.getLayoutParams();
        lp.height = imgh;
        timgView.setLayoutParams(lp);

        // Content info is requested only inside this callback, so the detail fields and the buy
        // handler are set up only after comment page 0 has been delivered.
        Global.cache.loadPage("content_comment?id=" + id, currentPage, new TypeToken<Response<List<Comment>>>() {
        }.getType(), new Cache.OnPageLoaded<Comment>() {
            @Override
            public void process(List<Comment> resps, int page) {
                // cry_img is the empty-state image, shown only when page 0 has no comments.
                if (resps.size() > 0) {
                    findViewById(R.id.cry_img).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.cry_img).setVisibility(View.VISIBLE);
                }
                for (Comment resp : resps) {
                    comments.loadComment(resp);
                }
                currentPage = page;
                if (currentPage != 0)
                    canpage = true;

                // The nested callback fills the panel, then recomputes the bottom padding now that
                // the panel has its full content.
                Global.cache.loadResp("content_info?id=" + id + "&type=" + type, new TypeToken<Response<ContentDetailItem>>() {
                }.getType(), new Cache.OnRespLoaded<ContentDetailItem>() {
                    @Override
                    public int process(final ContentDetailItem content) {
                        addMovie(content);
                        updateBottomSpace();

                        ImageView img = (ImageView) findViewById(R.id.img);
                        Global.cache.loadBitmaps(img, content.img, new Cache.OnImageLoaded() {
                            @Override
                            public Bitmap process(Bitmap image) {
                                // Each loaded bitmap is returned with its corners rounded by 4 dp
                                // converted to pixels.
                                return ImgUtil.genRoundedCornerBitmap(image, Util.dip2px(DetailActivity.this, 4));
                            }
                        });
                        btnBuy.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Type 0 opens PlaceActivity without needing login. Every other
                                // type requires Global.key first; after that, 1 and 2 open
                                // different ChooseActivity classes with the id, and other types do
                                // nothing.
                                if (type.equals("0")) {
                                    PlaceActivity.show(DetailActivity.this, id, type, content.title);
                                } else if (Global.key == null) {
                                    Intent next = new Intent(DetailActivity.this, LoginActivity.class);
                                    next.putExtra("back", true);
                                    startActivity(next);
                                    overridePendingTransition(R.anim.in_bottom, R.anim.out_none);
                                } else if (type.equals("1")) {
                                    Intent intent = new Intent(DetailActivity.this, ChooseActivity.class);
                                    intent.putExtra("id", id);
                                    startActivity(intent);
                                    Util.activityInAnim(DetailActivity.this);
                                } else if(type.equals("2")){
                                    Intent intent = new Intent(DetailActivity.this, com.garvevik.wenkor.activity.content.handicraft.ChooseActivity.class);
                                    intent.putExtra("id", id);
                                    startActivity(intent);
                                    Util.activityInAnim(DetailActivity.this);
                                }
                            }
                        });
                        return 30;
                    }
                });


            }
        });
        

        // Runs in parallel with the content loads. If status is 0 and data.isLike parses to 1, the
        // fav icon starts in its pressed state. Failures are only logged, and a JSONException is
        // silently ignored.
        String favCheckUrl = "ifFav?id="+id+"&key="+Global.key;
        MyApplication.instance().load(false,TAG, favCheckUrl, null, new NetHelper.Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                try {
                    int status = data.getInt("status");
                    if(status == 0){
                        JSONObject jsonObject = data.getJSONObject("data");
                        int isLike = Integer.parseInt(jsonObject.getString("isLike"));
                        if(isLike == 1){
                            ((ImageView)findViewById(R.id.fav)).setBackgroundResource(R.drawable.content_fav_down);
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void error(int code, String error) {
                CLog.i(TAG, "ifFav " + error);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful comment write, page 0 is reloaded from scratch. Existing comment
        // views are removed first, paging state is reset from the returned page, and the
        // empty-state image is toggled again.
        switch (requestCode){
            case FeedbackActivity.REQUEST_CODE:
                if(resultCode==RESULT_OK){
                    Global.cache.loadPage("content_comment?id=" + id, 0, new TypeToken<Response<List<Comment>>>() {
                    }.getType(), new Cache.OnPageLoaded<Comment>() {
                        @Override
                        public void process(List<Comment> resps, int page) {
                            comments.removeAllViews();
                            currentPage = page;
                            canpage = currentPage != 0;
                            if (resps.size() > 0) {
                                findViewById(R.id.cry_img).setVisibility(View.GONE);
                            } else {
                                findViewById(R.id.cry_img).setVisibility(View.VISIBLE);
                            }
                            for (Comment resp : resps) {
                                comments.loadComment(resp);
                            }
                        }
                    });
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Heights are valid only after layout, so this waits for the next global layout and removes
     * itself so it runs once. It then grows paddingView by however much backView is taller than
     * infoView; for example, back 1800 and info 1500 add 300 px. It only ever adds to the current
     * padding height, never shrinks it.
     */
    private void updateBottomSpace() {
        infoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                infoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                int infoHeight = infoView.getHeight();
                int backHeight = backView.getHeight();
                int offset = backHeight - infoHeight;
                if (offset > 0) {
                    LinearLayout.LayoutParams paddingParams = (LinearLayout.LayoutParams) paddingView.getLayoutParams();
                    paddingParams.height += offset;
                    paddingView.setLayoutParams(paddingParams);
                }
            }
        });
    }


    /**
     * Returns null and adds nothing when txt is null or empty, which is why callers null-check
     * before hideClick or setting listeners. A 0.5 dp gray divider with 10 dp side margins is
     * inserted before every button except the first.
     */
    private BarButtonView addButton(String txt, int ico) {
        if (txt == null || txt.isEmpty()) {
            return null;
        }
        if (buttons.getChildCount() > 0) {
            View line = new View(this);
            line.setBackgroundResource(R.color.gray_split);
            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.dip2px(this, 0.5f));
            plp.leftMargin = Util.dip2px(this, 10);
            plp.rightMargin = Util.dip2px(this, 10);
            buttons.addView(line, plp);
        }

        BarButtonView btn = new BarButtonView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btn.setLeft(txt, getResources().getDrawable(ico));
        buttons.addView(btn, lp);

        return btn;
    }

    /**
     * Needs both lines non-empty, then joins them with a newline. From txt.length() to the end,
     * which includes the newline, the text is gray and 0.8 size. For example, txt "Hall" and
     * subtxt "Main St" give "Hall\nMain St" with both spans over indices 4 to 12.
     */
    private BarButtonView addButton(String txt, String subtxt, int ico) {
        if (txt == null || txt.isEmpty() || subtxt == null || subtxt.isEmpty()) {
            return null;
        }
        if (buttons.getChildCount() > 0) {
            View line = new View(this);
            line.setBackgroundResource(R.color.gray_split);
            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.dip2px(this, 0.5f));
            plp.leftMargin = Util.dip2px(this, 10);
            plp.rightMargin = Util.dip2px(this, 10);
            buttons.addView(line, plp);
        }

        BarButtonView btn = new BarButtonView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        StringBuilder sb = new StringBuilder();
        sb.append(txt).append("\n").append(subtxt);
        SpannableStringBuilder builder = new SpannableStringBuilder(sb.toString());
        ForegroundColorSpan graySpan = new ForegroundColorSpan(getResources().getColor(R.color.gray));
        builder.setSpan(graySpan, txt.length(), sb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.8f), txt.length(), sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btn.setLeftStyle(builder, getResources().getDrawable(ico));
        buttons.addView(btn, lp);

        return btn;
    }

    /**
     * The text is parsed as HTML, so markup in content.detail becomes styled spans. It is shown at
     * 13 sp with 10 dp extra line spacing and a 10 dp top margin.
     */
    private void addDetail(String txt) {
        TextView tv = new TextView(this);
        tv.setText(Html.fromHtml(txt));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setLineSpacing(Util.dip2px(this, 10), 1);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Util.dip2px(this, 10);
        details.addView(tv, lp);
    }

    /**
     * Each tag is its own RoundFrameLayout in the flow layout with 10 dp right and bottom gaps. It
     * holds a centered 13 sp label 21 dp tall with 5 dp side margins.
     */
    private void addTag(String txt) {
        RoundFrameLayout frame = new RoundFrameLayout(this);
        FlowLayout.LayoutParams flp = new FlowLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        flp.bottomMargin = Util.dip2px(this, 10);
        flp.rightMargin = Util.dip2px(this, 10);
        tags.addView(frame, flp);

        TextView tv = new TextView(this);
        tv.setText(txt);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Util.dip2px(this, 21));
        fllp.leftMargin = Util.dip2px(this, 5);
        fllp.rightMargin = Util.dip2px(this, 5);
        fllp.gravity = Gravity.CENTER;
        tv.setGravity(Gravity.CENTER);
        frame.addView(tv, fllp);
    }

    /**
     * Fills the info panel from the loaded item. Tags, bar buttons and details are appended to
     * their containers rather than replacing earlier children.
     */
    private void addMovie(final ContentDetailItem content) {
        ((TextView) findViewById(R.id.title)).setText(content.title);
        ((TextView) findViewById(R.id.info)).setText(content.info);

        for (String s : content.tags) {
            addTag(s);
        }

        BarButtonView timeButton = addButton(content.time, R.drawable.content_time);
        if (timeButton != null)
            timeButton.hideClick();

        // The ¥ prefix keeps this label non-empty, so priceButton is never null here.
        BarButtonView priceButton = addButton("¥" + content.price, R.drawable.content_price);
        if (priceButton != null)
            priceButton.hideClick();

        // This overrides the visibility chosen in onCreate, so saleFlag "1" shows the button even
        // when price was -1. saleFlag must be non-null.
        if (content.saleFlag.equals("1")) {
            btnBuy.setVisibility(View.VISIBLE);
        } else {
            btnBuy.setVisibility(View.GONE);
        }

        // Type 0 gets neither the address row nor the phone row, and tapping the address opens the
        // map only for type 1.
        if (!"0".equals(type)) {
            BarButtonView addr = addButton(content.addressName, content.addr, R.drawable.content_addr);
            if (addr != null) {
                addr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if ("1".equals(type)) {
                            MapActivity.show(DetailActivity.this, content.lat, content.lon);
                        }
                    }
                });
            }
        }

        if (!"0".equals(type)) {
            BarButtonView tel = addButton(content.tel, R.drawable.content_tel);
            if (tel != null) {
                tel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // ACTION_DIAL opens the dialer with the number filled in and does not
                        // place the call.
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri
                                .parse("tel:" + content.tel)));
                    }
                });
            }
        }

        addDetail(content.detail);

    }

    /**
     * While infoView is GONE, back is handed to the page: the result of handleBackKey() goes to
     * local_obj.onHandleBack and the activity stays open. Otherwise it finishes with the exit
     * animation.
     */
    @Override
    public void onBackPressed() {
        if(infoView.getVisibility()==View.GONE){
            backView.loadUrl("javascript:window.local_obj.onHandleBack(handleBackKey())");
        }else {
            super.onBackPressed();
            finish();
            Util.activityOutAnim(this);
        }
    }

    /**
     * Exposed to the page as local_obj, and only its JavascriptInterface methods are callable from
     * script. A code of "0" posts an empty message so handler restores the panel and buttons on
     * the UI thread; other codes only print.
     */
    public class InJavaScriptLocalObj {
        @JavascriptInterface
        public void onHandleBack(String code){
            System.out.println(code);
            if(code.equals("0")){//背景图关闭后重新显示信息视图
                Message message = new Message();
                handler.sendMessage(message);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println(1);
    }
}
