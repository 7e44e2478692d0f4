/*
 * Checks the order list, the unpaid list and the ticket-code screens reached from the "my" page,
 * against orders seeded on the backend or created by the tests through prepay requests. myOrders
 * walks from the full list to an order's detail, then adds two unpaid orders and pays one from the
 * unpaid list; typeAfterPage and typeBarRefilled guard the type bar of OrderActivity once lists
 * are paged or refilled. Shared helpers (orders, paid, address) come from MovieTest and ShowTest.
 */
package com.garvevik.wenkor;

import static com.garvevik.wenkor.MovieTest.*;
import static java.time.format.DateTimeFormatter.BASIC_ISO_DATE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.garvevik.wenkor.activity.MainActivity;
import com.garvevik.wenkor.activity.my.OrderActivity;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.view.ButtonsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

/** Orders and ticket codes, from the "my" page. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest extends AppTest {
	@Test
	public void myOrders() {
		Activity o = orders();
		waitFor(() -> texts(o).contains("已付款 | 星河远航"));
		// Full list: the type bar (all, unpaid, paid, expired), then an unpaid handicraft listed
		// before a paid play.
		assertTrue(texts(o), texts(o).matches(".*全部 \\| 待付款 \\| 已付款 \\| 已过期 \\| .*待付款 \\| 青瓷茶盏 .*已付款 \\| 话剧.*"));
		click(o, "已付款");
		waitFor(() -> !texts(o).contains("青瓷茶盏") && texts(o).contains("星河远航"));
		click(o, "话剧.*");
		Activity r = next(o);
		waitFor(() -> texts(r).contains("支付方式 | 余额支付"));
		// The paid play's detail must end with the amount paid and the button back to the order
		// list.
		assertTrue(texts(r), texts(r).endsWith("实付： | ¥360.00 | 返回我的订单 | "));

		// Two more unpaid orders, a movie seat tomorrow and a play in two days, so the unpaid list
		// holds three entries.
		LocalDate n = LocalDate.now();
		get("prepay_movie?key=" + Global.key + "&id=1_201_" + n.plusDays(1).format(BASIC_ISO_DATE) + "_1940&seat=1_1");
		get("prepay_play?key=" + Global.key + "&id=301&time=" + n.plusDays(2).format(BASIC_ISO_DATE) + "1930&price=1&count=1");
		MainActivity m = MyPageTest.my();
		m.findViewById(R.id.mypay).performClick();
		Activity u = next(m);
		waitFor(() -> texts(u).contains("青瓷茶盏"));
		// The regex demands exactly three unpaid entries, each with an order number, a title and
		// quantity 1.
		assertTrue(texts(u), texts(u).matches("返回 \\| 待付款 \\| (订单号: \\d+ \\| 待付款 \\| [^|]+ \\| 数量: 1 [^订]+){3}"));
		// Pairs of a title pattern and the content package whose TicketActivity it must open.
		String[] kind = { "话剧.*", "play", "星河远航", "movie", "青瓷茶盏", "handicraft" };
		for (int i = 0; i < 6; i += 2) {
			click(u, kind[i]);
			// peek keeps each start queued, so the loop only checks targets without consuming
			// them.
			assertEquals(".activity.content." + kind[i + 1] + ".TicketActivity", shadowOf(u).peekNextStartedActivity().getComponent().getShortClassName());
		}
		Activity t = next(u);
		// The screen opened must show a handicraft type, and is then paid with balance or points
		// after an address is picked.
		waitFor(() -> texts(t).contains("类型: 天青"));
		ShowTest.address(t);
		click(t, "余额/积分支付");
		click(t, "立即支付");
		paid(t);
	}

	/** A type chosen after a first page of all orders shows its own first page. */
	@Test
	public void typeAfterPage() {
		login("13800000002", "654321");
		// Eleven unpaid orders for this user, one more than the first page shows.
		for (int i = 0; i < 11; i++)
			get("prepay_handicraft?key=" + Global.key + "&id=401&type=1&count=1");
		Activity o = Robolectric.buildActivity(OrderActivity.class).setup().get();
		// Ten "订单号" matches split the text into eleven parts, so the first page shows ten orders.
		waitFor(() -> texts(o).split("订单号").length == 11);
		click(o, "待付款");
		// Choosing the unpaid type must request that type's list exactly once, and the list then
		// still shows ten orders.
		waitFor(() -> count("order_list?key=" + Global.key + "&id=1&page=") == 1);
		settle();
		assertEquals(11, texts(o).split("订单号").length);
	}

	@Test
	public void codes() {
		MainActivity m = MyPageTest.my();
		m.findViewById(R.id.mycode).performClick();
		Activity c = next(m);
		waitFor(() -> texts(c).contains("星河远航"));
		// Codes list: the play then the movie, each with date and time, venue address and ticket
		// count.
		assertTrue(texts(c), texts(c).matches(".*话剧《茶馆新说》 \\| [-\\d]+ 19:30 \\| 南京市鼓楼区中山北路88号 \\| 2张 \\| 星河远航 \\| [-\\d]+ 19:40 \\| 南京市玄武区中山路18号5楼 \\| 2张 .*"));
		click(c, "星河远航");
		Activity d = next(c);
		waitFor(() -> texts(d).contains("5排8座"));
		// Movie detail: cinema, time, a numeric code, two adjacent seats at 45.00 each, then the
		// cinema link.
		assertTrue(texts(d), texts(d).matches(".*星河远航 \\| 星光国际影城\\(新街口店\\) \\| [-\\d]+ 19:40 \\| 验证码： \\| \\d+ \\| 1号IMAX厅 \\| 5排7座 \\| ￥45.00 \\| 1号IMAX厅 \\| 5排8座 \\| ￥45.00 \\| 影院详情（星光国际影城\\(新街口店\\)） .*"));
		click(c, "话剧.*");
		Activity s = next(c);
		waitFor(() -> texts(s).contains("会场详情（紫金大剧院）"));
	}

	/** The type bar, emptied after a later type was picked and filled with fewer, selects again. */
	@Test
	public void typeBarRefilled() {
		Activity o = orders();
		waitFor(() -> texts(o).contains("已付款 | 星河远航"));
		click(o, "已付款");
		ButtonsView bv = Start.find(o.getWindow().getDecorView(), ButtonsView.class);
		// Empties the bar after a later type was chosen and refills it with one button; select(0)
		// must then report index 0.
		bv.clean();
		bv.addButton("全部", "0", 13);
		bv.select(0);
		assertEquals(0, bv.getSelected());
	}
}
