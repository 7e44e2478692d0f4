/*
 * Shows the confirmation and payment screen for booked movie seats, either for a new booking or
 * for an existing order. onCreate asks the server for a prepay record (new booking) or the order
 * info (existing order), and setValue fills the screen from the reply. The prepay id in that reply
 * is kept and sent with every later coupon update, payment and cancel request. While the order is
 * payable, onResume fills the phone field from the user profile. onPay checks the phone and
 * payment mode, then asks the server for the chosen channel and completes the points payment or
 * hands the reply to the WX or ZFB path.
 */
package com.garvevik.wenkor.activity.content.movie;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.garvevik.wenkor.MyApplication;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.content.BaseTicketActivity;
import com.garvevik.wenkor.activity.login.LoginActivity;
import com.garvevik.wenkor.common.net.NetHelper;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.data.PrePayMovie;
import com.garvevik.wenkor.data.Response;
import com.garvevik.wenkor.util.ThirdParty;
import com.garvevik.wenkor.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketActivity extends BaseTicketActivity {
	private static final String TAG = "TicketActivity";
	/**
	 * Opens the screen for a new booking: the seat labels go in as a list and the extra "order" is
	 * false, so onCreate requests a fresh prepay record.
	 */
	public static void show(Activity a,String id,ArrayList<String> seats,String moviename,String cinemaname,String info,String img){
		Intent i = new Intent(a,TicketActivity.class);
		i.putExtra("id", id);
		i.putExtra("imgurl", img);
		i.putExtra("info", info);
		i.putExtra("moviename", moviename);	
		i.putExtra("placename", cinemaname);
		i.putExtra("seats", seats);
		i.putExtra("order", false);
		a.startActivity(i);
		Util.activityInAnim(a);
	}
	/**
	 * Opens the screen for an existing order; with billable false it becomes a read-only view
	 * whose pay button only closes the screen.
	 */
	public static void show(Activity a,String id,boolean billable,String orderId){
		Intent i = new Intent(a,TicketActivity.class);
		i.putExtra("id", id);
		i.putExtra("order", true);
		i.putExtra("billable", billable);
		i.putExtra("orderId", orderId);
		a.startActivity(i);
		Util.activityInAnim(a);
	}
	
	private String id;
	private EditText teltext;
	/**
	 * Id of the prepay record from the first server reply, null until that reply arrives.
	 */
	private String prepayid;
	/**
	 * Shown only in the read-only order view.
	 */
	private String orderId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket_movie);
		baseinit();
		id = getIntent().getStringExtra("id");
		teltext = (EditText)findViewById(R.id.tel);

		// The extra defaults to true, and the new-booking show() never sets it, so a new booking
		// always gets a payable screen.
		billable = getIntent().getBooleanExtra("billable", true);
		if (billable == false) {
			findViewById(R.id.pay_layout).setVisibility(View.GONE);
			((TextView)findViewById(R.id.pay_now)).setText("返回我的订单");
			findViewById(R.id.ticket_use).setVisibility(View.GONE);
			findViewById(R.id.order_pay_layout).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.pay_layout).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.pay_now)).setText("立即支付");
			findViewById(R.id.ticket_use).setVisibility(View.VISIBLE);
			findViewById(R.id.order_pay_layout).setVisibility(View.GONE);
		}
		orderId = getIntent().getStringExtra("orderId");
		//prepay_movie?key=value&id=id&seat=seat1,seat2,seat3,...
		String url;
		
		if(order == false){
			url = "prepay_movie?key=" + Global.key +  "&id=" + id + "&seat=";
			List<String> seats = getIntent().getStringArrayListExtra("seats");
			for (String seat : seats) {
				url += seat + ",";
			}
			// Drops the trailing comma: seats [A, B] build "&seat=A,B," and end as "&seat=A,B".
			// With an empty seat list the cut removes the "=" instead.
			url = url.substring(0, url.length() - 1);
		} else {
			url = "order_info?key=" + Global.key +  "&id=" + id  + "&type=0";
		}
		
		// Modal and not cancelable; both callbacks dismiss it, so a reply of either kind frees the
		// screen.
		final ProgressDialog pd = ProgressDialog.show(this, "加载中...", "请稍候...", true,false);
		Global.cache.queryResp(url, new TypeToken<Response<PrePayMovie>>(){}.getType(), new Cache.OnRespLoaded<PrePayMovie>() {
			@Override
			public int process(PrePayMovie prepaymovie) {
				pd.dismiss();
				// Saved before the views are filled, because the coupon, payment and back handlers
				// all send this id.
				prepayid = prepaymovie.id;
				
				setValue(prepaymovie);
				return 0;
			}
			@Override
			public void error() {
				pd.dismiss();
			}
		});
		
		// Runs the base class handler for the ZFB option with no view, before the data requested
		// above has arrived.
		onPayZFB(null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so a phone number typed by hand is replaced by the profile mobile
		// when that mobile is not empty. Status -2 opens login. JSON errors and network errors
		// leave the field unchanged.
		if(billable == true){
			MyApplication.instance().load(
				false,
				TAG,
				"me?key=" + Global.key ,
				null, 
				new NetHelper.Callback<JSONObject>() {
					@Override
					public void success(JSONObject result) {
						try {
							int status = result.getInt("status");
							if(status == 0) {
								JSONObject data = result.getJSONObject("data");
								String mobile = data.getString("mobile");
								if(TextUtils.isEmpty(mobile) == false){
									teltext.setText(mobile);
								}
							} else if (status == -2) {
								LoginActivity.start(TicketActivity.this);
							}
						} catch (JSONException e) {
						}
					}
					@Override
					public void error(int code, String des) {
					}
				});
		}
	}
	
	/**
	 * Joins the seats with single spaces and no trailing space.
	 */
	private void setSeat(List<String> seats) {
		StringBuilder seatstr = new StringBuilder();
		for (String seat : seats) {
			if (seatstr.length() != 0) {
				seatstr.append(" ");
			}
			seatstr.append(seat);
		}
		((TextView)findViewById(R.id.seat)).setText(seatstr);
	}
	
	public void onPay(View v){
		// In the read-only view this button reads as a return button and only closes the screen.
		if(billable == false){
			finish();
			return;
		}
		
		String tel = teltext.getText().toString().trim();
		if (tel.isEmpty()) {
			Toast.makeText(this, "请填写电话号码", Toast.LENGTH_SHORT).show();
			return;
		}
		if (paymod == PAY_UNKNWON) {
			Toast.makeText(this, "请选择支付方式", Toast.LENGTH_SHORT).show();
			return;
		}
		// Every Java platform must support UTF-8, so this exception does not occur in practice; it
		// is rethrown unchecked.
		try {
			tel = URLEncoder.encode(tel, "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

		// Each channel sends the same prepay id and phone to its own endpoint. Only the points
		// channel finishes here with payok(). The other two pass the server's reply to ThirdParty.
		if (paymod == PAY_WK) {
			Global.cache.querySimple(
					"paywk?key=" + Global.key + "&id=" + prepayid + "&tel="	+ tel,
					new Cache.OnRespLoaded<String>() {
						@Override
						public int process(String obj) {
							payok();
							return 0;
						}
					});
		} else if (paymod == PAY_WX) {
			Global.cache.querySimple("paywx?key=" + Global.key + "&id=" + prepayid + "&tel=" + tel,
					new Cache.OnRespLoaded<String>() {
						@Override
						public int process(String wxpayid) {
							ThirdParty.wxpay(wxpayid);
							return 0;
						}
					});
		} else if (paymod == PAY_ZFB) {
			Global.cache.querySimple("payzfb?key=" + Global.key + "&id=" + prepayid + "&tel=" + tel,
					new Cache.OnRespLoaded<String>() {
						@Override
						public int process(String zfborderinfo) {
							ThirdParty.zfbpay(TicketActivity.this,zfborderinfo);
							return 0;
						}
					});
		}
	}
	
	//设置关联值
	private void setValue(PrePayMovie prepaymovie) {
		((TextView)findViewById(R.id.moviename)).setText(prepaymovie.title);
		((TextView)findViewById(R.id.placename)).setText(prepaymovie.cinemaname);
		((TextView)findViewById(R.id.info)).setText(prepaymovie.info);
		((TextView)findViewById(R.id.price)).setText("¥"+prepaymovie.price);
		((TextView)findViewById(R.id.payprice)).setText("¥"+prepaymovie.payprice);
		// An existing order locks the coupon selector and shows the saved amount as a minus. A new
		// booking shows how many coupons are usable, with a null list counted as zero.
		if (order == true) {
			((LinearLayout)findViewById(R.id.movie_ticket_sel)).setEnabled(false);
			((ImageView)findViewById(R.id.ticket_use)).setBackgroundColor(getResources().getColor(R.color.transparent));
			((TextView)findViewById(R.id.ticket_count)).setText("-" + prepaymovie.saveMoney);
		} else {
			if (prepaymovie.ticket == null) {
				((TextView)findViewById(R.id.ticket_count)).setText("0张可用");
			} else {
				((TextView)findViewById(R.id.ticket_count)).setText(prepaymovie.ticket.size() + "张可用");
			}
		}
		// The points option is only revealed here; with any other value it keeps its layout
		// default.
		if (prepaymovie.usepoint == 1) {
			findViewById(R.id.wenkor_point_unavaliable).setVisibility(View.GONE);
			paywk.setVisibility(View.VISIBLE);
		}
		this.ticket = prepaymovie.ticket;
		setTimeout(prepaymovie.timeout);
		setSeat(prepaymovie.seat);
		setImage(prepaymovie.img);
		// Caps usable coupons at the seat count, so three seats allow at most three coupons.
		this.maxCanUseTicket = prepaymovie.seat.size();
		//填充订单content中的数据
		if (this.billable == false) {
			//隐藏支付超时的text
			this.findViewById(R.id.order_pay_timeout).setVisibility(View.GONE);
			// The read-only view shows the phone stored on the order. onResume loads the profile
			// only when billable, so nothing overwrites this number.
			EditText phone = (EditText)this.findViewById(R.id.tel);
			phone.setText(prepaymovie.tel);
			TextView order_id = (TextView)this.findViewById(R.id.order_id);
			order_id.setText(orderId + "");
			TextView order_pay_type = (TextView)this.findViewById(R.id.order_pay_type);
			order_pay_type.setText(prepaymovie.paytype + "");
			TextView order_pay_time = (TextView)this.findViewById(R.id.order_pay_time);
			order_pay_time.setText(prepaymovie.paytime + "");
		}
	}
	
	/**
	 * Sends the chosen coupon keys, joined by commas, back to the server. The reply decides again
	 * whether points can be used and sets the price to pay.
	 */
	public void onUseTicket(View v){
		if (this.billable == true) {
			this.ticketView.setVisibility(View.GONE);
			// Chosen keys [k1, k2] give "&ticket=k1,k2"; with none chosen the parameter is empty.
			StringBuilder sb = new StringBuilder();
			for (String key : this.useticket) {
				if (sb.length() != 0) {
					sb.append(",");
				}
				sb.append(key);
			}
			//将提交后的使用的优惠券信息保存在后台
			Global.cache.queryResp("update_prepay_movie?key=" + Global.key + "&id=" + this.prepayid + "&ticket=" + sb.toString(), new TypeToken<Response<PrePayMovie>>() {}.getType(), new Cache.OnRespLoaded<PrePayMovie>() {
				@Override
				public int process(PrePayMovie prepaymovie) {
					if (prepaymovie.usepoint == 1) {
						TicketActivity.this.findViewById(R.id.wenkor_point_unavaliable).setVisibility(View.GONE);
						TicketActivity.this.paywk.setVisibility(View.VISIBLE);
					} else {
						TicketActivity.this.findViewById(R.id.wenkor_point_unavaliable).setVisibility(View.VISIBLE);
						TicketActivity.this.paywk.setVisibility(View.GONE);
						// Points can no longer pay, so a points choice is cleared and onPay asks
						// for a payment mode again.
						if (TicketActivity.this.paymod == PAY_WK) {
							TicketActivity.this.paymod = PAY_UNKNWON;
						}
					}
					((TextView)TicketActivity.this.findViewById(R.id.payprice)).setText("¥" + prepaymovie.payprice);
					return 0;
				}
			});
		} else {
			Toast.makeText(this, "不可支付", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	@Override
	public void onBackPressed() {
		// A new booking holds seats, so going back cancels the prepay first. The screen closes
		// only after that request succeeds. A prepay that failed holds nothing to cancel.
		if(order == false && prepayid != null){
			//取消订票信息
			String url = "cancel_prepay_movie?key=" + Global.key + "&id=" + prepayid;
			Global.cache.queryResp(url, new TypeToken<Response<String>>() {}.getType(), new Cache.OnRespLoaded<String>() {
				@Override
				public int process(String result) {
					finish();
					Util.activityOutAnim(TicketActivity.this);
					return 0;
				}
				
			});
		} else {
			// Existing orders close at once, and so does a new booking whose first reply has not
			// arrived yet (prepayid still null).
			finish();
			Util.activityOutAnim(TicketActivity.this);
		}
	}
}
