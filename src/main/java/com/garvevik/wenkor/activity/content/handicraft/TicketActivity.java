/*
 * Order screen for a handicraft purchase, opened either for a new purchase (type id and count) or
 * for an existing order (order id and a billable flag). onCreate loads a prepay record, and its id
 * is kept for the later ticket update and payment requests. The user picks a delivery address
 * through an address list started for a result, can apply tickets, and pays through the chosen
 * method. Non-billable orders only show order details, and the pay button then just closes the
 * screen.
 */
package com.garvevik.wenkor.activity.content.handicraft;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.content.BaseTicketActivity;
import com.garvevik.wenkor.activity.my.addr.ListActivity;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.data.PrePayHandicraft;
import com.garvevik.wenkor.data.PrePayMovie;
import com.garvevik.wenkor.data.Response;
import com.garvevik.wenkor.util.ThirdParty;
import com.garvevik.wenkor.util.Util;

public class TicketActivity extends BaseTicketActivity {

    /**
     * Opens an existing order. Passing false for billable hides payment and turns the pay button
     * into a return button.
     */
    public static void show(Activity activity,String id,boolean billable,String orderId) {
        Intent intent = new Intent(activity, TicketActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("order", true);
        intent.putExtra("billable", billable);
        intent.putExtra("orderId", orderId);
        activity.startActivity(intent);
        Util.activityInAnim(activity);
    }

    /**
     * Opens a new purchase for the given product, type id and count. No billable extra is sent, so
     * it defaults to true.
     */
    public static void show(Activity activity,String id,String typeid,int count) {
        Intent intent = new Intent(activity, TicketActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("type", typeid);
        intent.putExtra("count",count);
        intent.putExtra("order", false);
        activity.startActivity(intent);
        Util.activityInAnim(activity);
    }

    private String id;
    /**
     * Id of the prepay record returned by the load. It is set only after that callback runs, and
     * the ticket update and all payment URLs use it.
     */
    private String prepayid;
    private String orderId;

    /**
     * Stays null until an address is picked, and onPay refuses to continue while it is null.
     */
    private String addrid = null;

    private View addrview;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_handicraft);

        baseinit();

        addrview = findViewById(R.id.addr);
        addrview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TicketActivity.this, ListActivity.class);
                intent.putExtra("select", 1);
                startActivityForResult(intent, 1);
                Util.activityInAnim(TicketActivity.this);
            }
        });

        id = getIntent().getStringExtra("id");
        String typeid = getIntent().getStringExtra("type");
        int count = getIntent().getIntExtra("count",0);

        // Defaults to true when the extra is absent, as it is for the new-purchase show overload.
        billable = getIntent().getBooleanExtra("billable",true);

        if (!billable) {
            findViewById(R.id.pay_layout).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.pay_now)).setText("返回我的订单");
            findViewById(R.id.order_pay_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.pay_layout).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.pay_now)).setText("立即支付");
            findViewById(R.id.order_pay_layout).setVisibility(View.GONE);
        }

        orderId = getIntent().getStringExtra("orderId");

        // An existing order is read from order_info with type=2, while a new purchase asks for a
        // prepay record built from the type id and count.
        String url = order ? "order_info?key=" + Global.key + "&id="+id+"&type=2"
                            : "prepay_handicraft?key=" + Global.key + "&id=" + id + "&type=" + typeid + "&count=" + count;

        // The dialog is indeterminate and not cancelable, so both the error and success callbacks
        // must dismiss it.
        final ProgressDialog pd = ProgressDialog.show(this, "加载中...", "请稍候...", true,false);
        Global.cache.queryResp(url, new TypeToken<Response<PrePayHandicraft>>(){}.getType(), new Cache.OnRespLoaded<PrePayHandicraft>() {
            @Override
            public void error() {
                pd.dismiss();
            }

            @Override
            public int process(PrePayHandicraft prepay) {
                pd.dismiss();
                prepayid = prepay.id;
                setValue(prepay);
                return 0;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // Request code 1 is the address picker started above. Only RESULT_OK stores
                    // the address id and replaces the add prompt with the name, phone and address.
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

    public void onUseTicket(View v) {
        if (billable) {
            ticketView.setVisibility(View.GONE);
            StringBuilder sb = new StringBuilder();
            // Joins the selected ticket keys with commas, so "0_3" and "1_7" become "0_3,1_7".
            for (String key: useticket) {
                if (sb.length() != 0)
                    sb.append(",");
                sb.append(key);
            }
            Global.cache.queryResp("update_prepay_handicraft?key=" + Global.key + "&id=" + prepayid + "&ticket=" + sb.toString(), new TypeToken<Response<PrePayMovie>>(){}.getType(), new Cache.OnRespLoaded<PrePayMovie>() {
                @Override
                public int process(PrePayMovie prepaymovie) {
                    // A usepoint of 1 enables point payment. Otherwise it is hidden, and if points
                    // were the chosen method (paymod 0) the choice is reset to -1 so the user must
                    // pick again.
                    if (prepaymovie.usepoint == 1) {
                        findViewById(R.id.wenkor_point_unavaliable).setVisibility(View.GONE);
                        paywk.setVisibility(View.VISIBLE);
                    }
                    else {
                        findViewById(R.id.wenkor_point_unavaliable).setVisibility(View.VISIBLE);
                        paywk.setVisibility(View.GONE);
                        if (paymod == PAY_WK)
                            paymod = PAY_UNKNWON;
                    }
                    TextView payprice = (TextView) findViewById(R.id.payprice);
                    payprice.setText("¥"+prepaymovie.payprice);
                    return 0;
                }
            });
        }
        else {
            Toast.makeText(this, "不可支付", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the order view from the prepay record, stores its tickets and sets the timeout and
     * image. It also limits ticket use to the item count.
     */
    private void setValue(PrePayHandicraft prepayhandicraft) {
        TextView t = (TextView) findViewById(R.id.moviename);
        t.setText(prepayhandicraft.title);
        t = (TextView) findViewById(R.id.placename);
        t.setText("类型: "+prepayhandicraft.type);
        t = (TextView) findViewById(R.id.info);
        t.setText("数量: "+prepayhandicraft.count);
        t = (TextView) findViewById(R.id.price);
        t.setText("¥"+prepayhandicraft.price);
        t = (TextView) findViewById(R.id.payprice);
        t.setText("¥"+prepayhandicraft.payprice);
        // A null ticket list is shown as zero available tickets.
        if (prepayhandicraft.ticket == null)
            ((TextView)findViewById(R.id.ticket_count)).setText("0张可用");
        else
            ((TextView)findViewById(R.id.ticket_count)).setText(prepayhandicraft.ticket.size() + "张可用");
        if (prepayhandicraft.usepoint == 1) {
            findViewById(R.id.wenkor_point_unavaliable).setVisibility(View.GONE);
            paywk.setVisibility(View.VISIBLE);
        }
        ticket = prepayhandicraft.ticket;
        setTimeout(prepayhandicraft.timeout);
        setImage(prepayhandicraft.img);
        // At most one ticket per purchased item can be applied.
        maxCanUseTicket = prepayhandicraft.count;


        // Non-billable orders hide the payment timeout and show the order id, payment type and
        // payment time.
        if (!billable) {
            findViewById(R.id.order_pay_timeout).setVisibility(View.GONE);
            TextView order_id = (TextView) findViewById(R.id.order_id);
            order_id.setText(""+orderId);
            TextView order_pay_type = (TextView) findViewById(R.id.order_pay_type);
            order_pay_type.setText(""+prepayhandicraft.paytype);
            TextView order_pay_time = (TextView) findViewById(R.id.order_pay_time);
            order_pay_time.setText(""+prepayhandicraft.paytime);
        }
    }

    public void onPay(View v) {
        // For a non-billable order the pay button only closes the screen.
        if (!billable) {
            finish();
            return;
        }

        if (addrid == null) {
            Toast.makeText(this, "请选择发送地址", Toast.LENGTH_SHORT).show();
            return;
        }

        // paymod -1 means no method chosen. 0 pays with points and completes through payok, 1
        // passes the returned id to ThirdParty.wxpay, and 2 passes the returned order info to
        // ThirdParty.zfbpay. Each payment call sends the prepay id and address id.
        if (paymod == PAY_UNKNWON) {
            Toast.makeText(this, "请选择支付方式", Toast.LENGTH_SHORT).show();
        }
        else if (paymod == PAY_WK) {
            Global.cache.querySimple("paywk_handicraft?key=" + Global.key + "&id=" + prepayid + "&addr=" + addrid, new Cache.OnRespLoaded<String>() {
                @Override
                public int process(String obj) {
                    payok();
                    return 0;
                }
            });
        }
        else if (paymod == PAY_WX) {
            Global.cache.querySimple("paywx_handicraft?key=" + Global.key + "&id=" + prepayid + "&addr=" + addrid, new Cache.OnRespLoaded<String>() {
                @Override
                public int process(String wxpayid) {
                    ThirdParty.wxpay(wxpayid);
                    return 0;
                }
            });
        }
        else if (paymod == PAY_ZFB) {
            Global.cache.querySimple("payzfb_handicraft?key=" + Global.key + "&id=" + prepayid + "&addr=" + addrid, new Cache.OnRespLoaded<String>() {
                @Override
                public int process(String zfborderinfo) {
                    ThirdParty.zfbpay(TicketActivity.this, zfborderinfo);
                    return 0;
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Also plays the exit animation after finishing.
        super.onBackPressed();
        finish();
        Util.activityOutAnim(this);
    }
}
