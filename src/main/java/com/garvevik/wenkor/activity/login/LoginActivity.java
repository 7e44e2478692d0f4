/*
 * Login screen that gets a session key by user id and password, by a QQ access token, or through a
 * WeChat authorization request. The password and QQ routes call the server through Global.cache
 * and pass the returned key to onOk. The WeChat route only sends the request from here.
 * onNewIntent finishes the login with whatever key is already in Global.key when the activity is
 * brought back. onOk saves the key and then either returns to the caller or brings up the main
 * screen.
 */
package com.garvevik.wenkor.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garvevik.wenkor.MyApplication;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.MainActivity;
import com.garvevik.wenkor.activity.WenkorActivity;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.util.ThirdParty;
import com.garvevik.wenkor.util.Util;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LoginActivity extends WenkorActivity {
    /**
     * Opens the screen sliding up from the bottom. onBackPressed and onOk play the matching
     * slide-down exit.
     */
    public static void start(Activity ctx) {
        Intent intent = new Intent(ctx, LoginActivity.class);
        ctx.startActivity(intent);
        ctx.overridePendingTransition(R.anim.in_bottom, R.anim.out_none);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title.getTitle().setTextColor(getResources().getColor(R.color.main_gray));
        title.setTitle("登录");

        title.setBack(null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView ok = title.getOkButton();
        ok.setTextColor(getResources().getColor(R.color.main_gray));
        // The title bar's ok button acts as a register button. It opens mobile verification with
        // type "reg".
        title.setOk("注册", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, VerifyMobileActivity.class);
                intent.putExtra("type", "reg");
                startActivity(intent);
                Util.activityInAnim(LoginActivity.this);
            }
        });

        addSplit();

        View v = addView(R.layout.activity_login);
        final EditText uid = (EditText) v.findViewById(R.id.uid);
        final EditText pwd = (EditText) v.findViewById(R.id.pwd);

        v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty. Otherwise only a toast is shown and no request is
                // sent.
                if ((!uid.getText().toString().isEmpty()) && (!pwd.getText().toString().isEmpty())) {
                    // The password is never sent as typed. It has ":wenkor" appended, is hashed
                    // with Util.MD5 and is lowercased, the same scheme the password-setting
                    // screens use.
                    String epwd = Util.MD5(pwd.getText().toString() + ":wenkor").toLowerCase();

                    try {
                        // Only the uid is URL-encoded. The callback receives the session key and
                        // hands it to onOk.
                        Global.cache.querySimple("login?uid=" + URLEncoder.encode(uid.getText().toString(), "utf-8")
                                + "&pwd=" + epwd, new Cache.OnRespLoaded<String>() {
                            @Override
                            public int process(String key) {
                                onOk(key);
                                return 0;
                            }
                        });
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(LoginActivity.this, "用户名或密码为空", Toast.LENGTH_SHORT).show();
                }
            }
        });

        v.findViewById(R.id.forgetpass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, VerifyMobileActivity.class);
                // RegisterPwd1Activity treats type "find" as a password reset.
                intent.putExtra("type", "find");
                LoginActivity.this.startActivity(intent);
                Util.activityInAnim(LoginActivity.this);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Runs when this existing instance receives a new intent. A non-null Global.key finishes
        // the login without another request.
        if (Global.key != null)
            onOk(Global.key);
    }

    public void onLoginQQ(View v) {

        // Exchanges the QQ access token for a session key on the server, then finishes through
        // onOk.
        ThirdParty.qqLogin(new ThirdParty.OnQQLogin() {
            @Override
            public void onLogin(String token) {
                Global.cache.querySimple("qq_app_login?access_token=" + token, new Cache.OnRespLoaded<String>() {
                    @Override
                    public int process(String key) {
                        onOk(key);
                        return 0;
                    }
                });
            }
        });
    }

    /**
     * Stores the key and passes it to Global.saveData before navigating. With the extra back=true
     * the screen just closes. Otherwise isFromSetup is set and MainActivity is started with
     * CLEAR_TOP|SINGLE_TOP, so an existing MainActivity is reused and the activities above it are
     * removed.
     */
    private void onOk(String key) {
        Global.key = key;
        Global.saveData();

        if (getIntent().getBooleanExtra("back", false)) {
            onBackPressed();
        } else {
            MyApplication.isFromSetup = true;
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.in_none, R.anim.out_bottom);
        }
    }

    public void onLoginWX(View v) {
        if (!ThirdParty.isWXInstalled()) {
            Toast.makeText(this, "请安装微信", Toast.LENGTH_SHORT).show();
        } else {
            // Asks for the user-info scope, with "login" as the state value that is returned with
            // the authorization result.
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "login";
            ThirdParty.wxSendReq(req);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // The override runs after finish so that the slide-down animation replaces the default
        // exit.
        overridePendingTransition(R.anim.in_none, R.anim.out_bottom);
    }

}
