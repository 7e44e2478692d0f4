/*
 * Checks the launch path and the home screen's tabs. The first test resets MyApplication.isRunning
 * to simulate cold starts: the first shows a three-page guide whose dots hide on the last page and
 * whose button opens MainActivity; the second skips the guide and waits at least 2.5 seconds. The
 * second test switches tabs and shows that resuming with MyApplication.isFromSetup set opens the
 * "my" tab, clears the flag and, logged out, starts LoginActivity.
 */
package com.garvevik.wenkor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.garvevik.wenkor.activity.MainActivity;
import com.garvevik.wenkor.activity.login.LoginActivity;
import com.garvevik.wenkor.guide.CircleIndicator;
import com.garvevik.wenkor.guide.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {
	@Test
	public void firstLaunchGuidesThenLaterLaunchGoesHome() throws Exception {
		// Without resetting isRunning the splash would not behave as a fresh launch.
		MyApplication.isRunning = false;
		SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
		View root = s.getWindow().getDecorView();
		waitFor(() -> Start.find(root, ViewPager.class) != null);
		ViewPager pager = Start.find(root, ViewPager.class);
		CircleIndicator dots = Start.find(root, CircleIndicator.class);
		assertEquals(3, pager.getAdapter().getCount());
		assertTrue(dots.isShown());
		pager.setCurrentItem(2);
		settle();
		// The indicator dots are hidden on the last of the three pages, where the button shows.
		assertFalse(dots.isShown());
		ViewGroup c = (ViewGroup) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) c.getChildAt(c.getChildCount() - 1)).getChildAt(0).performClick();
		assertTrue(next(s) instanceof MainActivity);

		MyApplication.isRunning = false;
		long t = System.currentTimeMillis();
		SplashActivity s2 = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor(() -> shadowOf(s2).peekNextStartedActivity() != null);
		// On a later launch the splash waits at least 2500 ms before starting MainActivity, with
		// no guide shown.
		assertTrue(System.currentTimeMillis() - t >= 2500);
		assertNull(Start.find(s2.getWindow().getDecorView(), ViewPager.class));
		assertTrue(next(s2) instanceof MainActivity);
	}

	@Test
	public void homeTabsAndFromSetup() {
		// The controller is kept so the activity can be paused and resumed below.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity m = c.get();
		waitFor(() -> texts(m).contains("手工艺") && texts(m).contains("星河远航"));
		m.findViewById(R.id.tab_find).performClick();
		waitFor(() -> texts(m).contains("本周观影指南"));
		assertFalse(texts(m).contains("手工艺"));
		m.findViewById(R.id.tab_content).performClick();
		settle();
		assertFalse(texts(m).contains("本周观影指南"));
		MyApplication.isFromSetup = true;
		// Resuming with isFromSetup set must switch to the "my" tab and reset the flag to false.
		c.pause().resume();
		settle();
		assertTrue(texts(m).contains("我的订单"));
		assertFalse(texts(m).contains("星河远航") || MyApplication.isFromSetup);
		// logged out, the "my" page opens the login screen
		assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}
}
