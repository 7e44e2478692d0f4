package com.garvevik.wenkor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garvevik.wenkor.data.Global;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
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
		throw new AssertionError("timed out; screen shows: " + texts(null));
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

	/** All visible texts under a view (the front activity's window when null), one string. */
	public static String texts(View v) {
		if (v == null) {
			Activity a = MyApplication.getCurrentActivity();
			if (a == null)
				return "";
			v = a.getWindow().getDecorView();
		}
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
}
