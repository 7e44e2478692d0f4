/*
 * Confirmation and payment screen for a play ticket. It is opened through one of two show
 * overloads and loads either an existing order or a fresh prepay quote from the server. onCreate
 * wires the delivery-mode buttons and the address picker, then queries the server; the reply's id
 * is kept as prepayid and its fields are shown by setValue. onUseTicket re-prices the prepay with
 * the chosen coupons, and onPay checks the delivery fields for the current sendmode before sending
 * one of three pay requests chosen by paymod. billable, order, paymod, paywk, useticket and ticket
 * come from BaseTicketActivity and are shared with it.
 */
package com.garvevik.wenkor.activity.content.play;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.content.BaseTicketActivity;
import com.garvevik.wenkor.activity.my.addr.ListActivity;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.data.PrePayMovie;
import com.garvevik.wenkor.data.PrePayPlay;
import com.garvevik.wenkor.data.Response;
import com.garvevik.wenkor.util.ThirdParty;
import com.garvevik.wenkor.util.Util;
import com.garvevik.wenkor.view.ScrollButtonsView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TicketActivity extends BaseTicketActivity {
    /**
     * The click handler uses sbvsend.getIndex(v) directly as sendmode, so these values must follow
     * the order the buttons are added in onCreate; they also index buttons and, times two,
     * drawables.
     */
    private static final int SENDMODE_EXPRESS = 0;    // 快递
    private static final int SENDMODE_TAKE = 1;        // 到店自取
    private static final int SENDMODE_ETICKET = 2;    // 电子票

    /**
     * Opens an existing order: order is true, and billable decides whether it can still be paid.
     * No time, price or count is passed, which the order_info request does not need.
     */
    public static void show(Activity activity, String id, boolean billable, String orderId) {
        Intent intent = new Intent(activity, TicketActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("order", true);
        intent.putExtra("billable", billable);
        intent.putExtra("orderId", orderId);
        activity.startActivity(intent);
        Util.activityInAnim(activity);
    }

    /**
     * Opens a new purchase quote; billable is not passed, so onCreate reads it as true and the
     * screen can be paid.
     */
    public static void show(Activity activity, String id, String time, String price, int count) {
        Intent intent = new Intent(activity, TicketActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("time", time);
        intent.putExtra("price", price);
        intent.putExtra("count", count);
        intent.putExtra("order", false);
        activity.startActivity(intent);
        Util.activityInAnim(activity);
    }

    private ScrollButtonsView sbvsend;
    private EditText teltext;
    private View telline;
    private EditText nametext;
    private View nameline;
    private View addrview;
    private View shipview;
    private View shipline;
    /**
     * -1 means no mode is chosen yet; it stays so until the first layout pass selects express, and
     * onPay rejects it through its default branch.
     */
    private int sendmode = -1;
    private String id;
    /**
     * Server id of the prepay record, set when the first query returns; the coupon update and all
     * three pay requests send it as id.
     */
    private String prepayid;
    /**
     * Stays null until an address is picked in ListActivity; express delivery cannot be paid
     * without it.
     */
    private String addrid = null;
    private String orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_play);
        baseinit();

        sbvsend = (ScrollButtonsView) findViewById(R.id.sbvsend);
        teltext = (EditText) findViewById(R.id.tel);
        telline = findViewById(R.id.telline);
        nametext = (EditText) findViewById(R.id.name);
        nameline = findViewById(R.id.nameline);

        addrview = findViewById(R.id.addr);
        shipview = findViewById(R.id.shippriceview);
        shipline = findViewById(R.id.shippriceline);

        // Request code 1 ties this picker to the case 1 branch of onActivityResult, which fills
        // addrid.
        addrview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TicketActivity.this, ListActivity.class);
                intent.putExtra("select", 1);
                startActivityForResult(intent, 1);
                Util.activityInAnim(TicketActivity.this);
            }
        });

        // Two icons per mode: index mode*2 is the normal icon and mode*2+1 the red selected one,
        // so eticket (2) uses slots 4 and 5. All are bounded to a 32dp square because
        // setCompoundDrawables draws with the bounds already set on each drawable.
        final Drawable[] drawables = new Drawable[6];
        {
            Rect rect = new Rect();
            rect.right = Util.dip2px(getApplicationContext(), 32);
            rect.bottom = rect.right;
            drawables[SENDMODE_EXPRESS * 2] = getResources().getDrawable(R.drawable.ticket_express);
            drawables[SENDMODE_EXPRESS * 2].setBounds(rect);
            drawables[SENDMODE_EXPRESS * 2 + 1] = getResources().getDrawable(R.drawable.ticket_express_red);
            drawables[SENDMODE_EXPRESS * 2 + 1].setBounds(rect);
            drawables[SENDMODE_TAKE * 2] = getResources().getDrawable(R.drawable.ticket_take);
            drawables[SENDMODE_TAKE * 2].setBounds(rect);
            drawables[SENDMODE_TAKE * 2 + 1] = getResources().getDrawable(R.drawable.ticket_take_red);
            drawables[SENDMODE_TAKE * 2 + 1].setBounds(rect);
            drawables[SENDMODE_ETICKET * 2] = getResources().getDrawable(R.drawable.ticket_eticket);
            drawables[SENDMODE_ETICKET * 2].setBounds(rect);
            drawables[SENDMODE_ETICKET * 2 + 1] = getResources().getDrawable(R.drawable.ticket_eticket_red);
            drawables[SENDMODE_ETICKET * 2 + 1].setBounds(rect);
        }

        final Button buttons[] = new Button[3];
        buttons[SENDMODE_EXPRESS] = sbvsend.addButton("快递", "1", 100, 21);
        buttons[SENDMODE_EXPRESS].setCompoundDrawables(null, drawables[SENDMODE_EXPRESS * 2], null, null);
        buttons[SENDMODE_TAKE] = sbvsend.addButton("自取", "2", 163, 21);
        buttons[SENDMODE_TAKE].setCompoundDrawables(null, drawables[SENDMODE_TAKE * 2], null, null);
        buttons[SENDMODE_ETICKET] = sbvsend.addButton("电子票", "3", 163, 21);
        buttons[SENDMODE_ETICKET].setCompoundDrawables(null, drawables[SENDMODE_ETICKET * 2], null, null);
        sbvsend.enableLine(true);
        // Selecting index 0 waits for the first global layout, and the listener removes itself
        // first so it runs only once. It highlights express and hides the name and tel fields, but
        // leaves the address and shipping views as the layout defines them.
        sbvsend.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                sbvsend.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                sbvsend.select(0);
                sendmode = SENDMODE_EXPRESS;
                buttons[SENDMODE_EXPRESS].setCompoundDrawables(null, drawables[SENDMODE_EXPRESS * 2 + 1], null, null);
                nametext.setVisibility(View.GONE);
                nameline.setVisibility(View.GONE);
                teltext.setVisibility(View.GONE);
                telline.setVisibility(View.GONE);
            }
        });

        // On each tap the old mode's icon is reset, the tapped index becomes sendmode, every
        // mode-specific view is hidden, and the switch shows only what onPay will check: address
        // and shipping for express, name and tel for take, tel alone for eticket.
        sbvsend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipped while nothing is selected, since buttons[-1] would throw.
                if (sendmode != -1)
                    buttons[sendmode].setCompoundDrawables(null, drawables[sendmode * 2], null, null);
                sendmode = sbvsend.getIndex(v);
                sbvsend.select(sendmode);
                buttons[sendmode].setCompoundDrawables(null, drawables[sendmode * 2 + 1], null, null);
                nametext.setVisibility(View.GONE);
                nameline.setVisibility(View.GONE);
                teltext.setVisibility(View.GONE);
                telline.setVisibility(View.GONE);
                addrview.setVisibility(View.GONE);
                shipline.setVisibility(View.GONE);
                shipview.setVisibility(View.GONE);

                switch (sendmode) {
                    case SENDMODE_EXPRESS:
                        addrview.setVisibility(View.VISIBLE);
                        shipline.setVisibility(View.VISIBLE);
                        shipview.setVisibility(View.VISIBLE);
                        break;
                    case SENDMODE_TAKE:
                        nametext.setVisibility(View.VISIBLE);
                        nameline.setVisibility(View.VISIBLE);
                        teltext.setVisibility(View.VISIBLE);
                        telline.setVisibility(View.VISIBLE);
                        break;
                    case SENDMODE_ETICKET:
                        teltext.setVisibility(View.VISIBLE);
                        telline.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        id = getIntent().getStringExtra("id");
        String time = getIntent().getStringExtra("time");
        String price = getIntent().getStringExtra("price");
        int count = getIntent().getIntExtra("count", 1);
        // A missing extra counts as billable. When false, the pay area is swapped for the order
        // view and the pay button becomes a back-to-orders button.
        billable = getIntent().getBooleanExtra("billable", true);

        if(!billable){
            findViewById(R.id.pay_layout).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.pay_now)).setText("返回我的订单");
            findViewById(R.id.order_pay_layout).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.pay_layout).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.pay_now)).setText("立即支付");
            findViewById(R.id.order_pay_layout).setVisibility(View.GONE);
        }

        orderId = getIntent().getStringExtra("orderId");
        String url;
        // Existing orders are fetched by id with type=1; a new quote sends time, price and count,
        // e.g. id 7 with count 2 gives prepay_play?key=...&id=7&time=...&price=...&count=2.
        if (order) {
            url = "order_info?key=" + Global.key + "&id=" + id + "&type=1";
        } else {
            url = "prepay_play?key=" + Global.key + "&id=" + id + "&time=" + time + "&price=" + price + "&count=" + count;
        }
        // The dialog cannot be cancelled and is dismissed on both error and success, so the screen
        // stays blocked until the quote or order arrives.
        final ProgressDialog pd = ProgressDialog.show(this, "加载中...", "请稍候...", true, false);
        Global.cache.queryResp(url, new TypeToken<Response<PrePayPlay>>() {
        }.getType(), new Cache.OnRespLoaded<PrePayPlay>() {
            @Override
            public void error() {
                pd.dismiss();
            }

            @Override
            public int process(PrePayPlay prepayplay) {
                pd.dismiss();
                // Kept for the coupon update and the pay requests, which all send it as id.
                TicketActivity.this.prepayid = prepayplay.id;
                setValue(prepayplay);
                return 0;
            }
        });

        // Runs right after the query is sent, without waiting for its reply.
        onPayZFB(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // Storing addrid is what lets onPay accept express delivery; the picked name,
                    // tel and address replace the add-address prompt.
                    addrid = data.getStringExtra("id");
                    String name = data.getStringExtra("name");
                    String addr = data.getStringExtra("addr");
                    String tel = data.getStringExtra("tel");
                    ((TextView) findViewById(R.id.addrname)).setText(name + "  " + tel);
                    ((TextView) findViewById(R.id.addraddr)).setText(addr);
                    findViewById(R.id.addrvalue).setVisibility(View.VISIBLE);
                    findViewById(R.id.addradd).setVisibility(View.GONE);
                }
                break;
        }
    }

    // 修改优惠券使用
    public void onUseTicket(View view) {
        // When billable, the coupon keys are joined with commas, e.g. ["0_3","1_8"] gives 0_3,1_8,
        // and sent with prepayid so the server returns a new pay price. When not billable this
        // button just closes the screen.
        if (billable) {
            ticketView.setVisibility(View.GONE);
            // 把优惠券id加入url
            StringBuilder ticketstr = new StringBuilder();
            for (String key : useticket) {
                if (ticketstr.length() != 0) ticketstr.append(",");
                ticketstr.append(key);
            }

            Global.cache.queryResp("update_prepay_play?key=" + Global.key + "&id=" + prepayid + "&ticket=" + ticketstr.toString(), new TypeToken<Response<PrePayMovie>>() {
            }.getType(), new Cache.OnRespLoaded<PrePayMovie>() {
                @Override
                public int process(PrePayMovie prepaymovie) {
                    // 文侠币支持修改提示
                    if (prepaymovie.usepoint == 1) {
                        findViewById(R.id.wenkor_point_unavaliable).setVisibility(View.GONE);
                        paywk.setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.wenkor_point_unavaliable).setVisibility(View.VISIBLE);
                        paywk.setVisibility(View.GONE);
                        // Resetting 0 to -1 keeps onPay from sending paywk_play after that option
                        // was hidden; onPay then asks the user to choose a payment method again.
                        if (paymod == PAY_WK) paymod = PAY_UNKNWON;
                    }
                    ((TextView) findViewById(R.id.payprice)).setText("¥" + prepaymovie.payprice);
                    return 0;
                }
            });
        } else finish();
    }

    // 初始化数据
    private void setValue(PrePayPlay prepayplay) {
        ((TextView) findViewById(R.id.moviename)).setText(prepayplay.title);
        ((TextView) findViewById(R.id.placename)).setText(prepayplay.place);
        ((TextView) findViewById(R.id.info)).setText(prepayplay.info);
        ((TextView) findViewById(R.id.price)).setText("¥" + prepayplay.price);
        ((TextView) findViewById(R.id.shipprice)).setText("¥" + prepayplay.shipprice);
        ((TextView) findViewById(R.id.payprice)).setText("¥" + prepayplay.payprice);
        // An existing order disables the coupon row and shows the saved amount; a quote shows how
        // many coupons are offered, 0 when the list is null.
        if (order) {
            ((LinearLayout) findViewById(R.id.play_ticket_sel)).setEnabled(false);
            ((ImageView) findViewById(R.id.play_ticket_arraw_right)).setBackgroundColor(getResources().getColor(R.color.transparent));
            ((TextView) findViewById(R.id.ticket_count)).setText("-" + prepayplay.saveMoney);
        } else {
            if (prepayplay.ticket == null) ((TextView) findViewById(R.id.ticket_count)).setText("0张可用");
            else ((TextView) findViewById(R.id.ticket_count)).setText(prepayplay.ticket.size() + "张可用");
        }
        // 文侠币支持提示
        if (prepayplay.usepoint == 1) {
            // Only usepoint 1 changes the view here; other values keep the visibility the layout
            // gives.
            findViewById(R.id.wenkor_point_unavaliable).setVisibility(View.GONE);
            paywk.setVisibility(View.VISIBLE);
        }
        ((EditText) findViewById(R.id.tel)).setText(prepayplay.tel);
        // The offered coupons go to the base class, and the quote's count becomes maxCanUseTicket.
        ticket = prepayplay.ticket;
        setTimeout(prepayplay.timeout);
        setImage(prepayplay.img);
        maxCanUseTicket = prepayplay.count;

        // 不可支付时显示订单id、支付方式、支付时间
        if (!billable) {

            // 隐藏剩余时间和修改使用内容
            findViewById(R.id.order_pay_timeout).setVisibility(View.GONE);
            // A closed order shows its id, payment type and time instead of the countdown and the
            // controls for changing coupons.
            findViewById(R.id.order_trans_layout).setVisibility(View.GONE);

            TextView order_id = (TextView) findViewById(R.id.order_id);
            order_id.setText(orderId + "");

            TextView order_pay_type = (TextView) findViewById(R.id.order_pay_type);
            order_pay_type.setText(prepayplay.paytype + "");

            TextView order_pay_time = (TextView) findViewById(R.id.order_pay_time);
            order_pay_time.setText(prepayplay.paytime + "");
        }

    }

    /**
     * Not billable: the button only closes the screen. Otherwise the delivery fields for the
     * current sendmode are checked and turned into a query suffix; any failed check shows a toast
     * and returns before a request is sent.
     */
    public void onPay(View view) {
        if (!billable) {
            finish();
        } else {
            String param;
            String tel = teltext.getText().toString().trim();
            String name = nametext.getText().toString().trim();
            // 快递地址，自取，电子票
            switch (sendmode) {
                case SENDMODE_EXPRESS:
                    if (addrid == null) {
                        Toast.makeText(this, "请选择发送地址", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Express sends only the picked address id, e.g. &sendmode=0&addr=12.
                    param = "&sendmode=0&addr=" + addrid;
                    break;
                case SENDMODE_TAKE:
                    // Both fields are trimmed first, so input of only spaces counts as empty.
                    if (tel.isEmpty() || name.isEmpty()) {
                        Toast.makeText(this, "请填写姓名和电话", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        // Both are URL-encoded as UTF-8, e.g. tel 123 gives
                        // &sendmode=1&tel=123&name= followed by the percent-encoded name.
                        param = "&sendmode=1&tel=" + URLEncoder.encode(tel, "utf-8") + "&name=" + URLEncoder.encode(name, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        // Every Java platform must support UTF-8, so this branch is not expected
                        // to run; it rethrows unchecked.
                        throw new RuntimeException(e);
                    }
                    break;
                case SENDMODE_ETICKET:
                    if (tel.isEmpty()) {
                        Toast.makeText(this, "请填写电话", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        param = "&sendmode=2&tel=" + URLEncoder.encode(tel, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                    break;
                // Reached while sendmode is still -1, before the first layout has selected a mode.
                default:
                    Toast.makeText(this, "数据加载错误", Toast.LENGTH_SHORT).show();
                    return;
            }

            // 支付方式
            if (paymod == PAY_UNKNWON) Toast.makeText(this, "请选择支付方式", Toast.LENGTH_SHORT).show();
            else if (paymod == PAY_WK) {
                // paymod 0 pays in one request and calls payok when the reply arrives; 1 and 2 get
                // a string from the server and pass it to ThirdParty. Any other paymod value sends
                // nothing.
                Global.cache.querySimple("paywk_play?key=" + Global.key + "&id=" + prepayid + param, new Cache.OnRespLoaded<String>() {
                    @Override
                    public int process(String obj) {
                        payok();
                        return 0;
                    }
                });
            } else if (paymod == PAY_WX) {
                Global.cache.querySimple("paywx_play?key=" + Global.key + "&id=" + prepayid + param, new Cache.OnRespLoaded<String>() {
                    @Override
                    public int process(String wxpayid) {
                        ThirdParty.wxpay(wxpayid);
                        return 0;
                    }
                });
            } else if (paymod == PAY_ZFB) {
                Global.cache.querySimple("payzfb_play?key=" + Global.key + "&id=" + prepayid + param, new Cache.OnRespLoaded<String>() {
                    @Override
                    public int process(String zfborderinfo) {
                        ThirdParty.zfbpay(TicketActivity.this, zfborderinfo);
                        return 0;
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The exit animation is applied after the activity finishes.
        super.onBackPressed();
        finish();
        Util.activityOutAnim(this);
    }
}
