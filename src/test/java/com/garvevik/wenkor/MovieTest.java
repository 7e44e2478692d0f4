/*
 * Walks the movie ticket flow from a film's DetailActivity while logged in: choosing a date and
 * cinema, the showtime list, the seat map, and the payment screen with coupons and several pay
 * methods. The static helpers chain: buy opens the screen behind the buy button, place picks 明天 on
 * it, list opens a cinema's showtimes, seats opens a showing's seat map and draws it once, and
 * ticket picks 5排4座 and confirms. Each helper waits for the text it needs before returning, so the
 * next one finds its views. tap turns a row and column into touch coordinates from the seat view's
 * size, so it needs a laid-out view.
 */
package com.garvevik.wenkor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;

import com.garvevik.wenkor.activity.MainActivity;
import com.garvevik.wenkor.activity.content.DetailActivity;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.util.Util;
import com.garvevik.wenkor.view.seat.SeatView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Movie tickets, logged in: cinemas, showtimes, seats and payment, from a film's detail screen. */
@RunWith(RobolectricTestRunner.class)
public class MovieTest extends AppTest {
	@Test
	public void cinemas() {
		Activity p = place();
		// The third cinema is not in the first page of the list; it only appears once the scroll
		// view reaches the bottom.
		assertFalse(texts(p).contains("河西星空影院"));
		scrollDown(ReflectionHelpers.getField(p, "scrollView"));
		waitFor(() -> texts(p).contains("河西星空影院"));
		assertTrue(texts(p), texts(p).matches(".*明天 .*后天 .*星光国际影城.*银幕时代影城.*河西星空影院.*"));
		p.findViewById(R.id.imgFilter).performClick();
		// The filter lists each district with its cinema count in brackets, three cinemas in all.
		waitFor(() -> texts(p).contains("全部区域（3） | 玄武区（1） | 鼓楼区（1） | 建邺区（1）"));
		click(p, "鼓楼区.*");
		((View) p.findViewById(R.id.scroll).getParent()).performClick();
		waitFor(() -> texts(p).contains("已选：鼓楼区 | 银幕时代影城(鼓楼店) | 39"));
		assertFalse(texts(p), texts(p).contains("星光"));
		long n = count("GET /place_list");
		// A second place screen built from the same intent must make exactly one more place_list
		// request; settle() lets any extra one show before the check.
		Activity again = Robolectric.buildActivity(p.getClass(), p.getIntent()).setup().get(); // dates from the cache now
		waitFor(() -> count("GET /place_list") > n && texts(again).contains("影"));
		settle();
		assertEquals(n + 1, count("GET /place_list"));
	}

	@Test
	public void showtimes() {
		Activity l = list();
		// Two covers in the gallery and three showings in the container.
		assertEquals(2, ((Gallery) l.findViewById(R.id.cover)).getCount());
		assertEquals(3, ((ViewGroup) l.findViewById(R.id.container)).getChildCount());
		assertTrue(texts(l), texts(l).contains("10:30 | 12:38散场 | 英语IMAX 3D | 1号IMAX厅 | ¥ | 45 | ¥90 | 14:10"));
		clickable(l, "后天.*").performClick();
		// Going back to 明天 before the answer for 后天 arrives; after settling the list still holds
		// 明天's three showings, so the late answer does not overwrite it.
		clickable(l, "明天.*").performClick(); // back before 后天's showtimes arrive
		settle();
		assertEquals(3, ((ViewGroup) l.findViewById(R.id.content)).getChildCount());
		Activity s = seats(l, "19:40");
		assertTrue(texts(s), texts(s).matches(".*星河远航 \\| \\d+月\\d+日 明天  星期.  19:40  英语IMAX 3D .*"));
	}

	@Test
	public void seats() {
		Activity s = seats(list(), "19:40");
		View sv = s.findViewById(R.id.seatview);
		// Six taps in all, but only four seats end up chosen at 45 each: 4 × 45 = 180.00.
		tap(sv, 4, 7);
		for (int c : new int[] { 0, 1, 2, 4, 5 })
			tap(sv, 0, c);
		assertTrue(texts(s), texts(s).contains("已选 | 1排1座 | 1排2座 | 1排3座 | 1排4座 | 合计：¥ | 180.00"));
	}

	@Test
	public void pay() {
		Activity t = ticket(list(), "14:10");
		// The countdown starts at 15:00; two seconds of looper time later it reads 14:58.
		assertTrue(texts(t), texts(t).contains("剩余支付时间： | 15:00 | 座位 | 5排4座 | 手机号 | 13800000001 | 总价 | ¥45.00 | 优惠券 | 2张可用"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(texts(t), texts(t).contains("剩余支付时间： | 14:58"));
		click(t, "优惠券");
		((EditText) t.findViewById(R.id.ticketid)).setText("wenkor20");
		click(t, "兑换");
		waitFor(() -> texts(t).contains("[ 20元优惠券 ]"));
		click(t, "\\[ 20元.*");
		click(t, "确定");
		waitFor(() -> texts(t).contains("实付： | ¥25.00"));
		click(t, "余额/积分支付");
		click(t, "立即支付");
		paid(t);
		Activity o = orders();
		// The order keeps the unit price 45.00 and the paid total 25.00.
		waitFor(() -> texts(o).contains("已付款 | 星河远航 | 数量: 1 | 单价: ¥45.00 | 总价: ¥25.00"));
		MainActivity m = MyPageTest.my();
		m.findViewById(R.id.mycode).performClick();
		Activity c = next(m);
		waitFor(() -> texts(c).contains("14:10"));
	}

	@Test
	public void unpaid() {
		Activity l = list();
		Activity t = ticket(l, "10:30");
		click(t, "微信支付");
		click(t, "立即支付");
		// The WeChat and Alipay attempts each end with a toast and leave the order unpaid.
		waitFor(() -> "请安装微信".equals(ShadowToast.getTextOfLatestToast()));
		click(t, "支付宝支付");
		click(t, "立即支付");
		waitFor(() -> "用户取消".equals(ShadowToast.getTextOfLatestToast()));
		// The unpaid order is listed while the ticket screen is open, and gone once back is
		// pressed, so leaving cancels it.
		String held = "order_list?key=" + Global.key + "&id=1&page=0";
		assertTrue(get(held).contains("星河远航"));
		t.onBackPressed();
		waitFor(t::isFinishing);
		assertFalse(get(held).contains("星河远航"));
		// With the order cancelled, the same seat can be chosen again.
		Activity s = seats(l, "10:30");
		tap(s.findViewById(R.id.seatview), 4, 4);
		assertTrue(texts(s), texts(s).contains("5排4座"));
		click(s, "确认选座");
		Activity again = next(s);
		waitFor(() -> texts(again).contains("张可用"));
		click(s, "确认选座"); // the seat is held now: no prepay, nothing to cancel
		Activity none = next(s);
		waitFor(() -> "座位已被占用，请重新选择".equals(ShadowToast.getTextOfLatestToast()));
		none.onBackPressed();
		waitFor(none::isFinishing);
	}

	/** Ends a payment: 支付完成 confirmed leads to the home screen. */
	static void paid(Activity t) {
		// Waits for the payment dialog, confirms it, and checks that the next screen started is
		// MainActivity.
		waitFor(() -> "支付完成".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(MainActivity.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
	}

	/** My orders, from the "my" page. */
	static Activity orders() {
		MainActivity m = MyPageTest.my();
		m.findViewById(R.id.myorder).performClick();
		return next(m);
	}

	/** The screen that a content's detail opens from its buy button, logged in. */
	static Activity buy(String id, String type, int price) {
		login();
		Intent i = new Intent().putExtra("id", id).putExtra("type", type).putExtra("price", price);
		DetailActivity d = Robolectric.buildActivity(DetailActivity.class, i).setup().get();
		waitFor(() -> d.findViewById(R.id.buy).hasOnClickListeners());
		d.findViewById(R.id.buy).performClick();
		return next(d);
	}

	static Activity place() {
		Activity p = buy("201", "0", 4500);
		waitFor(() -> texts(p).contains("明天"));
		click(p, "明天.*");
		waitFor(() -> texts(p).contains("银幕时代影城"));
		return p;
	}

	static Activity list() {
		Activity p = place();
		click(p, "星光国际影城.*");
		Activity l = next(p);
		waitFor(() -> texts(l).contains("19:40"));
		return l;
	}

	/** The seat map of a showing; the host draws no frames, so one is drawn as the screen would be. */
	static Activity seats(Activity l, String time) {
		click(l, time);
		Activity s = next(l);
		settle();
		View sv = s.findViewById(R.id.seatview);
		// The seat view is drawn once into a bitmap of its own size, so its seat layout is
		// computed before any tap.
		sv.draw(new Canvas(Bitmap.createBitmap(sv.getWidth(), sv.getHeight(), Bitmap.Config.ARGB_8888)));
		return s;
	}

	static Activity ticket(Activity l, String time) {
		Activity s = seats(l, time);
		tap(s.findViewById(R.id.seatview), 4, 4);
		click(s, "确认选座");
		Activity t = next(s);
		waitFor(() -> texts(t).contains("张可用"));
		return t;
	}

	/** Touches a seat of the 16 x 8 hall, right of the 15dp row scale and its 5dp margin. */
	static void tap(View sv, int row, int col) {
		float w = Util.dip2px(sv.getContext(), 15), x = w + Util.dip2px(sv.getContext(), 5);
		float side = Math.min((sv.getWidth() - x) / 16, (sv.getHeight() - w) / 8);
		// Only an ACTION_DOWN (action 0) is sent, at the centre of the chosen seat.
		sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, x + (col + .5f) * side, w / 2 + (row + .5f) * side, 0));
	}

	/** A new seat map drops the seats chosen on the old one; wrap_content measures before a map. */
	@Test
	public void seatsOnNewMap() {
		Activity s = seats(list(), "19:40");
		SeatView sv = s.findViewById(R.id.seatview);
		for (int c : new int[] { 0, 1, 2, 4 })
			tap(sv, 0, c);
		String map = get("get_seat?id=" + ReflectionHelpers.getField(s, "id"));
		// The regex keeps only the value of the "map" field from the server's answer, which is
		// then loaded as a new seat map.
		sv.setDefine(map.replaceAll(".*\"map\":\"([^\"]*)\".*", "$1"));
		assertFalse(texts(s), texts(s).contains("1排1座"));
		// After the new map only 1排5座 is chosen, at one seat's 45.00.
		tap(sv, 0, 5);
		assertTrue(texts(s), texts(s).contains("已选 | 1排5座 | 合计：¥ | 45.00"));
		View w = new SeatView(s, null);
		// A map-less SeatView measured with AT_MOST 800 takes the full 800 as its height.
		w.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST));
		assertEquals(800, w.getMeasuredHeight());
	}
}
