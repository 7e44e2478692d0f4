/*
 * Drives MainActivity's content tab under Robolectric, checking the paged catalogue, the category
 * bars, pull-to-refresh, the search and filter popup, a content's detail screen and which screen
 * its buy button opens. Every test calls home() first, which builds the activity and waits until
 * two pages of cards are in the list, so later card indices point at loaded cards. The fields m
 * and list are set by home() and read by tap() and buy(), so those helpers only work after it.
 * Started screens are checked through went() and request counts through count(), from the shared
 * base class.
 */
package com.garvevik.wenkor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnScrollChangedListener;
import android.widget.EditText;
import android.widget.ImageView;

import com.garvevik.wenkor.activity.MainActivity;
import com.garvevik.wenkor.activity.ShareWindow;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.util.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;

/** The content tab's catalogue, its search and filter, and a content's detail. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest extends AppTest {
	/**
	 * The activity under test, replaced on each home() call; null until then.
	 */
	MainActivity m;
	/**
	 * The content list inside m, read by index to click cards, so its order matters to the tests.
	 */
	ViewGroup list;

	/**
	 * Waits for a card of the first page, then scrolls to the bottom so a second page is asked
	 * for, and waits for a card from it.
	 */
	void home() {
		m = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = m.findViewById(R.id.content);
		waitFor(() -> texts(list).contains("城市灯光节"));
		scrollDown(m.findViewById(R.id.scroll)); // page 2
		waitFor(() -> texts(list).contains("青瓷茶盏"));
	}

	/**
	 * Clicks the i-th button in the container of the given bar; tap(R.id.buttonbar, 1) picks the
	 * category after 推荐.
	 */
	void tap(int bar, int i) {
		((ViewGroup) m.findViewById(bar).findViewById(R.id.container)).getChildAt(i).performClick();
	}

	@Test
	public void catalogue() throws Exception {
		home();
		// Request count with both pages loaded, compared after a further scroll to show that no
		// third page is fetched.
		long n = count("GET /content?");
		scrollDown(m.findViewById(R.id.scroll)); // page 2 was the last: no more
		// Lets pending work finish before comparing, so a late request for another page would be
		// counted.
		settle();
		assertEquals(n, count("GET /content?"));
		assertTrue(texts(m.findViewById(R.id.buttonbar)).startsWith("推荐 | 电影 | 演出 | 手工艺 | "));
		// The first card opens DetailActivity with its id, type and price as extras, as rendered
		// by went().
		list.getChildAt(0).performClick();
		assertEquals(".activity.content.DetailActivity Bundle[{id=201, type=0, price=4500}]", went(m));
		list.getChildAt(4).performClick(); // 城市灯光节 has its own page
		// The pattern accepts any port, so the assertion does not depend on the port the test
		// server listens on.
		assertTrue(went(m).matches(".activity.WebViewActivity Bundle\\[\\{url=http://localhost:\\d+/isv/304.html}]"));
		tap(R.id.buttonbar, 1);
		waitFor(() -> texts(list).contains("老城故事"));
		assertEquals("正在热映 | 即将上映 | ", texts(m.findViewById(R.id.buttonbar2)));
		// The card from page 2 of the default list is gone, so choosing a category replaces the
		// list rather than adding to it.
		assertFalse(texts(list).contains("青瓷茶盏"));
		tap(R.id.buttonbar2, 1);
		waitFor(() -> texts(list).startsWith("深海密码"));
		assertFalse(texts(list).contains("星河远航"));

		SwipeRefreshLayout swipe = m.findViewById(R.id.swipe);
		// Down at y=10, a move to y=40 past the touch slop, a move to y=800, then up at 800: a
		// pull long enough to start a refresh.
		int[] act = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 4; i++)
			swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, act[i], 100, i == 0 ? 10 : i == 1 ? 40 : 800, 0));
		assertTrue(swipe.isRefreshing());
		// The host runs no view animation: end the spinner's move as its last frame would.
		Method end = View.class.getDeclaredMethod("onAnimationEnd");
		end.setAccessible(true);
		end.invoke(swipe.getChildAt(1));
		waitFor(() -> !swipe.isRefreshing());
		// Two requests for id=22, one from picking the tab and one from the refresh, so the
		// refresh asked again for the chosen selection and not for the default list.
		assertEquals(2, count("GET /content?id=22&"));
		assertTrue(texts(list).startsWith("深海密码"));
	}

	@Test
	public void searchAndFilter() {
		// A static "lon,lat" string read by the nearest-first sort; it is cleared at the end of
		// the test because it outlives the activity.
		Location.location = "118.731,32.005"; // by 河西青少年剧场
		home();
		m.findViewById(R.id.filter).performClick();
		// The same content view w is clicked again after the popup is shown a second time, so this
		// relies on the popup keeping its view.
		View w = shadowOf(m.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) w.findViewById(R.id.edit)).setText("茶");
		// Advances the main looper two seconds so a delayed search on the typed text has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> texts(list).contains("青瓷茶盏"));
		assertTrue(texts(list).startsWith("话剧《茶馆新说》"));
		assertFalse(texts(list).contains("星河远航"));
		((EditText) w.findViewById(R.id.edit)).setText("");
		w.findViewById(R.id.t2).performClick(); // 今天
		w.findViewById(R.id.s2).performClick(); // 价格最低
		// The list is only checked after dismissing, once the chosen date and sort have taken
		// effect.
		shadowOf(m.getApplication()).getLatestPopupWindow().dismiss();
		waitFor(() -> texts(list).startsWith("熊猫奇遇记"));
		assertFalse(texts(list).contains("小王子"));
		m.findViewById(R.id.filter).performClick();
		w.findViewById(R.id.t1).performClick(); // 全部
		w.findViewById(R.id.s3).performClick(); // 离我最近
		shadowOf(m.getApplication()).getLatestPopupWindow().dismiss();
		waitFor(() -> texts(list).startsWith("儿童剧《小王子》"));
		Location.location = "";
	}

	/**
	 * The drawable resource the fav button's background was made from, compared with content_fav
	 * and content_fav_down to tell the favourite state.
	 */
	static int fav(Activity d) {
		return shadowOf(d.findViewById(R.id.fav).getBackground()).getCreatedFromResId();
	}

	/**
	 * Returns the first row of the buttons group whose text contains text; the loop has no bound,
	 * so callers must pass text that one of the rows shows.
	 */
	static View row(Activity d, String text) {
		ViewGroup g = d.findViewById(R.id.buttons);
		for (int i = 0;; i++)
			if (texts(g.getChildAt(i)).contains(text))
				return g.getChildAt(i);
	}

	@Test
	public void detail() {
		// Logged in before opening the detail, since the favourite and comment steps below need a
		// user.
		login();
		home();
		list.getChildAt(3).performClick();
		Activity d = next(m);
		View info = d.findViewById(R.id.infoview);
		// Waits for both the phone number and the image, so the detail's data and its picture have
		// both loaded.
		waitFor(() -> texts(info).contains("025-86000033") && ((ImageView) d.findViewById(R.id.img)).getDrawable() != null);
		for (String t : new String[] {"儿童剧《小王子》 | 儿童剧 | 儿童剧 | 亲子 | ", "¥80-150", "河西青少年剧场\n南京市建邺区", "暂无评论"})
			assertTrue(t, texts(info).contains(t));
		assertTrue(texts(info).matches("(?s).* \\| 20\\d\\d\\.\\d\\d\\.\\d\\d - 20.*"));
		assertEquals(R.drawable.content_fav, fav(d));
		d.findViewById(R.id.fav).performClick();
		waitFor(() -> fav(d) == R.drawable.content_fav_down);

		d.findViewById(R.id.comment).performClick();
		Activity f = next(d);
		// An empty comment is refused with a toast and the screen stays open.
		f.findViewById(R.id.btnOk).performClick();
		assertEquals("请输入文字", ShadowToast.getTextOfLatestToast());
		((EditText) Start.find(f.getWindow().getDecorView(), EditText.class)).setText("好看");
		f.findViewById(R.id.btnOk).performClick();
		waitFor(f::isFinishing);
		// Robolectric does not pass an activity result back by itself, so the comment screen's
		// result is handed to d by hand, after which d shows the new comment.
		shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivityForResult().intent, shadowOf(f).getResultCode(), null);
		waitFor(() -> texts(info).matches("(?s).* \\| 文客小王 \\| .* \\| 好看 \\| .*"));
		assertFalse(texts(info).contains("暂无评论"));

		d.findViewById(R.id.share).performClick();
		assertTrue(shadowOf(d.getApplication()).getLatestPopupWindow() instanceof ShareWindow);
		row(d, "河西青少年剧场").performClick();
		// The location row opens the map with the place's latitude and longitude as extras.
		assertEquals(".activity.MapActivity Bundle[{lat=32.005, lon=118.731}]", went(d));
		row(d, "025-86000033").performClick();
		assertEquals("android.intent.action.DIAL tel:025-86000033", went(d));
		d.findViewById(R.id.buy).performClick();
		assertEquals(".activity.content.play.ChooseActivity Bundle[{id=303}]", went(d));
		// Ten more comments posted straight to the server push the earlier 好看 past the first page,
		// so it only shows once more comments are loaded.
		for (int i = 0; i < 10; i++) // a second page of comments, asked for once when scrolled to
			get("comment_content?id=303&type=1&key=" + Global.key + "&msg=c" + i);
		// The card was made a favourite above, so the new detail must open with the filled icon.
		list.getChildAt(3).performClick(); // a favourite now: ifFav colours the next detail
		Activity d2 = next(m);
		waitFor(() -> fav(d2) == R.drawable.content_fav_down);
		View comments = d2.findViewById(R.id.comments);
		waitFor(() -> texts(comments).contains("c9"));
		// The scroll view's private listener is called directly because no real scrolling happens
		// on the host.
		OnScrollChangedListener more = ReflectionHelpers.getField(d2.findViewById(R.id.scroll), "scrollChangedListener");
		more.onScrollChanged();
		more.onScrollChanged();
		waitFor(() -> texts(comments).contains("好看"));
		// Page 0's count taken before the third call, so a refetch of either page by that call
		// would show in the counts below.
		long first = count("content_comment?id=303&page=0");
		more.onScrollChanged();
		settle();
		// Page 1 was asked for exactly once across all three scroll calls.
		assertEquals(1, count("content_comment?id=303&page=1"));
		assertEquals(first, count("content_comment?id=303&page=0"));
	}

	@Test
	public void buyGoesByKindAndLogin() {
		home();
		assertEquals(".activity.content.movie.PlaceActivity", buy(0));
		assertEquals(".activity.login.LoginActivity", buy(5));
		login();
		assertEquals(".activity.content.handicraft.ChooseActivity", buy(5));
	}

	/**
	 * Opens the card's detail, waits until its buy button has a listener, which happens once the
	 * detail has loaded, clicks it and returns the short name of the started screen.
	 */
	String buy(int card) {
		list.getChildAt(card).performClick();
		Activity d = next(m);
		waitFor(() -> d.findViewById(R.id.buy).hasOnClickListeners());
		d.findViewById(R.id.buy).performClick();
		return shadowOf(d).getNextStartedActivity().getComponent().getShortClassName();
	}
}
