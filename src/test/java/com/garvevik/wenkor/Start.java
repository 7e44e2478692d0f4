/*
 * Starts the app under Robolectric the way a device launch would, from SplashActivity through the
 * guide (when shown) to MainActivity, printing each screen's texts and saving a PNG of the home
 * screen to target/screen.png. main runs the class through JUnitCore so the Robolectric runner,
 * graphics mode and screen qualifiers apply, and exits 0 only if start passed. find is a view-tree
 * search that StartTest and OrderTest also use.
 */
package com.garvevik.wenkor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.garvevik.wenkor.guide.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, as Android would: MyApplication, then the launcher
 * SplashActivity (and the guide on a first launch), then MainActivity against the backend at
 * -Dwenkor.server. Prints the texts on each screen and saves a PNG of the home screen.
 * Run by the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	public static void main(String[] args) {
		// Failures are printed and mapped to exit status 1.
		Result r = JUnitCore.runClasses(Start.class);
		for (Failure f : r.getFailures())
			System.out.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		System.out.println("[splash] " + AppTest.texts(splash));
		// The splash either starts the next screen or shows the guide pager; the wait ends on
		// whichever happens.
		AppTest.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null
				|| find(splash.getWindow().getDecorView(), ViewPager.class) != null);
		ViewPager guide = find(splash.getWindow().getDecorView(), ViewPager.class);
		if (guide != null) {
			// Each guide page is shown in turn, settling between pages, before leaving through the
			// last page's button.
			for (int i = 0; i < guide.getAdapter().getCount(); i++) {
				guide.setCurrentItem(i);
				AppTest.settle();
				System.out.println("[guide page " + (i + 1) + "]");
			}
			// The button that leaves the guide is the first child of the last child of the content
			// root's first view.
			View browse = ((ViewGroup) splash.getWindow().getDecorView().findViewById(android.R.id.content))
					.getChildAt(0);
			ViewGroup container = (ViewGroup) browse;
			ViewGroup buttons = (ViewGroup) container.getChildAt(container.getChildCount() - 1);
			buttons.getChildAt(0).performClick();
		}
		Activity main = AppTest.next(splash);
		AppTest.settle();
		// More than 40 characters of text is taken as a sign the home screen's data has arrived
		// before the texts are printed.
		AppTest.waitFor(() -> AppTest.texts(main).length() > 40);
		AppTest.settle();
		System.out.println("[" + main.getClass().getSimpleName() + "] " + AppTest.texts(main));
		File png = new File("target/screen.png");
		View root = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size and the whole tree is drawn into it.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved: " + png.getAbsolutePath());
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, Class<T> c) {
		// Depth-first search in child order: the start view itself counts, and the first match
		// wins; null when none matches.
		if (c.isInstance(v))
			return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), c);
				if (t != null)
					return t;
			}
		return null;
	}
}
