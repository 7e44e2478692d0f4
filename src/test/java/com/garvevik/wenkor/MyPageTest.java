/*
 * Drives the "my" tab of MainActivity and the account screens reached from it, checking both what
 * the screens show and what the backend then records. my() logs in, opens the tab and returns once
 * Global.info is set and its name is on screen; account() builds on it to open MyAccountActivity,
 * and most tests start from one of the two. Server state is read back through the `me` endpoint
 * with Global.key, and request counts tie each UI action to the calls it caused. webpost stands
 * apart: it runs Cache.webpost against a local HttpServer.
 */
package com.garvevik.wenkor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.garvevik.wenkor.activity.MainActivity;
import com.garvevik.wenkor.activity.my.*;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.util.Util;
import com.garvevik.wenkor.view.BarButtonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;

/** The "my" tab and its screens, logged in as the first seed user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyPageTest extends AppTest {
	/** The home screen showing the "my" tab once `me` has answered. */
	static MainActivity my() {
		login();
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.tab_my).performClick();
		// Both conditions are needed: Global.info alone can be set before the tab has put the
		// user's name into the main frame.
		waitFor(() -> Global.info != null && texts(m.findViewById(R.id.main_frame)).contains(Global.info.name));
		return m;
	}

	@Test
	public void myPage() {
		MainActivity m = my();
		// Expected values come from the backend's `me` reply under "data", so the assertion
		// follows whatever the seed user holds rather than fixed numbers.
		JsonObject me = new Gson().fromJson(get("me?key=" + Global.key), JsonObject.class).getAsJsonObject("data");
		String t = texts(m.findViewById(R.id.main_frame));
		// The order asserted is name, level and sign-in, then balance, points, tickets and stub
		// fragments, each value before its label; only account goes through Util.currencyString,
		// the others are the raw JSON elements.
		assertTrue(t, t.contains(me.get("name").getAsString() + " | Lv" + me.get("level").getAsString() + " | 签到 | "
				+ Util.currencyString(me.get("account").getAsInt()) + " | 余额 | " + me.get("score") + " | 积分 | "
				+ me.get("ticket") + " | 票券 | " + me.get("stub") + " | 票根碎片"));
		ImageView icon = (ImageView) m.findViewById(R.id.icon);
		// The avatar's pixels are read only once the ImageView holds a BitmapDrawable, since
		// getBitmap needs that type.
		waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
		Bitmap b = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		// The top byte of a pixel is its alpha: the corner at (2,2) must be fully transparent and
		// the point at (100,100) fully opaque, so the image is cut away at its corner but drawn in
		// its body.
		assertEquals(0, b.getPixel(2, 2) >>> 24);
		assertEquals(255, b.getPixel(100, 100) >>> 24);

		// rows and to are parallel arrays: clicking rows[i] must start to[i]. Several rows share a
		// target, e.g. myorder and mypay both open OrderActivity, and score, stub and account all
		// open ScoreActivity. A new row needs an entry at the same index in both arrays.
		int[] rows = { R.id.btn_myaccount, R.id.btn_favorite, R.id.btn_setup, R.id.sign, R.id.my_ticket, R.id.myorder,
				R.id.mycode, R.id.mypay, R.id.mymsg, R.id.myaddr, R.id.score, R.id.stub, R.id.account, R.id.ticket };
		Class<?>[] to = { MyAccountActivity.class, FavoriteActivity.class, SetupActivity.class, SignActivity.class,
				TicketActivity.class, OrderActivity.class, CodeActivity.class, OrderActivity.class, MessageActivity.class,
				com.garvevik.wenkor.activity.my.addr.ListActivity.class, ScoreActivity.class, ScoreActivity.class,
				ScoreActivity.class, TicketActivity.class };
		for (int i = 0; i < rows.length; i++) {
			// Some ids name a child whose parent holds the click listener, so the click goes to
			// the parent when the view has none of its own.
			View v = m.findViewById(rows[i]);
			(v.hasOnClickListeners() ? v : (View) v.getParent()).performClick();
			// getNextStartedActivity removes the intent it returns, so each round sees only the
			// start its own click caused.
			assertEquals(to[i].getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		}
		m.findViewById(R.id.dial).performClick();
		// The dial button opens a list dialog; its first item must start ACTION_DIAL with a tel:
		// Uri.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent dial = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:02500000000", dial.getAction() + " " + dial.getData());
	}

	/**
	 * Returns the middle pixel with its alpha forced to 0xff, so it can be compared with an opaque
	 * Color constant such as Color.RED (0xffff0000) whatever alpha the decoded image kept.
	 */
	static int centre(ImageView v) {
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) | 0xff000000;
	}

	@Test
	public void avatar() throws Exception {
		MainActivity m = my();
		m.findViewById(R.id.btn_myaccount).performClick();
		// peek leaves the intent queued for next(m); the kept intent is used at the end to hand
		// MainActivity a result as if the account screen had returned.
		Intent toAccount = shadowOf(m).peekNextStartedActivity();
		MyAccountActivity acc = next(m);
		ImageView row = ((BarButtonView) acc.findViewById(R.id.icon)).getRightImage();
		ContentValues pic = new ContentValues();
		pic.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// The inserted MediaStore row supplies a content Uri to return as the picked image.
		Uri picked = acc.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pic);
		int[] colours = { Color.RED, Color.BLUE };
		// One round per dialog item (index 0, then 1), each ending in a different solid colour, so
		// the second upload can be told from the first.
		for (int i = 0; i < 2; i++) {
			click(acc, "头像");
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
			Intent pick = shadowOf(acc).getNextStartedActivityForResult().intent;
			// Answering the picker with the Uri must make the screen start a crop request next.
			shadowOf(acc).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
			Intent crop = shadowOf(acc).getNextStartedActivityForResult().intent;
			assertEquals("com.android.camera.action.CROP", crop.getAction());
			// The crop intent names its output file in EXTRA_OUTPUT; the test writes a 120×120 PNG
			// there in place of the crop app.
			File f = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			Bitmap img = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
			img.eraseColor(colours[i]);
			try (FileOutputStream out = new FileOutputStream(f)) {
				img.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			// The crop result carries no data, so the screen has to read the file written above.
			shadowOf(acc).receiveResult(crop, Activity.RESULT_OK, null);
			final int n = i + 1;
			// n is a final copy for the lambda; the count must equal the round number, so each
			// round makes one upload.
			waitFor(() -> count("POST /update_icon") == n);
			assertEquals(colours[i], centre(row));
		}
		// After both uploads the server's record of the user points at an avatar path.
		assertTrue(get("me?key=" + Global.key).contains("avatar/1.jpg"));
		shadowOf(m).receiveResult(toAccount, Activity.RESULT_OK, null);
		ImageView icon = (ImageView) m.findViewById(R.id.icon);
		// Blue above 200 and red below 60 means MainActivity now shows the second (blue) upload,
		// not the red one or an older picture.
		waitFor(() -> Color.blue(centre(icon)) > 200 && Color.red(centre(icon)) < 60);
		login("13800000002", "654321"); // the next user on this phone has a picture of their own
		MainActivity m2 = Robolectric.buildActivity(MainActivity.class).setup().get();
		m2.findViewById(R.id.tab_my).performClick();
		// Blue below 200 checks that the next user's own picture is shown, not the blue avatar the
		// previous user left on this device.
		waitFor(() -> Global.info != null && Global.info.mobile.equals("13800000002")
				&& ((ImageView) m2.findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable
				&& Color.blue(centre(m2.findViewById(R.id.icon))) < 200);
	}

	@Test
	public void sex() {
		MyAccountActivity acc = account();
		click(acc, "性别");
		// Item 1 of the sex dialog must show "女" at once and reach the server as sexual 2.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals("女", ((BarButtonView) acc.findViewById(R.id.sex)).getRightText());
		waitFor(() -> get("me?key=" + Global.key).contains("\"sexual\":2"));
	}

	static MyAccountActivity account() {
		MainActivity m = my();
		m.findViewById(R.id.btn_myaccount).performClick();
		return next(m);
	}

	@Test
	public void nickname() {
		MyAccountActivity acc = account();
		String shown = "文客小王";
		// The first name equals the one shown, so no update is sent; the second changes it and the
		// third changes it back, which is why the count below is 2.
		for (String name : new String[] { "文客小王", "老李Leo", "文客小王" }) {
			click(acc, "昵称");
			Intent i = shadowOf(acc).peekNextStartedActivity();
			ModifyNicknameActivity edit = next(acc);
			EditText field = (EditText) edit.findViewById(R.id.modify_new_nick_name_text);
			assertEquals(shown, field.getText().toString());
			field.setText(name);
			edit.findViewById(R.id.modify_new_nick_ok).performClick();
			assertTrue(edit.isFinishing());
			// Clearing toasts first keeps the wait below from matching a toast left by an earlier
			// round.
			ShadowToast.reset();
			// The editor's result is handed back to the account screen by hand, using the intent
			// peeked before it started.
			shadowOf(acc).receiveResult(i, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
			if (!name.equals(shown)) {
				waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
				assertTrue(get("me?key=" + Global.key).contains("\"name\":\"" + name + "\""));
			}
			shown = name;
		}
		// Only the two rounds that changed the name may call update_nickname.
		assertEquals(2, count("update_nickname"));
		assertEquals("文客小王", ((BarButtonView) acc.findViewById(R.id.nickname)).getRightText());
	}

	@Test
	public void bind() {
		MyAccountActivity acc = account();
		click(acc, "账号绑定");
		BindActivity b = next(acc);
		click(b, "QQ");
		// Clicking QQ must mark it bound on screen and set qq to 1 on the server.
		waitFor(() -> texts(b).contains("QQ | 已绑定"));
		assertTrue(get("me?key=" + Global.key).contains("\"qq\":1"));
		click(b, "微信");
		assertEquals("请安装微信", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void history() {
		MainActivity m = my();
		// Each row holds the label to click, a heading the history must show, an entry expected on
		// its first page, and a fragment the btnOk screen's url must contain.
		String[][] rows = { { "积分", "积分明细", "评论奖励", "vantages" }, { "票根碎片", "票根碎片明细", "购票获得", "stubPiece" },
				{ "余额", "账户明细", "账户充值", "balance" } };
		for (String[] r : rows) {
			click(m, r[0]);
			ScoreActivity s = next(m);
			ScrollView sv = (ScrollView) s.findViewById(R.id.scroll);
			waitFor(() -> texts(sv).contains(r[2]));
			assertTrue(texts(sv).contains(r[1]));
			// Only the points history is checked for paging: the registration entry is not on the
			// first page and must appear after scrolling down.
			if (r == rows[0]) {
				assertFalse(texts(sv).contains("注册赠送"));
				scrollDown(sv);
				waitFor(() -> texts(sv).contains("注册赠送"));
			}
			s.findViewById(R.id.btnOk).performClick();
			assertTrue(shadowOf(s).getNextStartedActivity().getStringExtra("url").contains(r[3]));
		}
	}

	@Test
	public void webpost() throws Exception { // a POST as the avatar upload makes, with a type and a long Chinese reply
		String text = "文客".repeat(1500);
		String[] type = new String[1];
		// Port 0 lets the system pick a free port, read back below through getAddress.
		HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		s.createContext("/", ex -> {
			// The request body is read in full before replying; type is a one-element array so the
			// handler lambda can pass the header out.
			ex.getRequestBody().readAllBytes();
			type[0] = ex.getRequestHeaders().getFirst("Content-Type");
			// The length sent is in bytes: 3000 Chinese characters make 9000 UTF-8 bytes, so a
			// reply read short or decoded in pieces would fail the equality below.
			byte[] b = text.getBytes("utf-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		s.start();
		try {
			String got = Cache.webpost("http://localhost:" + s.getAddress().getPort() + "/update_icon", "image/jpeg", new byte[] { 1 });
			assertEquals("image/jpeg", type[0]);
			assertEquals(text, got);
		} finally {
			s.stop(0);
		}
	}
}
