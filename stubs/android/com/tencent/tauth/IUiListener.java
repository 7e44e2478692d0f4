/*
 * Part of the stand-in for the QQ sign-in SDK (see Tencent), not the real SDK.
 */
package com.tencent.tauth;

public interface IUiListener {
	/**
	 * response is a JSONObject with ret 0, openid and access_token.
	 */
	void onComplete(Object response);
}
