/*
 * Shows a paged list of comments or notifications, chosen by the type extra, inside the scrolling
 * container of its base activity. Each load call asks Global.cache for the next page, appends one
 * row per item with dividers, and advances currentPage; paging stops after five pages. Each row
 * loads a rounded avatar and sizes its name field once layout has measured it.
 */
package com.garvevik.wenkor.activity.my;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.WenkorScrollActivity;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Comment;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.data.Response;
import com.garvevik.wenkor.util.ImgUtil;
import com.garvevik.wenkor.util.Util;

import java.util.List;

public class MsgActivity extends WenkorScrollActivity {
    /**
     * The next page index to request, set to the loaded page plus one after each batch.
     */
    private int currentPage = 0;

    private String type = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title.setTitle(getIntent().getStringExtra("title"));
        type = getIntent().getStringExtra("type");
        title.setBack(null, null);
    }

    @Override
    protected void load() {
        // canpage is cleared while the page loads and is set again only when another page may
        // follow.
        canpage = false;

        Global.cache.loadPage("msg_list?key=" + Global.key + "&type=" + type, currentPage,
                new TypeToken<Response<List<Comment>>>() {
                }.getType(), new Cache.OnPageLoaded<Comment>() {
            @Override
            public void process(List<Comment> items, int page) {
                // Before new rows are appended, the last child is removed; this pairs with the
                // addSplitToScroll call that ends each batch.
                if (container.getChildCount() != 0) {
                    container.removeViewAt(container.getChildCount() - 1);
                }

                for (Comment item : items) {
                    load(item);
                }

                addSplitToScroll();
                currentPage = page + 1;

                // Pages start at 0, so loading page 4 sets currentPage to 5 and leaves canpage
                // false; at most five pages are ever requested.
                if (currentPage < 5) {
                    canpage = true;
                }
            }
        });
    }

    private void load(final Comment info) {
        // The first row gets a leading space and a full divider; later rows are separated by short
        // dividers.
        if (container.getChildCount() == 0) {
            addSpaceToScroll();
            addSplitToScroll();
        } else {
            addShortSplitToScroll();
        }

        final View v = addLayoutInScroll(R.layout.view_msg_item);

        Global.cache.loadBitmaps((ImageView) v.findViewById(R.id.img), info.img, new Cache.OnImageLoaded() {
            @Override
            public Bitmap process(Bitmap bmp) {
                // The avatar is scaled to 100x100 pixels before rounding, whatever its source
                // size.
                return ImgUtil.genRoundBitmap(Bitmap.createScaledBitmap(bmp, 100, 100, true));
            }
        });

        final TextView name = (TextView) v.findViewById(R.id.name);
        TextView date = (TextView) v.findViewById(R.id.date);
        TextView infoT = (TextView) v.findViewById(R.id.infoview);

        date.setText(info.date);
        infoT.setText(info.info);
        TextView msg = (TextView) v.findViewById(R.id.msg);
        msg.setText(info.msg);
        if (type.equals("1")) {
            infoT.setVisibility(View.GONE);
        }

        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed on its first call, so the width is computed once, after
                // the row has been measured.
                v.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                int spaceWidth = v.findViewById(R.id.space).getWidth();
                int nameWidth = name.getWidth();
                // The name may grow into the neighbouring space view, minus 5dp. For example, a
                // 120px name, a 40px space and 5dp equal to 10px give a max width of 150px. The
                // text is set only after this limit is applied.
                name.setMaxWidth(nameWidth + spaceWidth - Util.dip2px(MsgActivity.this, 5));
                name.setText(info.name);
            }
        });
    }
}
