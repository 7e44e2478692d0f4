/*
 * Fetches the address list through Global.cache with the stored key and rebuilds the rows on each
 * reply. Saving a new address calls load() again once the server answers, so the list shows the
 * stored state after each add. In select mode each row returns its address and closes; otherwise
 * rows have no click handler.
 */
package com.garvevik.wenkor.activity.my.addr;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.WenkorActivity;
import com.garvevik.wenkor.data.Address;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.data.Response;
import com.garvevik.wenkor.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * The user's address book. Opened from the My page it lists the addresses and adds new ones; with
 * the int extra "select" = 1 a tapped address is answered as RESULT_OK with the String extras id,
 * name, addr and tel.
 */
public class ListActivity extends WenkorActivity {
	private LinearLayout list;
	/**
	 * True only when started with select = 1. It decides both the title and whether rows are
	 * clickable.
	 */
	private boolean select;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		select = getIntent().getIntExtra("select", 0) == 1;
		title.setTitle(select ? "选择收货地址" : "收货地址");
		title.setBack(null, null);
		title.setOk("新增", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				add();
			}
		});

		addSplit();
		ScrollView scroll = new ScrollView(this);
		list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(list, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		addItem(scroll, ViewGroup.LayoutParams.MATCH_PARENT);
		load();
	}

	private void load() {
		// The TypeToken carries the full generic type Response<List<Address>>, which a plain class
		// literal cannot express.
		Global.cache.queryResp("addr_list?key=" + Global.key, new TypeToken<Response<List<Address>>>() {
		}.getType(), new Cache.OnRespLoaded<List<Address>>() {
			@Override
			public int process(List<Address> items) {
				// Clearing first lets a reload after addr_add replace the rows instead of
				// appending duplicates.
				list.removeAllViews();
				for (Address a : items) {
					// A short divider goes only between rows, never before the first. Three
					// addresses give row, split, row, split, row.
					if (list.getChildCount() != 0)
						list.addView(createSplit(true));
					addAddress(a);
				}
				return 0;
			}
		});
	}

	private void addAddress(final Address a) {
		View v = LayoutInflater.from(this).inflate(R.layout.view_addr_item, list, false);
		((TextView) v.findViewById(R.id.name)).setText(a.name + "  " + a.tel);
		((TextView) v.findViewById(R.id.addr)).setText(a.area + " " + a.addr);
		if (select) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent data = new Intent();
					data.putExtra("id", a.id);
					data.putExtra("name", a.name);
					// The returned addr joins area and address with a space, the same way the row
					// shows it.
					data.putExtra("addr", a.area + " " + a.addr);
					data.putExtra("tel", a.tel);
					setResult(RESULT_OK, data);
					finish();
					Util.activityOutAnim(ListActivity.this);
				}
			});
		}
		list.addView(v);
	}

	/**
	 * Asks for name, tel, area and address in a dialog and saves them with addr_add; the dialog
	 * stays open until every field is filled.
	 */
	private void add() {
		final View form = LayoutInflater.from(this).inflate(R.layout.view_addr_edit, null);
		// The positive button gets a null listener here and its real one after show(). A builder
		// listener would always close the dialog, and getButton only returns the button once the
		// dialog is shown.
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("新增收货地址")
				.setView(form)
				.setPositiveButton("保存", null)
				.setNegativeButton("取消", null)
				.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = text(form, R.id.name);
				String tel = text(form, R.id.tel);
				String area = text(form, R.id.area);
				String addr = text(form, R.id.addr);
				// Fields are trimmed first, so a field of only spaces counts as empty and the
				// dialog stays open.
				if (name.isEmpty() || tel.isEmpty() || area.isEmpty() || addr.isEmpty()) {
					Toast.makeText(ListActivity.this, "请填写完整的收货信息", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					// Each field is URL-encoded as UTF-8 so spaces, '&' and non-ASCII text survive
					// in the query string. The returned id is used only as the signal to reload.
					Global.cache.querySimple("addr_add?key=" + Global.key
							+ "&name=" + URLEncoder.encode(name, "utf-8")
							+ "&tel=" + URLEncoder.encode(tel, "utf-8")
							+ "&area=" + URLEncoder.encode(area, "utf-8")
							+ "&addr=" + URLEncoder.encode(addr, "utf-8"), new Cache.OnRespLoaded<String>() {
						@Override
						public int process(String id) {
							load();
							return 0;
						}
					});
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// The dialog closes as soon as the request is sent, before any reply. The list
				// refreshes only when process runs.
				dialog.dismiss();
			}
		});
	}

	/**
	 * Text of the EditText with this id inside the dialog form, trimmed.
	 */
	private static String text(View form, int id) {
		return ((EditText) form.findViewById(id)).getText().toString().trim();
	}
}
