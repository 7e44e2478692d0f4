/*
 * Edits a nickname. The field is prefilled from the "nickname" extra, the clear button empties it,
 * and the OK button returns the current text under the same key with RESULT_OK before finishing.
 */
package com.garvevik.wenkor.activity.my;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.WenkorActivity;

public class ModifyNicknameActivity extends WenkorActivity {
    private EditText modify_new_nick_name;
    private Button modify_new_nick_ok;
    private ImageView clear_nick_name_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title.setTitle("修改昵称");
        title.setBack(null, null);

        View v = addView(R.layout.activity_modify_nick_name);

        modify_new_nick_name = (EditText) v.findViewById(R.id.modify_new_nick_name_text);
        modify_new_nick_ok = (Button) v.findViewById(R.id.modify_new_nick_ok);
        clear_nick_name_btn = (ImageView) v.findViewById(R.id.clear_nick_name_btn);

        String nickname = getIntent().getStringExtra("nickname");

        modify_new_nick_name.setText(nickname);

        modify_new_nick_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                // The text is not checked here. MyAccountActivity ignores a returned name that is
                // empty or equal to the current one.
                intent.putExtra("nickname", modify_new_nick_name.getText().toString());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        clear_nick_name_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // This only clears the field; nothing is returned until OK is pressed.
                modify_new_nick_name.setText("");
            }
        });
    }
}
