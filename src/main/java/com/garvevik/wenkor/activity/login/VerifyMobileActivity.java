/*
 * Verifies a mobile number by SMS code for registration, password recovery or phone binding,
 * chosen by the "type" extra, where a missing extra means binding ("modify"). The send control
 * asks the server for a code and then runs a countdown on the shared handler. The ok button checks
 * the code with the server. Registration and recovery then go on to RegisterPwd1Activity, while
 * binding may first verify the old number and then the new one, returning both pairs as the
 * activity result. The handler is cleared on destroy so pending countdown ticks stop.
 */
package com.garvevik.wenkor.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.WebViewActivity;
import com.garvevik.wenkor.activity.WenkorActivity;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.util.Util;

public class VerifyMobileActivity extends WenkorActivity {
	Handler handler=new Handler();
	private EditText editMobile,editVcode;
	private TextView txtSend;
	/**
	 * Seconds left before another code may be requested; each handler tick decrements it.
	 */
	private int sendSMSTimeout;
	/**
	 * True only in modify mode when a non-empty "omobile" extra was passed, which means the old
	 * number must be verified first.
	 */
	private boolean hasOldMobile=false;
	private String omobile="",ovcode="",type;
	// 1: verifying the old number, 2: verifying the number to bind
	private int modifystage=1;
	
	/**
	 * Accepts exactly 11 characters with a leading '1' and ASCII digits after it, toasting only
	 * the first problem found; e.g. "1a345678901" stops at index 1 with the non-digit message and
	 * returns false.
	 */
	private boolean isMobileValide(String mobile){
		boolean ret=true;
		if(mobile.length()==11){
			for(int i=0;i<mobile.length();i++){
				if(i==0){
					if(mobile.charAt(i)!='1'){
						Toast.makeText(VerifyMobileActivity.this, "手机号码格式不正确", Toast.LENGTH_SHORT).show();
						ret=false;
						break;
					}
				}else{
					char c=mobile.charAt(i);
					if(c<'0' || c>'9'){
						Toast.makeText(VerifyMobileActivity.this, "手机号码包含非数字", Toast.LENGTH_SHORT).show();
						ret=false;
						break;
					}
				}
			}
		}else{
			Toast.makeText(VerifyMobileActivity.this, "手机号码长度不正确", Toast.LENGTH_SHORT).show();
			ret=false;
		}
		return ret;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Either extra may be absent, so type and omobile can be null here.
		type=getIntent().getStringExtra("type");
		omobile=getIntent().getStringExtra("omobile");
		String titletxt="注册";
		// With no old number the flow starts at stage 2, so the first verified number is the one
		// to bind.
		if(type==null){
			type="modify";
			titletxt="绑定手机";
			hasOldMobile=omobile!=null && !omobile.isEmpty();
			if(hasOldMobile){
				titletxt="更改绑定手机";
			}else{
				modifystage=2;
			}
		}else if(type.equals("find")){
			titletxt="找回密码";
		}
		title.setTitle(titletxt);
		title.setBack(null,null);
		View v=addView(R.layout.activity_verify_phone);
		editMobile=(EditText)v.findViewById(R.id.mobile);
		editVcode=(EditText)v.findViewById(R.id.vcode);
		if(hasOldMobile){
			editMobile.setHint("输入旧手机号码");
		}
		txtSend=(TextView)v.findViewById(R.id.send);
		txtSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String mobile=editMobile.getText().toString();
				if(mobile.isEmpty()){
					Toast.makeText(VerifyMobileActivity.this, "请填写手机号码", Toast.LENGTH_SHORT).show();
				}else{
					// Only numbers shorter than 11 characters get this message; longer ones reach
					// the length message inside isMobileValide.
					if(mobile.length()<11){
						Toast.makeText(VerifyMobileActivity.this, "手机号码小于11位", Toast.LENGTH_SHORT).show();
					}else if(isMobileValide(mobile)){
						// The reg=1 flag is added only for registration, not for recovery or
						// binding.
						String url="send_vcode?mobile=" + mobile;
						if(type.equals("reg")){
							url+="&reg=1";
						}
						Global.cache.querySimple(url, new Cache.OnRespLoaded<String>() {
							@Override
							public int process(String obj) {
								// On the response the control is disabled and shows 100. Each
								// later tick shows the counter and decrements it, giving 99, 98 …
								// 1, and the tick after the counter hits 0 re-enables it, about
								// 100 seconds in all.
								txtSend.setEnabled(false);
								txtSend.setText("" + 100);
								sendSMSTimeout = 99;
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (sendSMSTimeout <= 0) {
											txtSend.setEnabled(true);
											txtSend.setTextColor(getResources().getColor(R.color.main_color));
											txtSend.setText("获取验证码");
										}else{
											txtSend.setText(String.format("%d", sendSMSTimeout));
											sendSMSTimeout--;
											handler.postDelayed(this, 1000);
										}
									}
								}, 1000);
								return 0;
							}
						});
					}
				}
			}
		});
		Button btn=(Button)v.findViewById(R.id.ok);
		if(type.equals("reg")){
			btn.setText("下一步");
			v.findViewById(R.id.eula).setVisibility(View.VISIBLE);
		}
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String mobile=editMobile.getText().toString();
				if(mobile.isEmpty()){
					Toast.makeText(VerifyMobileActivity.this, "请填写手机号码", Toast.LENGTH_SHORT).show();
				}else if(isMobileValide(mobile)){
					final String vcode = editVcode.getText().toString();
					// Only the length of the code is checked here, not whether it is numeric.
					if (vcode.length() != 6) {
						Toast.makeText(VerifyMobileActivity.this, "验证码无效", Toast.LENGTH_SHORT).show();
					} else {
						Global.cache.querySimple("verify_vcode?mobile="+mobile+"&vcode="+vcode, new Cache.OnRespLoaded<String>() {
							@Override
							public int process(String obj) {
								// Stage 1 keeps the verified old number and code in omobile/ovcode
								// and clears the form for the new number. It also cancels the
								// pending countdown so a code can be requested at once.
								if (type.equals("modify") ) {
									if(modifystage==1) {
										modifystage=2;
										omobile=mobile;
										ovcode=vcode;
										editMobile.setText("");
										editMobile.setHint("输入需要绑定的手机号");
										editVcode.setText("");
										handler.removeCallbacksAndMessages(null);
										txtSend.setEnabled(true);
										txtSend.setTextColor(getResources().getColor(R.color.main_color));
										txtSend.setText("获取验证码");
									}else{
										// Stage 2 returns both pairs. When there was no old
										// number, omobile holds whatever the extra held and ovcode
										// is still "".
										Intent intent=new Intent();
										intent.putExtra("mobile",mobile);
										intent.putExtra("vcode",vcode);
										intent.putExtra("omobile",omobile);
										intent.putExtra("ovcode",ovcode);
										setResult(Activity.RESULT_OK,intent);
										finish();
										Util.activityOutAnim(VerifyMobileActivity.this);
									}
								}else{
									// Any non-modify type ("reg", "find") continues to password
									// setup with type, mobile and code, and this activity stays
									// open beneath it.
									Intent intent = new Intent(VerifyMobileActivity.this, RegisterPwd1Activity.class);
									intent.putExtra("type",type);
									intent.putExtra("vcode",vcode);
									intent.putExtra("mobile",mobile);
									startActivity(intent);
									Util.activityInAnim(VerifyMobileActivity.this);
								}
								return 0;
							}
						});
					}
				}
			}
		});
		v.findViewById(R.id.user_agreement).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				WebViewActivity.show(VerifyMobileActivity.this, "http://www.ticketapp.example/sevRules.html");
			}
		});

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		Util.activityOutAnim(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes queued countdown runnables so they do not touch views after the activity is
		// gone.
		handler.removeCallbacksAndMessages(null);
	}
}
