package com.garvevik.wenkor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garvevik.wenkor.common.net.NetHelper;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.util.Util;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import backend.Server;

/**
 * Shared set-up of the job tests: the backend replacement on a free port of this machine, a clean
 * session, and small helpers to wait for the app's background work and follow its intents.
 */
public abstract class AppTest {
	protected static Server server;

	@BeforeClass
	public static void startServer() {
		server = Server.start(0);
		System.setProperty("wenkor.server", "http://localhost:" + server.port());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void clearSession() {
		Global.key = null;
		Global.info = null;
		MyApplication.isFromSetup = false;
	}

	/**
	 * Lets the app's background work (AsyncTasks, Volley requests) end inside the test that started
	 * it. An answer that reached the main looper while the next test sets up would run there before
	 * that test's application exists.
	 */
	@After
	public void finishBackgroundWork() {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		Set<?> requests = NetHelper.hadInstance() ? ReflectionHelpers.getField(
				ReflectionHelpers.getField(NetHelper.getInstance(null), "mRequestQueue"), "mCurrentRequests")
				: Collections.emptySet();
		int[] quiet = { 0 }; // checks in a row that found nothing running
		waitFor(() -> {
			synchronized (requests) {
				quiet[0] = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && requests.isEmpty() ? quiet[0] + 1 : 0;
			}
			return quiet[0] == 5;
		});
	}

	/** Runs the main looper until the condition holds, while network threads answer. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		Activity a = MyApplication.getCurrentActivity();
		throw new AssertionError("timed out; screen shows: " + (a == null ? "" : texts(a)));
	}

	/** Lets pending requests finish: waits until the looper stays quiet for a while. */
	public static void settle() {
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that the given one asked for, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		if (i == null)
			throw new AssertionError("no activity started from " + from.getClass().getSimpleName());
		try {
			Class<T> c = (Class<T>) Class.forName(i.getComponent().getClassName());
			return Robolectric.buildActivity(c, i).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Scrolls to the end; the next frame Android draws would tell the scroll listeners. */
	public static void scrollDown(ScrollView sv) {
		sv.scrollTo(0, sv.getChildAt(0).getHeight());
		ReflectionHelpers.callInstanceMethod(sv.getViewTreeObserver(), "dispatchOnScrollChanged");
	}

	/** All visible texts on an activity's screen, one string. */
	public static String texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	/** All visible texts under a view, one string. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append(" | ");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Clicks the view showing a text that matches, or its nearest clickable parent, and lets it answer. */
	public static void click(Activity a, String re) {
		clickable(a, re).performClick();
		settle();
	}

	/** The view showing a text that matches the regular expression whole, or its nearest clickable parent. */
	public static View clickable(Activity a, String re) {
		View v = find(a.getWindow().getDecorView(), re);
		if (v == null)
			throw new AssertionError("no " + re + " in " + texts(a));
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		return v;
	}

	private static View find(View v, String re) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().matches(re))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), re);
			if (f != null)
				return f;
		}
		return null;
	}

	/** What the activity started last: the screen and its extras, or the action and its data. */
	public static String went(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i.getComponent() == null ? i.getAction() + " " + i.getData() : i.getComponent().getShortClassName() + " " + i.getExtras();
	}

	/** One GET to the backend replacement, as set-up outside the app (e.g. a login key). */
	public static String get(String path) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.port() + "/" + path).openConnection();
			BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "utf-8"));
			StringBuilder sb = new StringBuilder();
			for (String l; (l = r.readLine()) != null;)
				sb.append(l);
			return sb.toString();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** How many requests in the backend's log hold the given text, e.g. "GET /sign?". */
	public static long count(String request) {
		return server.log().stream().filter(l -> l.contains(request)).count();
	}

	/** Logs in at the backend as set-up outside the app: its key into Global.key. */
	public static void login(String uid, String pwd) {
		Global.key = get("login?uid=" + uid + "&pwd=" + Util.MD5(pwd + ":wenkor")).replaceAll(".*\"data\":\"(\\w+)\".*", "$1");
	}

	/** Logs in as the first seed user. */
	public static void login() {
		login("13800000001", "123456");
	}
}
