/*
 * Builds the personal page shown as a fragment of the main screen. It inflates the layout, binds
 * six text fields and the avatar, and wires each entry so that it opens its own screen with the
 * shared in-animation. On every resume, user data flows from Global.info into the views, and then
 * from a fresh "me" request when a key exists. If there is no key when the view is built, a posted
 * task calls selectLast on the host and opens login. The balance, points and stub cells open
 * ScoreActivity with a request path that carries the key.
 */
package com.garvevik.wenkor.activity.my;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.MainActivity;
import com.garvevik.wenkor.activity.login.LoginActivity;
import com.garvevik.wenkor.activity.my.addr.ListActivity;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.data.Response;
import com.garvevik.wenkor.data.UserInfo;
import com.garvevik.wenkor.util.ImgUtil;
import com.garvevik.wenkor.util.Util;

/**
 * 我的(首页面上的)
 */
public class MyActivity extends Fragment {

	/**
	 * Request code for the account screen; onActivityResult matches it to refresh the avatar when
	 * that screen returns.
	 */
	private static final int MY_ACCOUNT = 1;
	private static final String TAG = "MyActivity";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.d(TAG, "onCreateView");
		return createMainView(inflater, container, savedInstanceState);
	}

	/**
	 * Handler bound to the looper of the thread that constructs the fragment; it is used only to
	 * defer the login redirect until after onCreateView returns.
	 */
	private Handler handler = new Handler();

	private TextView nameText, levelText, accountText, scoreText, ticketText,
			stubText;
	/**
	 * Writes the six header fields from info, turning numbers into strings by concatenation, so
	 * level 3 shows "Lv3"; the balance goes through Util.currencyString. A null info blanks every
	 * field so no values from an earlier user remain. createMainView must already have bound the
	 * fields.
	 */
	private void setUserInfo(UserInfo info) {
		if (info != null) {
			nameText.setText(info.name);
			levelText.setText("Lv" + info.level);
			accountText.setText(Util.currencyString(info.account));
			scoreText.setText("" + info.score);
			ticketText.setText("" + info.ticket);
			stubText.setText("" + info.stub);
		} else {
			nameText.setText("");
			levelText.setText("");
			accountText.setText("");
			scoreText.setText("");
			ticketText.setText("");
			stubText.setText("");
		}
	}

	private ImageView image;

	/**
	 * Inflates the page and binds the fields that setUserInfo and loadUserImage write. It then
	 * attaches a click handler to each entry. The view is inflated with attach set to false, so
	 * the fragment machinery adds it to container.
	 */
	private View createMainView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_my, container, false);

		image = (ImageView) view.findViewById(R.id.icon);
		nameText = (TextView) view.findViewById(R.id.name);
		levelText = (TextView) view.findViewById(R.id.level);
		accountText = (TextView) view.findViewById(R.id.account);
		scoreText = (TextView) view.findViewById(R.id.score);
		ticketText = (TextView) view.findViewById(R.id.ticket);
		stubText = (TextView) view.findViewById(R.id.stub);

		// 我的用户编辑
		view.findViewById(R.id.btn_myaccount).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								MyAccountActivity.class);
						// Started for a result so that onActivityResult can reload the avatar
						// after the account screen closes.
						startActivityForResult(intent, MY_ACCOUNT);
						Util.activityInAnim(getActivity());
					}
				});

		// 我的收藏
		view.findViewById(R.id.btn_favorite).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								FavoriteActivity.class);
						startActivity(intent);
						Util.activityInAnim(getActivity());
					}
				});

		// 设置
		view.findViewById(R.id.btn_setup).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								SetupActivity.class);
						startActivity(intent);
						Util.activityInAnim(getActivity());
					}
				});

		view.findViewById(R.id.sign).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SignActivity.class);
				startActivity(intent);
				Util.activityInAnim(getActivity());
			}
		});

		view.findViewById(R.id.my_ticket).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								TicketActivity.class);
						startActivity(intent);
						Util.activityInAnim(getActivity());
					}
				});

		view.findViewById(R.id.myorder).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								OrderActivity.class);
						startActivity(intent);
						Util.activityInAnim(getActivity());
					}
				});

		view.findViewById(R.id.mycode).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								CodeActivity.class);
						startActivity(intent);
						Util.activityInAnim(getActivity());
					}
				});

		view.findViewById(R.id.mypay).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the same screen as the order list, but the "ob" extra makes OrderActivity
				// show only the second order type, with no type buttons.
				Intent intent = new Intent(getActivity(), OrderActivity.class);
				intent.putExtra("ob", true);
				startActivity(intent);
				Util.activityInAnim(getActivity());
			}
		});

		view.findViewById(R.id.mymsg).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								MessageActivity.class);
						startActivity(intent);
						Util.activityInAnim(getActivity());
					}
				});

		view.findViewById(R.id.myaddr).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								ListActivity.class);
						startActivity(intent);
						Util.activityInAnim(getActivity());
					}
				});
		
		view.findViewById(R.id.dial).setOnClickListener(
				new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A two-item list dialog. Index 0 opens the dialer with a preset number
						// through the DIAL action, which still lets the user confirm before
						// calling; any other index just closes the dialog.
						Dialog dialog = new AlertDialog.Builder(getActivity())
								.setItems(
										new String[] { "拨打客服电话", "取消"},
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												switch (which) {
												case 0:
													startActivity(new Intent("android.intent.action.DIAL",Uri.parse("tel:02500000000")));
													break;
												default:
													break;
												}
											}
										}).create();

						// The window attributes are changed after create() and before show().
						// Gravity pins the dialog to the bottom, and clearing FLAG_DIM_BEHIND
						// keeps the page behind it undimmed.
						Window w = dialog.getWindow();
						WindowManager.LayoutParams wlp = w.getAttributes();
						wlp.gravity = Gravity.BOTTOM;
						wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
						w.setAttributes(wlp);
						dialog.show();
					}
				});

		((LinearLayout) scoreText.getParent())
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each number's clickable cell is its parent, so the cast assumes a
						// LinearLayout there. This cell uses the baseurl field, while the stub and
						// balance cells pass literal paths; ScoreActivity chooses its labels by
						// looking for "account?" or "stub?" in that path.
						ScoreActivity
								.show(getActivity(), baseurl + "?key="
										+ Global.key, "我的积分",
										"http://www.app.example/vantages.html",
										"积分说明");
					}
				});

		((LinearLayout) ticketText.getParent())
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								TicketActivity.class);
						startActivity(intent);
						Util.activityInAnim(getActivity());
					}
				});

		((LinearLayout) stubText.getParent())
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ScoreActivity.show(getActivity(), "stub?key="
								+ Global.key, "票根碎片",
								"http://www.app.example/stubPiece.html", "碎片说明");
					}
				});

		((LinearLayout) accountText.getParent())
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ScoreActivity
								.show(getActivity(), "account?key="
										+ Global.key, "账户余额",
										"http://www.app.example/balance.html",
										"余额说明");
					}
				});

		/* 提前登陆 */
		if (Global.key == null) {
			// Posting defers the redirect to a later loop pass, after the view has been returned;
			// the cast requires the host to be MainActivity. The key is checked only when the view
			// is built, so a later logout does not trigger this again here.
			handler.post(new Runnable() {
				@Override
				public void run() {
					((MainActivity) getActivity()).selectLast();
					LoginActivity.start(getActivity());
				}
			});
		}

		return view;
	}

	/**
	 * Path prefix for the points list; the key is appended at click time, so the request uses
	 * Global.key as it is at that moment.
	 */
	private String baseurl = "score_info";

	@Override
	public void onResume() {
		// The log message says onStart, but this is onResume; data reloads every time the page comes
		// back into view.
		Log.d(TAG, "onStart");
		super.onResume();
		loadData();
	}

	/**
	 * 加载用户数据
	 */
	private void loadData() {
		// Shows whatever Global.info already holds, so the header fills at once; when logged out
		// it stays blank.
		setUserInfo(Global.info);
		loadUserImage();
		
		if (Global.key == null) {
			return;
		}
		// With a key, the cache loads the "me" response. The callback then replaces Global.info
		// and redraws the header and avatar from the new data.
		Global.cache.loadResp("me?key=" + Global.key, new TypeToken<Response<UserInfo>>() {}.getType(), new Cache.OnRespLoaded<UserInfo>() {

			@Override
			public int process(UserInfo info) {
				Global.saveData();
				Global.info = info;
				setUserInfo(Global.info);
				loadUserImage();
				return 0;
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the account screen's return is handled here, and resultCode is ignored; the text
		// fields are refreshed by loadData in onResume.
		switch (requestCode) {
		case MY_ACCOUNT:
			loadUserImage();
			break;
		default:
			break;
		}
	}
	
	private void loadUserImage() {
		// With no user, the default icon is shown; a user without an img leaves the current
		// drawable untouched. Loaded bitmaps are scaled to 200 by 200 before rounding, so every
		// avatar is rounded at the same size.
		if(Global.info == null) {
			image.setImageResource(R.drawable.mypage_icon_bg);
		} else if(Global.info.img != null) {
			Global.cache.loadBitmaps(image, Global.info.img, new Cache.OnImageLoaded() {

				@Override
				public Bitmap process(Bitmap bmp) {
					return ImgUtil.genRoundBitmap(Bitmap.createScaledBitmap(bmp, 200, 200, true));
				}
			});
		}
	}
	

}
