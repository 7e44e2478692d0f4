/*
 * A focusable, full-width popup inflated from the share layout. show() stores the title and url
 * that the copy and more buttons read, makes the mask visible and places the popup at the bottom.
 * The copy, more and cancel buttons all end in dismiss(), and the dismiss listener hides the mask
 * again.
 */
package com.garvevik.wenkor.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.garvevik.wenkor.R;

/**
 * Share sheet at the bottom of the screen: copies the link or hands it to the system's share
 * chooser. The mask view is shown behind it while it is open.
 */
public class ShareWindow extends PopupWindow {
	private View mask;
	private Context context;
	private String title;
	private String url;

	public ShareWindow(View mask) {
		// The true argument makes the popup focusable, so it takes touches and key presses while
		// it is open.
		super(LayoutInflater.from(mask.getContext()).inflate(R.layout.window_share, null),
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		this.mask = mask;
		View view = getContentView();
		context = view.getContext();

		setBackgroundDrawable(context.getResources().getDrawable(android.R.color.white));
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				ShareWindow.this.mask.setVisibility(View.GONE);
			}
		});

		view.findViewById(R.id.share_copy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				// The title becomes the clip's label and the url its text.
				cm.setPrimaryClip(ClipData.newPlainText(title, url));
				Toast.makeText(context, "链接已复制", Toast.LENGTH_SHORT).show();
				dismiss();
			}
		});
		view.findViewById(R.id.share_more).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, title);
				// An empty title leaves just the url. Otherwise title "News" and url "u" give
				// "News u". show() must have been given a non-null title before this button is
				// tapped.
				intent.putExtra(Intent.EXTRA_TEXT, title.isEmpty() ? url : title + " " + url);
				context.startActivity(Intent.createChooser(intent, "分享到"));
				dismiss();
			}
		});
		view.findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void show(String title, String url) {
		this.title = title;
		this.url = url;
		mask.setVisibility(View.VISIBLE);
		showAtLocation(mask, Gravity.BOTTOM, 0, 0);
	}
}
