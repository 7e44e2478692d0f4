/*
 * Collects a free-text message of up to 300 characters and submits it to an endpoint the caller
 * supplies. Callers start it through create, which passes the title, hint and base URL as extras
 * and waits for a result under REQUEST_CODE. The title bar's OK action encodes the text, appends
 * it to the base URL and sends it, with a blocking progress dialog shown until the network
 * callback returns. A successful reply sets RESULT_OK and closes the screen, while a status of -2
 * opens the login screen instead.
 */
package com.garvevik.wenkor.activity.my;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garvevik.wenkor.MyApplication;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.MainActivity;
import com.garvevik.wenkor.activity.WenkorActivity;
import com.garvevik.wenkor.activity.login.LoginActivity;
import com.garvevik.wenkor.common.net.NetHelper;
import com.garvevik.wenkor.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends WenkorActivity {
    public static final int REQUEST_CODE = 50001;

    private static final String TAG = "FeedbackActivity";

    /**
     * Set from the intent extra in onCreate. It must already carry a query string, because
     * submission appends "&msg=" rather than "?msg=".
     */
    private String baseurl = "";

    /**
     * create a activity and push it to stack
     */
    public static void create(Activity activity, String title,
            String hint, String baseurl) {
        Intent intent = new Intent(activity, FeedbackActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("hint", hint);
        intent.putExtra("baseurl", baseurl);
        // The activity is started for a result, so the caller sees RESULT_OK in onActivityResult
        // under request code 50001.
        activity.startActivityForResult(intent, REQUEST_CODE);
        Util.activityInAnim(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addSpace();

        String strtitle = getIntent().getStringExtra("title");
        String hint = getIntent().getStringExtra("hint");
        baseurl = getIntent().getStringExtra("baseurl");

        title.setTitle(strtitle);
        title.setBack(null, null);
        final EditText t = new EditText(this);
        t.setHint(hint);
        t.setBackgroundResource(R.drawable.edit_border);
        // The text is 13sp.
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        t.setHintTextColor(getResources().getColor(R.color.hint_color));
        t.setGravity(Gravity.TOP);
        final int maxLength = 300; //最大字符串长度
        // The LengthFilter cuts typed or pasted input at 300 characters, which also bounds the
        // length of the encoded msg parameter.
        InputFilter[] fArray= { new InputFilter.LengthFilter(maxLength) };
        t.setFilters(fArray);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Util.dip2px(this, 190));
        param.leftMargin = Util.dip2px(this, 10);
        param.rightMargin = Util.dip2px(this, 10);
        addItem(t, param);

        title.setOk("提交", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String msg = t.getText().toString();
                // Empty text is rejected with a toast and nothing is sent; text made only of
                // whitespace counts as non-empty and is submitted.
                if (msg.isEmpty()) {
                    Toast.makeText(FeedbackActivity.this, "请输入文字", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // The message is URL-encoded as UTF-8, so spaces become "+" and Chinese
                        // characters become %XX byte sequences.
                        String url = baseurl + "&msg=" + URLEncoder.encode(msg, "utf-8");
                        // The dialog is indeterminate and not cancelable, so the user cannot edit
                        // or submit again until a callback dismisses it.
                        final ProgressDialog pd = ProgressDialog.show(FeedbackActivity.this, "保存中...", "请稍候...", true,
                                false);
                        MyApplication.instance().load(true, TAG, url, null, new NetHelper.Callback<JSONObject>() {
                            @Override
                            public void success(JSONObject result) {
                                pd.dismiss();
                                try {
                                    // A reply with no status key throws JSONException and ends in
                                    // the format-error toast. The value -2 is treated as a login
                                    // request, and any other value as success.
                                    if (result.getInt("status") == -2) {
                                        LoginActivity.start(FeedbackActivity.this);
                                    } else {
                                        // Sets the static MyApplication.isFromSetup flag. The toast
                                        // uses the application context, so it stays valid after
                                        // this activity closes.
                                        MyApplication.isFromSetup = true;
                                        Toast.makeText(MyApplication.instance().getApplicationContext(), "评论成功",
                                                        Toast.LENGTH_LONG)
                                                .show();
                                        setResult(Activity.RESULT_OK);

                                        // Closing through onBackPressed delivers the result set
                                        // above to the caller.
                                        onBackPressed();
                                    }
                                } catch (JSONException e) {
                                    Toast.makeText(FeedbackActivity.this, "提交失败，返回数据格式错误", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void error(int code, String msg) {
                                pd.dismiss();
                                Toast.makeText(FeedbackActivity.this, "网络错误，请稍后再试", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (UnsupportedEncodingException e) {
                        // Every Java platform must support UTF-8, so this branch is not expected
                        // to run.
                        Toast.makeText(FeedbackActivity.this, "编码错误，请修改评论内容", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
}
