/*
 * Exercises the discovery tab of MainActivity: the two list pages of the found_channel pager, the
 * looping banner, likes, comments and shares on feed rows, pull-to-refresh and load-more drags, a
 * post's detail screen, an older fragment list, and the retry counts of requests queued through
 * NetHelper. feed() builds a fresh activity, switches to the tab and returns one page's list once
 * it holds more than two rows, storing the activity in m for the checks that follow. Touch
 * gestures are built by drag() from four dispatched motion events.
 */
package com.garvevik.wenkor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.garvevik.wenkor.activity.MainActivity;
import com.garvevik.wenkor.activity.ShareWindow;
import com.garvevik.wenkor.activity.find.FindActivity;
import com.garvevik.wenkor.common.net.NetHelper;
import com.garvevik.wenkor.data.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The 发现 tab's 精选 and 热门 feeds and a post's detail. A tall screen shows whole feeds. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class DiscoveryTest extends AppTest {
	/**
	 * The activity built by the last feed() call; tests read views and started screens through it.
	 */
	MainActivity m;

	/**
	 * page is the index of the child in found_channel; settle() runs after the tab click so the
	 * pager's pages exist before getChildAt.
	 */
	ListView feed(int page) {
		m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.tab_find).performClick();
		settle();
		ListView l = ((ViewGroup) m.findViewById(R.id.found_channel)).getChildAt(page).findViewById(R.id.found_list);
		waitFor(() -> l.getCount() > 2);
		return l;
	}

	/** A finger down at y0, past the touch slop to y1, on to y2, and up. */
	static void drag(View v, int y0, int y1, int y2) {
		int[] act = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		// The last y is repeated for ACTION_UP so the finger lifts where it stopped: drag(v, 10,
		// 40, 400) sends down at 10, moves to 40 and 400, and up at 400.
		int[] y = {y0, y1, y2, y2};
		for (int i = 0; i < 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, act[i], 100, y[i], 0));
	}

	@Test
	public void commend() {
		ListView l = feed(0);
		// texts() joins every text of the list with " | ", so this pins both rows and their
		// counts.
		assertEquals("本周观影指南 | 三部新片，总有一部适合你 | 赞 | 12 | 评论 | 1 | 分享 | 走进剧场：《茶馆新说》幕后 | 排练厅里的三个月 | 赞 | 30 | "
				+ "评论 | 1 | 分享 | ", texts(l));

		ViewPager banner = m.findViewById(R.id.loop_view_pager);
		// The adapter is set only once the banner data has arrived, so its presence and a count of
		// 4 are waited for together.
		waitFor(() -> banner.getAdapter() != null && banner.getAdapter().getCount() == 4);
		// Four seconds of idle time move the banner by exactly one item, from 0 to 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(1, banner.getCurrentItem());
		// The expected intents per banner item; the port is stripped from went() below, which is
		// why the last entry has none.
		String[] opens = {".activity.find.FindDetailActivity Bundle[{id=1}]", ".activity.content.DetailActivity Bundle[{id=201, type=0, price=0}]",
				".activity.content.DetailActivity Bundle[{id=301, type=1, price=0}]", ".activity.WebViewActivity Bundle[{url=http://localhost/isv/304.html}]"};
		for (int i = 0; i < 4; i++) {
			banner.setCurrentItem(i);
			banner.getChildAt(i).performClick();
			assertEquals(opens[i], went(m).replaceAll(":\\d+/", "/"));
		}

		View row = l.getChildAt(1);
		row.findViewById(R.id.img_like).performClick();
		// A like while logged out sends the user to login with back=true instead of liking.
		assertEquals(".activity.login.LoginActivity Bundle[{back=true}]", went(m));
		login();
		row.findViewById(R.id.img_like).performClick();
		waitFor(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
		// The icon switches to the pressed drawable after a successful like; a second like is
		// refused with a toast.
		assertEquals(R.drawable.find_like_out_down, shadowOf(row.findViewById(R.id.img_like).getBackground()).getCreatedFromResId());
		row.findViewById(R.id.img_like).performClick();
		waitFor(() -> "您已经赞过了".equals(ShadowToast.getTextOfLatestToast()));

		row.findViewById(R.id.img_msg).performClick();
		Activity f = next(m);
		((EditText) Start.find(f.getWindow().getDecorView(), EditText.class)).setText("想去");
		f.findViewById(R.id.btnOk).performClick();
		waitFor(f::isFinishing);
		row.findViewById(R.id.btn_share).performClick();
		assertTrue(shadowOf(m.getApplication()).getLatestPopupWindow() instanceof ShareWindow);

		// Request count before the refresh, so each drag below is shown to cost exactly one
		// request.
		long n = count("GET /find?tag=1&");
		drag(m.findViewById(R.id.found_pullable), 10, 40, 400); // pull down: refresh
		// The refreshed row now reads 13 likes and 2 comments, the like and comment made above.
		waitFor(() -> count("GET /find?tag=1&") == n + 1 && texts(l).contains("本周观影指南 | 三部新片，总有一部适合你 | 赞 | 13 | 评论 | 2 | "));
		// A drag upward from y=1200 to 800 near the bottom of the tall screen asks for the next
		// page.
		drag(m.findViewById(R.id.found_pullable), 1200, 1170, 800); // pull up: load more
		waitFor(() -> count("GET /find?tag=1&") == n + 2 && texts(l).endsWith("周末音乐会去哪儿 | 丝竹与月色 | 赞 | 5 | 评论 | 0 | 分享 | "));
		// The two refreshed rows plus those of the next page make four.
		assertEquals(4, l.getCount());

		// A second MainActivity in the same process must still load the feed, so state left by the
		// first one does not block it.
		feed(0); // the app opened again in the same process
	}

	/** The older discovery list: a refresh shows the first page once. */
	@Test
	public void findList() {
		m = Robolectric.buildActivity(MainActivity.class).setup().get();
		FindActivity f = new FindActivity();
		// commitNow attaches the fragment at once, so getView() below is not null.
		m.getSupportFragmentManager().beginTransaction().add(R.id.main_frame, f).commitNow();
		LinearLayout content = f.getView().findViewById(R.id.content);
		waitFor(() -> content.getChildCount() == 4);
		// a pull down: the refresh that the spinner's animation ends in
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(f.getView().findViewById(R.id.swipe), "mListener")).onRefresh();
		// Two page-0 requests: the first load and the refresh.
		waitFor(() -> count("GET /find?&page=0") == 2);
		settle();
		// Still four rows after the refresh, so its page replaced the first one rather than being
		// appended.
		assertEquals(4, content.getChildCount());
	}

	@Test
	public void newest() {
		ListView l = feed(1);
		m.findViewById(R.id.found_tab_newest).performClick();
		// Clicking the newest tab selects pager item 1 and colours that tab with main_color.
		assertEquals(1, ((ViewPager) m.findViewById(R.id.found_channel)).getCurrentItem());
		assertEquals(m.getResources().getColor(R.color.main_color), ((TextView) m.findViewById(R.id.found_tab_newest)).getCurrentTextColor());
		// The drag goes to the list's parent, the layout that handles pulling.
		drag((View) l.getParent(), 1200, 1170, 800); // load more: page 2
		waitFor(() -> l.getCount() == 5);
		assertTrue(texts(l).contains("一只茶盏的诞生"));
		assertTrue(texts(l).endsWith("刺绣里的江南 | 一针一线的耐心 | 赞 | 3 | 评论 | 0 | 分享 | "));
	}

	@Test
	public void post() {
		login();
		ListView l = feed(1);
		// The third row's title image opens the post detail.
		l.getChildAt(2).findViewById(R.id.titleimg).performClick();
		Activity d = next(m);
		View scroll = d.findViewById(R.id.scroll);
		waitFor(() -> texts(scroll).contains("手作陶杯"));
		assertEquals("一只茶盏的诞生 | 从一团泥到一盏茶 | 拉坯 | 泥料要先揉三百下，把气泡揉出去。 | 青瓷茶盏 | 手工拉坯，釉色温润 | 购买 | "
				+ "烧制 | 进窑之后，一切交给火。 | 手作陶杯 | 粗陶的质朴，日常的温度 | 购买 | 评论 | 写评论 | ", texts(scroll));

		ImageView like = d.findViewById(R.id.fav);
		like.performClick();
		waitFor(() -> like.getDrawable() != null && shadowOf(like.getDrawable()).getCreatedFromResId() == R.drawable.find_like_down);

		d.findViewById(R.id.comment).performClick();
		Activity f = next(d);
		((EditText) Start.find(f.getWindow().getDecorView(), EditText.class)).setText("一起去");
		f.findViewById(R.id.btnOk).performClick();
		waitFor(f::isFinishing);
		// The comment screen's result is passed back to d by hand, after which d lists the new
		// comment by the logged-in user.
		shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivityForResult().intent, shadowOf(f).getResultCode(), null);
		waitFor(() -> texts(d.findViewById(R.id.comments)).matches("文客小王 \\| .* \\| 一起去 \\| "));

		d.findViewById(R.id.share).performClick();
		assertTrue(shadowOf(d.getApplication()).getLatestPopupWindow() instanceof ShareWindow);

		ViewGroup sections = d.findViewById(R.id.container);
		sections.findViewById(R.id.buy).performClick();
		// The first section's buy button opens the content detail for item 401 with its type and
		// price.
		assertEquals(".activity.content.DetailActivity Bundle[{id=401, type=2, price=12800}]", went(d));
		ImageView fav = sections.findViewById(R.id.fav);
		fav.performClick(); // 青瓷茶盏 is a favourite already: refused, the icon stays
		waitFor(() -> "已经收藏过了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.content_fav, shadowOf(fav.getDrawable()).getCreatedFromResId());
		// The second section's own fav button, which is not yet a favourite, so it switches to the
		// pressed icon.
		ImageView fav2 = sections.getChildAt(1).findViewById(R.id.fav);
		fav2.performClick();
		waitFor(() -> shadowOf(fav2.getDrawable()).getCreatedFromResId() == R.drawable.content_fav_down);

		// Ten more comments, f0 to f9, posted straight to the server so the post has more than one
		// page of them.
		for (int i = 0; i < 10; i++) // a second page of comments: the screen shows both pages
			get("commnet_find?id=3&key=" + Global.key + "&msg=f" + i);
		l.getChildAt(2).findViewById(R.id.titleimg).performClick();
		Activity d2 = next(m);
		View comments = d2.findViewById(R.id.comments);
		waitFor(() -> texts(comments).contains("f9"));
		// Scrolling to the bottom loads the next page, which holds the earlier 一起去 comment.
		scrollDown(d2.findViewById(R.id.scroll));
		waitFor(() -> texts(comments).contains("一起去"));
		// f0 is still there, so the second page was added below the first instead of replacing it.
		assertTrue(texts(comments), texts(comments).contains("f0"));
	}

	@Test
	public void retries() throws Exception { // the banner's request times out on each try; a later one still gets its retries
		// Two requests queued under the same "banner" tag, so their retry policies can be checked
		// against each other.
		StringRequest[] r = new StringRequest[2];
		for (int i = 0; i < 2; i++) {
			r[i] = new StringRequest(Request.Method.GET, "http://localhost:" + server.port() + "/v1/banners/a01", s -> {}, e -> {});
			NetHelper.getInstance(RuntimeEnvironment.getApplication()).load("banner", r[i]);
		}
		// Three timeouts on the first request; a retry() that throws once attempts run out would
		// fail the test here.
		for (int i = 0; i < 3; i++)
			r[0].getRetryPolicy().retry(new TimeoutError());
		r[1].getRetryPolicy().retry(new TimeoutError());
		// The second request's count stays at 1, so the first one's retries did not use up its
		// budget.
		assertEquals(1, r[1].getRetryPolicy().getCurrentRetryCount());
	}
}
