/*
 * Stand-in for Alipay's payment SDK (com.alipay.sdk.app.PayTask), not the real SDK: it takes no
 * payment. pay answers at once as the real one does when the user cancels (resultStatus 6001), so
 * every order stays unpaid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	public PayTask(Activity activity) {
	}

	/**
	 * Blocks in the real SDK, so callers run it off the UI thread.
	 */
	public String pay(String orderInfo, boolean isShowPayLoading) {
		return "resultStatus={6001};memo={用户取消};result={}";
	}
}
