/*
 * Password-setting screen shared by registration, password reset and password change, chosen by
 * the type extra. A missing type means a change. The password is checked for length, hashed the
 * same way as on the login screen, and sent to register, update_password or reset_password.
 * Registration waits for the server's key before opening the main screen. The change and reset
 * branches navigate as soon as the request is queued, without waiting for the reply.
 */
package com.garvevik.wenkor.activity.login;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.MainActivity;
import com.garvevik.wenkor.activity.WenkorActivity;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.util.Util;
import com.zcw.togglebutton.ToggleButton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RegisterPwd1Activity extends WenkorActivity {
    private String type;
    private ToggleButton tbutton;
    private EditText editPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String titletxt = "注册";
        type = getIntent().getStringExtra("type");
        // vcode and mobile come from the verification step. Only the register and reset branches
        // use them.
        final String vcode = getIntent().getStringExtra("vcode");
        final String mobile = getIntent().getStringExtra("mobile");

        // Without a type the screen changes the logged-in user's password. Any type other than
        // "reg" or "modify" falls into the reset branch.
        if (type == null) {
            type = "modify";
            titletxt = "设置密码";
        }

        if (type.equals("find"))
            titletxt = "设置密码";
        title.setTitle(titletxt);
        title.setBack(null, null);

        View v = addView(R.layout.activity_register_pwd1);
        editPassword = (EditText) v.findViewById(R.id.password);
        tbutton = (ToggleButton) v.findViewById(R.id.tbutton);
        // The toggle switches the field between showing and masking its characters.
        tbutton.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                if (on) {
                    editPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = editPassword.getText().toString();
                if (pwd.isEmpty()) {
                    Toast.makeText(RegisterPwd1Activity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The minimum length is 6. For example, "abcde" is rejected and "abcdef" is
                // accepted.
                if(pwd.length() < 6) {
                    Toast.makeText(RegisterPwd1Activity.this, "密码长度不能小于6", Toast.LENGTH_SHORT).show();
                    return;
                }

                String epwd = Util.MD5(pwd + ":wenkor").toLowerCase();

                if (type.equals("reg")) {
                    try {
                        // Only Build.MODEL is URL-encoded, since a device name can contain spaces.
                        // mobile, vcode and the hash go in as they are.
                        Global.cache.querySimple("register?mobile=" + mobile + "&vcode=" + vcode + "&pwd=" + epwd + "&model=" + URLEncoder.encode(Build.MODEL, "utf-8"), new Cache.OnRespLoaded<String>() {

                            @Override
                            public int process(String key) {
                                Toast.makeText(RegisterPwd1Activity.this, "注册成功", Toast.LENGTH_SHORT).show();
                                // The returned key becomes the session key, and MainActivity is
                                // brought up with CLEAR_TOP|SINGLE_TOP so the registration screens
                                // above an existing instance are removed.
                                Global.key = key;
                                Intent intent = new Intent(RegisterPwd1Activity.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                                Util.activityInAnim(RegisterPwd1Activity.this);
                                return 0;
                            }
                        });
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (type.equals("modify")) { // modify password
                    // Uses the current session key. The reply is ignored, and the screen closes
                    // right after the request is queued.
                    Global.cache.querySimple("update_password?key=" + Global.key + "&pwd=" + epwd, new Cache.OnRespLoaded<String>() {

                        @Override
                        public int process(String key) {
                            return 0;
                        }
                    });

                    finish();
                    Util.activityOutAnim(RegisterPwd1Activity.this);
                } else { // find password
                    // Reads mobile and vcode from the intent again, which gives the same values as
                    // the finals captured above.
                    Global.cache.querySimple("reset_password?mobile=" + getIntent().getStringExtra("mobile") + "&vcode=" + getIntent().getStringExtra("vcode") + "&pwd=" + epwd, new Cache.OnRespLoaded<String>() {

                        @Override
                        public int process(String key) {
                            return 0;
                        }
                    });
                    // If LoginActivity is already in the stack, CLEAR_TOP|SINGLE_TOP removes the
                    // screens above it and reuses it. The user then signs in with the new
                    // password.
                    Intent intent = new Intent(RegisterPwd1Activity.this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    Util.activityInAnim(RegisterPwd1Activity.this);
                }

            }
        });

    }
}
