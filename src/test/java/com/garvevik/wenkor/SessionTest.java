/*
 * Checks the session rules in Global and the app's reaction to a key the server does not know. The
 * first test writes preferences directly, then uses Global.loadData and Global.saveData to show
 * that a key past its timeout is not restored while a freshly saved one is. The second sets an
 * unknown key and opens the "my" tab, which must end the session and start LoginActivity.
 */
package com.garvevik.wenkor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garvevik.wenkor.activity.MainActivity;
import com.garvevik.wenkor.activity.login.LoginActivity;
import com.garvevik.wenkor.data.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The session rules that every logged-in job rests on. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppTest {
	@Test
	public void keyIsRestoredOnlyBeforeItsTimeout() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		// A timeout one second in the past makes the stored key stale.
		p.edit().putString("key", "k1").putLong("timeout", System.currentTimeMillis() - 1000).commit();
		Global.loadData();
		assertNull(Global.key);
		Global.key = "k2";
		// Saving and reloading must bring the new key back, so saveData stores a key that is still
		// within its timeout.
		Global.saveData();
		Global.key = null;
		Global.loadData();
		assertEquals("k2", Global.key);
	}

	@Test
	public void unknownKeyEndsTheSessionAndOpensLogin() {
		// A key the backend never issued; the "my" tab's request must fail with the timeout toast,
		// clear Global.key and open login.
		Global.key = "0123456789abcdef";
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.tab_my).performClick();
		waitFor(() -> "会话已超时".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(Global.key);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}
}
