/*
 * Drives login, registration, password recovery and change, mobile change and logout through the
 * real activities under Robolectric, against the backend replacement that AppTest starts. my()
 * opens the "my" tab and, when no key is set, builds the LoginActivity it starts. newUser sets a
 * key directly, so the tab shows the account instead. SMS codes are read from the backend's
 * request log.
 */
package com.garvevik.wenkor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.garvevik.wenkor.activity.MainActivity;
import com.garvevik.wenkor.activity.WebViewActivity;
import com.garvevik.wenkor.activity.login.*;
import com.garvevik.wenkor.activity.my.MyAccountActivity;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.guide.SplashActivity;
import com.garvevik.wenkor.util.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

/** Login, registration and the account's password and mobile, from the "my" tab. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {
	/**
	 * JUnit builds a new instance for each test, so each test drives its own MainActivity, which
	 * is set up only inside my().
	 */
	ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class);
	/**
	 * Set by my(); the recovery test delivers the login screen's return intent through it.
	 */
	ActivityController<LoginActivity> lc;

	/** The home screen on the "my" tab: logged out, the login screen it opens. */
	LoginActivity my() {
		home.setup().get().findViewById(R.id.tab_my).performClick();
		settle();
		// With a key already set, no login screen is started, so there is none to build and null
		// is returned.
		if (Global.key != null)
			return null;
		lc = Robolectric.buildActivity(LoginActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup();
		return lc.get();
	}

	/** Back home as the started intent asks (CLEAR_TOP|SINGLE_TOP: the same MainActivity). */
	String back(Activity from, String name) {
		// Pauses home, delivers the intent the finishing screen started, resumes home and waits
		// for the given user name to show.
		home.pause().newIntent(shadowOf(from).getNextStartedActivity()).resume();
		waitFor(() -> texts(home.get()).contains(name));
		return Global.key;
	}

	static void set(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static void login(Activity l, String uid, String pwd) {
		set(l, R.id.uid, uid);
		set(l, R.id.pwd, pwd);
		l.findViewById(R.id.ok).performClick();
	}

	static void toast(String s) {
		waitFor(() -> s.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The last code texted to a mobile. */
	static String code(String m) {
		String c = null;
		for (String l : server.log())
			if (l.startsWith("SMS " + m))
				c = l.substring(16);
		return c;
	}

	/** Asks for a code, waits for the countdown, enters the code and confirms. */
	static void verify(Activity v, String m) {
		set(v, R.id.mobile, m);
		TextView send = (TextView) v.findViewById(R.id.send);
		send.performClick();
		// The send button disables itself once its countdown starts; only after that is the code
		// read from the log.
		waitFor(() -> !send.isEnabled());
		set(v, R.id.vcode, code(m));
		v.findViewById(R.id.ok).performClick();
	}

	static void started(Activity a) {
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
	}

	static String pwd(String p) {
		// Same hashing as AppTest.login: the MD5 of the password with ":wenkor" appended.
		return Util.MD5(p + ":wenkor");
	}

	/** A new user registered at the backend, logged in; its name on the "my" page. */
	static String newUser(String m) throws Exception {
		get("send_vcode?mobile=" + m + "&reg=1");
		// The register answer's data field is the session key; putting it straight into Global.key
		// makes the app start logged in.
		Global.key = new JSONObject(get("register?mobile=" + m + "&vcode=" + code(m) + "&pwd=" + pwd("abc123") + "&model=x")).getString("data");
		// Takes the last four digits: 13900000001 gives 文客0001, the name the registration test
		// waits for.
		return "文客" + m.substring(7);
	}

	@Test
	public void passwordLogin() {
		LoginActivity l = my();
		login(l, "13800000001", "111111");
		toast("用户名或密码错误");
		assertNull(Global.key);
		login(l, "13800000001", "123456");
		waitFor(() -> Global.key != null);
		String key = Global.key;
		// a restart: a new MyApplication reads the kept key
		Global.key = null;
		MyApplication app = new MyApplication();
		// Application.attach is not public, so it is called by reflection to give the new instance
		// a base context before onCreate reads the kept key.
		ReflectionHelpers.callInstanceMethod(android.app.Application.class, app, "attach",
				ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
		app.onCreate();
		assertEquals(key, Global.key);
		back(l, "文客小王");
	}

	@Test
	public void qqAndWeChatLogin() {
		LoginActivity l = my();
		click(l, "微信");
		// The WeChat button only produces the install-prompt toast here, while the QQ button ends
		// with a key.
		assertEquals("请安装微信", ShadowToast.getTextOfLatestToast());
		click(l, "QQ");
		waitFor(() -> Global.key != null);
		back(l, "QQ用户");
	}

	@Test
	public void registration() {
		LoginActivity l = my();
		click(l, "注册");
		VerifyMobileActivity v = next(l);
		set(v, R.id.mobile, "1390000");
		v.findViewById(R.id.send).performClick();
		// A 7-digit mobile is refused before any code is asked for.
		assertEquals("手机号码小于11位", ShadowToast.getTextOfLatestToast());
		v.findViewById(R.id.user_agreement).performClick();
		WebViewActivity w = next(v);
		assertEquals("http://www.ticketapp.example/sevRules.html", shadowOf(Start.find(w.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		verify(v, "13900000001");
		TextView send = (TextView) v.findViewById(R.id.send);
		// The countdown starts at 100, and one second of main-looper time takes it to 99.
		assertEquals("100", send.getText());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("99", send.getText());
		started(v);
		RegisterPwd1Activity p = next(v);
		EditText e = (EditText) p.findViewById(R.id.password);
		e.setText("abc123");
		// The password field hides its text until tbutton switches it to plain text.
		assertNotEquals("abc123", e.getTransformationMethod().getTransformation(e.getText(), e).toString());
		p.findViewById(R.id.tbutton).performClick();
		assertEquals("abc123", e.getTransformationMethod().getTransformation(e.getText(), e).toString());
		p.findViewById(R.id.ok).performClick();
		toast("注册成功");
		back(p, "文客0001");
	}

	@Test
	public void recoveryThenNewPasswordLogsIn() {
		LoginActivity l = my();
		click(l, "忘记密码？");
		VerifyMobileActivity v = next(l);
		verify(v, "13800000002");
		started(v);
		RegisterPwd1Activity p = next(v);
		set(p, R.id.password, "new654");
		p.findViewById(R.id.ok).performClick();
		// back on the same login screen (CLEAR_TOP|SINGLE_TOP), still logged out
		lc.newIntent(shadowOf(p).getNextStartedActivity());
		settle();
		assertNull(shadowOf(l).getNextStartedActivity());
		login(l, "13800000002", "654321");
		toast("用户名或密码错误");
		login(l, "13800000002", "new654");
		waitFor(() -> Global.key != null);
	}

	/** The account page of a new user, from the "my" page. */
	MyAccountActivity account(String m) throws Exception {
		String name = newUser(m);
		my();
		waitFor(() -> texts(home.get()).contains(name));
		home.get().findViewById(R.id.btn_myaccount).performClick();
		return next(home.get());
	}

	@Test
	public void changePassword() throws Exception {
		MyAccountActivity a = account("13900000003");
		click(a, "修改密码");
		RegisterPwd2Activity p = next(a);
		set(p, R.id.password, "abc123");
		set(p, R.id.pwd2, "xyz789");
		p.findViewById(R.id.ok).performClick();
		toast("密码修改成功");
		// Checked at the backend directly: the new password logs in with status 0, and the old one
		// no longer does.
		assertTrue(get("login?uid=13900000003&pwd=" + pwd("xyz789")).contains("\"status\":0"));
		assertFalse(get("login?uid=13900000003&pwd=" + pwd("abc123")).contains("\"status\":0"));
	}

	@Test
	public void changeMobile() throws Exception {
		MyAccountActivity a = account("13900000004");
		a.findViewById(R.id.mobile).performClick();
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		VerifyMobileActivity v = Robolectric.buildActivity(VerifyMobileActivity.class, i).setup().get();
		// The current mobile is verified first; then, once the send button is enabled again, the
		// new one.
		verify(v, "13900000004");
		waitFor(() -> v.findViewById(R.id.send).isEnabled());
		verify(v, "13900000014");
		waitFor(v::isFinishing);
		// The screen's result is handed back to the account screen by hand, and the account screen
		// then shows the new mobile.
		shadowOf(a).receiveResult(i, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
		waitFor(() -> "13900000014".equals(Global.info.mobile));
		assertTrue(texts(a).contains("13900000014"));
	}

	@Test
	public void logout() throws Exception {
		// the app came in through the splash before
		MyApplication.isRunning = true;
		// Stores the first-time preference as false, so the splash does not treat this as a first
		// start.
		MyApplication.instance().savePreference("app_key_first_time_1", false);
		newUser("13900000005");
		my();
		home.get().findViewById(R.id.btn_setup).performClick();
		Activity s = next(home.get());
		click(s, "退出登录");
		// the splash goes home at once and, finished, is stopped
		ActivityController<SplashActivity> sc = Robolectric.buildActivity(SplashActivity.class, shadowOf(s).getNextStartedActivity()).setup();
		Activity main = next(sc.pause().stop().get());
		assertTrue(main instanceof MainActivity);
		settle();
		assertTrue(texts(main).contains("我的订单"));
		// The home screen starts the login screen, and after reloading the stored data the key is
		// gone.
		assertTrue(next(main) instanceof LoginActivity);
		Global.loadData();
		assertNull(Global.key);
	}
}
