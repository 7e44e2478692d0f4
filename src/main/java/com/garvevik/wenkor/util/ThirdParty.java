/*
 * Wraps WeChat and QQ sign-in, WeChat Pay and Alipay in static calls. wx() and qq() create their
 * SDK objects from the application context on first use and keep them in static fields, so every
 * call shares one instance. QQ login hands its access token to an OnQQLogin callback. Alipay
 * payment runs on a worker thread and reports its outcome to the activity on the UI thread.
 */
package com.garvevik.wenkor.util;

import android.app.Activity;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.garvevik.wenkor.MyApplication;
import com.garvevik.wenkor.activity.content.BaseTicketActivity;
import com.garvevik.wenkor.common.CLog;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WeChat and QQ sign-in and WeChat Pay / Alipay, behind one set of static calls.
 */
public class ThirdParty {
	private static final String TAG = "ThirdParty";
	private static final String WX_APPID = "wx0000000000000000";
	private static final String QQ_APPID = "100000000";

	private static IWXAPI wxapi;
	private static Tencent tencent;

	public interface OnQQLogin {
		void onLogin(String accessToken);
	}

	private static IWXAPI wx() {
		if (wxapi == null) {
			wxapi = WXAPIFactory.createWXAPI(MyApplication.getAppContext(), WX_APPID, true);
			// registerApp runs once, right after creation and before any sendReq through this
			// instance.
			wxapi.registerApp(WX_APPID);
		}
		return wxapi;
	}

	private static Tencent qq() {
		if (tencent == null)
			tencent = Tencent.createInstance(QQ_APPID, MyApplication.getAppContext());
		return tencent;
	}

	public static boolean isWXInstalled() {
		return wx().isWXAppInstalled();
	}

	public static void wxSendReq(SendAuth.Req req) {
		wx().sendReq(req);
	}

	public static boolean isQQSupportLogin() {
		return qq().isSupportSSOLogin(MyApplication.getCurrentActivity());
	}

	public static void qqLogin(final OnQQLogin listener) {
		qq().login(MyApplication.getCurrentActivity(), "all", new IUiListener() {
			@Override
			public void onComplete(Object response) {
				// The response is cast to JSONObject; a missing access_token comes through
				// optString as an empty string.
				String token = ((JSONObject) response).optString("access_token");
				CLog.i(TAG, "qq login");
				listener.onLogin(token);
			}
		});
	}

	/**
	 * Hands the server's prepay id to WeChat; WeChat answers in its own pay screen.
	 */
	public static void wxpay(String prepayId) {
		PayReq req = new PayReq();
		req.appId = WX_APPID;
		req.prepayId = prepayId;
		req.packageValue = "Sign=WXPay";
		// The nonce is a random UUID's 32 hex digits with the dashes removed; the timestamp is in
		// Unix seconds.
		req.nonceStr = UUID.randomUUID().toString().replace("-", "");
		req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
		// A false result from sendReq is reported with a toast asking the user to install WeChat.
		if (!wx().sendReq(req)) {
			Toast.makeText(MyApplication.getAppContext(), "请安装微信", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Pays the server's order string with Alipay off the UI thread; resultStatus 9000 (paid) ends
	 * in the ticket screen's payok, anything else shows Alipay's memo.
	 */
	public static void zfbpay(final Activity activity, final String orderInfo) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// pay runs on this new thread, not the UI thread; the result string is parsed
				// here, and only the outcome is posted back.
				String result = new PayTask(activity).pay(orderInfo, true);
				CLog.i(TAG, "zfbpay: " + result);
				final String status = field(result, "resultStatus");
				final String memo = field(result, "memo");
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if ("9000".equals(status)) {
							BaseTicketActivity.payok((BaseTicketActivity) activity);
						} else {
							// An empty memo, including a result that has no memo field at all,
							// falls back to a generic not-completed message.
							Toast.makeText(activity, memo.isEmpty() ? "支付未完成" : memo, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Reads name={value} out of Alipay's "resultStatus={..};memo={..};result={..}".
	 */
	private static String field(String result, String name) {
		// A value runs up to the first closing brace, and an absent field gives ''; e.g.
		// resultStatus={9000};memo={} gives 9000 for resultStatus and '' for memo.
		Matcher m = Pattern.compile(name + "=\\{([^}]*)\\}").matcher(result);
		return m.find() ? m.group(1) : "";
	}
}
