/*
 * Buys show tickets and handicrafts while logged in: choosing a time, price or type and a count,
 * then paying on the order screen. show() and craft() open the choose screen through MovieTest.buy
 * and wait until its options are loaded; address() picks an entry from the address book for the
 * order screen and is also used by OrderTest. The pay tests check that each delivery mode asks for
 * its own missing fields before payment goes through, then find the paid order in the list.
 */
package com.garvevik.wenkor;

import static com.garvevik.wenkor.MovieTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.garvevik.wenkor.activity.content.handicraft.ChooseActivity;
import com.garvevik.wenkor.activity.my.addr.ListActivity;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.data.PlayTicketTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Show tickets and handicrafts, logged in, from their detail screens. */
@RunWith(RobolectricTestRunner.class)
public class ShowTest extends AppTest {
	@Test
	public void chooseShow() {
		Activity c = show();
		// Three times, each a date and weekday with an hour, then the prices 180, 280 and 480.
		assertTrue(texts(c), texts(c).matches(".*选择场次 \\| (\\d{4}-\\d\\d-\\d\\d \\| 周. \\d\\d:\\d\\d \\| ){3}选择票价 \\| 180 \\| 280 \\| 480 \\| .*"));
		// The slot id is read from the first time button's tag so orders can be placed against
		// that time.
		String slot = ((PlayTicketTime) c.findViewById(R.id.t1).getTag()).id;
		// Buying 4 and then 2 at the third price for this slot must disable that price once the
		// time is chosen again.
		for (int n : new int[] { 4, 2 })
			get("prepay_play?key=" + Global.key + "&id=301&time=" + slot + "&price=3&count=" + n);
		assertTrue(c.findViewById(R.id.p3).isEnabled());
		click(c, "周.*");
		waitFor(() -> !c.findViewById(R.id.p3).isEnabled());
		click(c, "280");
		for (int i = 0; i < 5; i++)
			c.findViewById(R.id.add).performClick();
		// Five clicks stop at the cap of 4, so the total is 280 × 4 = 1120.00.
		assertTrue(texts(c), texts(c).contains("－ | 4 | ＋ | 最多4件 | 合计： | ¥ 1120.00"));
		// Another time resets the price choice, so the total drops to 0 and confirming is refused.
		c.findViewById(R.id.t2).performClick(); // another time: its own prices, none picked yet
		settle();
		assertTrue(texts(c), texts(c).contains("合计： | ¥ 0"));
		c.findViewById(R.id.btnOk).performClick();
		assertEquals("请先选择场次、价格和数量", ShadowToast.getTextOfLatestToast());
		click(c, "280");
		c.findViewById(R.id.btnOk).performClick();
		Activity t = next(c);
		// Choosing 280 again keeps the count of 4, which the order screen shows.
		waitFor(() -> texts(t).contains("280元 × 4"));
	}

	@Test
	public void payShow() {
		Activity c = show();
		click(c, "周.*");
		click(c, "180");
		c.findViewById(R.id.btnOk).performClick();
		Activity t = next(c);
		waitFor(() -> texts(t).contains("张可用"));
		// Each delivery mode has its own required fields: pickup needs name and phone, e-ticket
		// the phone, express an address.
		click(t, "自取");
		click(t, "立即支付");
		assertEquals("请填写姓名和电话", ShadowToast.getTextOfLatestToast());
		click(t, "电子票");
		((EditText) t.findViewById(R.id.tel)).setText("");
		click(t, "立即支付");
		assertEquals("请填写电话", ShadowToast.getTextOfLatestToast());
		click(t, "快递");
		click(t, "立即支付");
		assertEquals("请选择发送地址", ShadowToast.getTextOfLatestToast());
		address(t);
		click(t, "优惠券");
		click(t, "\\[ 10元.*");
		click(t, "确定");
		// The 10-yuan coupon takes the 180 ticket to 170.00, the total then shown in the order
		// list.
		waitFor(() -> texts(t).contains("实付： | ¥170.00"));
		click(t, "余额/积分支付");
		click(t, "立即支付");
		paid(t);
		Activity o = orders();
		waitFor(() -> texts(o).contains("已付款 | 话剧《茶馆新说》 | 数量: 1 | 单价: ¥180.00 | 总价: ¥170.00"));
	}

	@Test
	public void chooseCraft() {
		login();
		// Built with create() only and clicked before its types load; the early click must still
		// count, giving 1 × 128.00 once a type is chosen.
		Activity early = Robolectric.buildActivity(ChooseActivity.class, new Intent().putExtra("id", "401")).create().get();
		early.findViewById(R.id.add).performClick(); // before the types arrive
		waitFor(() -> texts(early).contains("豆青"));
		click(early, "月白");
		assertTrue(texts(early), texts(early).contains("－ | 1 | ＋ | 最多4件 | 合计： | ¥ 128.00"));
		Activity c = craft();
		assertTrue(texts(c), texts(c).contains("选择类型 | 天青 | 月白 | 豆青 | 购买数量 | － | 0 | ＋"));
		c.findViewById(R.id.btnOk).performClick();
		assertEquals("请先选择类型和数量", ShadowToast.getTextOfLatestToast());
		click(c, "月白");
		c.findViewById(R.id.add).performClick();
		c.findViewById(R.id.add).performClick();
		// Two clicks on a fresh screen: 2 × 128.00 = 256.00.
		assertTrue(texts(c), texts(c).contains("－ | 2 | ＋ | 最多4件 | 合计： | ¥ 256.00"));
		c.findViewById(R.id.btnOk).performClick();
		Activity t = next(c);
		waitFor(() -> texts(t).contains("青瓷茶盏 | 类型: 月白 | 数量: 2"));
	}

	@Test
	public void payCraft() {
		Activity c = craft();
		click(c, "天青");
		c.findViewById(R.id.add).performClick();
		c.findViewById(R.id.btnOk).performClick();
		Activity t = next(c);
		waitFor(() -> texts(t).contains("张可用"));
		click(t, "余额/积分支付");
		click(t, "立即支付");
		// Even when paying with balance or points, a handicraft needs an address first.
		assertEquals("请选择发送地址", ShadowToast.getTextOfLatestToast());
		address(t);
		click(t, "立即支付");
		paid(t);
		Activity o = orders();
		waitFor(() -> texts(o).contains("已付款 | 青瓷茶盏 | 数量: 1 | 单价: ¥128.00 | 总价: ¥128.00"));
	}

	static Activity show() {
		Activity c = buy("301", "1", 18000);
		// Returns once 480, the last price, is on screen.
		waitFor(() -> texts(c).contains("480"));
		return c;
	}

	static Activity craft() {
		Activity c = buy("401", "2", 12800);
		waitFor(() -> texts(c).contains("豆青"));
		return c;
	}

	/** Picks the first address of the address book, which the screen opens for a result. */
	static void address(Activity t) {
		t.findViewById(R.id.addr).performClick();
		Intent i = shadowOf(t).getNextStartedActivityForResult().intent;
		// The address list is built from the intent the order screen asked a result for, then its
		// result is handed back by hand.
		Activity a = Robolectric.buildActivity(ListActivity.class, i).setup().get();
		waitFor(() -> texts(a).contains("王小文"));
		click(a, "王小文.*");
		shadowOf(t).receiveResult(i, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertTrue(texts(t), texts(t).contains("王小文  13800000001 | 江苏省南京市鼓楼区 中山路100号2单元301室"));
	}
}
