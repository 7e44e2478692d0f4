/*
 * Shows the message menu as two rows, comments and notifications. Each row opens MsgActivity with
 * its own title and a type extra of "0" or "1", which selects the list to load and how its items
 * are shown.
 */
package com.garvevik.wenkor.activity.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.WenkorActivity;
import com.garvevik.wenkor.util.Util;
import com.garvevik.wenkor.view.BarButtonView;

public class MessageActivity extends WenkorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title.setTitle("消息");
        title.setBack(null, null);

        addSpace();
        addSplit();

        BarButtonView btnComment = addBarButton();
        btnComment.setLeft("评论", getResources().getDrawable(R.drawable.mymsg_comment));
        // A short divider separates the two rows, and full dividers frame the group.
        addShortSplit();
        btnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MessageActivity.this, MsgActivity.class);
                intent.putExtra("title", "评论");
                // With type "0", MsgActivity keeps the info line on each item.
                intent.putExtra("type", "0");
                startActivity(intent);
                Util.activityInAnim(MessageActivity.this);
            }
        });

        BarButtonView btnNotify = addBarButton();
        btnNotify.setLeft("通知", getResources().getDrawable(R.drawable.mymsg_notify));
        addSplit();
        btnNotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MessageActivity.this, MsgActivity.class);
                intent.putExtra("title", "通知");
                // With type "1", MsgActivity hides each item's info text.
                intent.putExtra("type", "1");
                startActivity(intent);
                Util.activityInAnim(MessageActivity.this);
            }
        });
    }

}
