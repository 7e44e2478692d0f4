/*
 * Shows WeChat and QQ account-binding rows, each labelled from the flags in Global.info. Only an
 * unbound row gets a click handler. For QQ, the login token is sent with the session key to
 * qq_app_bind, and the row is marked bound when the response arrives. For WeChat, an auth request
 * is only sent from here and no result comes back through this class, so onResume rechecks
 * Global.info.wx when the screen returns.
 */
package com.garvevik.wenkor.activity.my;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.WenkorActivity;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.util.ThirdParty;
import com.garvevik.wenkor.view.BarButtonView;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class BindActivity extends WenkorActivity {
	private BarButtonView btnWX,btnQQ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		title.setTitle("帐号绑定");
		title.setBack(null,null);
		addSpace();

		addSplit();
		btnWX=addBarButton();
		btnWX.setLeft("微信",getResources().getDrawable(R.drawable.my_login_wx));
		// A row already bound shows the red label and gets no click handler.
		if(Global.info.wx==1){
			btnWX.setRightTempl("red:已绑定");
		}else{
			btnWX.setRightTempl("绑定");
			btnWX.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					bindWX();
				}
			});
		}

		addShortSplit();
		btnQQ=addBarButton();
		btnQQ.setLeft("QQ", getResources().getDrawable(R.drawable.my_login_qq));
		if(Global.info.qq==1){
			btnQQ.setRightTempl("red:已绑定");
		}else{
			btnQQ.setRightTempl("绑定");
			btnQQ.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					bindQQ();
				}
			});
		}
		addSplit();
	}
	@Override
	protected void onResume() {
		super.onResume();

		// Only the WeChat row is refreshed here. A click listener set earlier stays attached, and
		// the QQ row is updated directly in bindQQ's callback instead.
		if(Global.info.wx==1){
			btnWX.setRightTempl("red:已绑定");
		}
	}
	/**
	 * Checks QQ login support first and shows a toast if it is missing, so qqLogin is never
	 * started without it.
	 */
	public void bindQQ() {
		if (!ThirdParty.isQQSupportLogin()) {
			Toast.makeText(this, "请安装最新版本的QQ", Toast.LENGTH_SHORT).show();
		} else {
			ThirdParty.qqLogin(new ThirdParty.OnQQLogin() {
				@Override
				public void onLogin(String token) {
					Global.cache.querySimple("qq_app_bind?key="+ Global.key +"&access_token=" + token, new Cache.OnRespLoaded<String>() {
						@Override
						public int process(String key) {
							btnQQ.setRightTempl("red:已绑定");
							return 0;
						}
					});
				}
			});
		}
	}

	/**
	 * The request asks for the snsapi_userinfo scope and tags its state as "bind".
	 */
	public void bindWX(){
		if(!ThirdParty.isWXInstalled()){
			Toast.makeText(this,"请安装微信",Toast.LENGTH_SHORT).show();
		}else{
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "bind";
			ThirdParty.wxSendReq(req);

		}
	}
}
