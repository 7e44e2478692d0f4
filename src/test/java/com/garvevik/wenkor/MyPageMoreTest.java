/*
 * Covers screens reached from the "my" tab: the sign-in calendar and score, coupons and redeem
 * codes, message lists, favourites, settings with feedback, about and cache clearing, and shipping
 * addresses. Each test starts from MyPageTest.my() and opens screens with click() and next().
 * marked() reads the day numbers the calendar marks and days() computes the expected ones from
 * today's date, so the sign test does not depend on the current month.
 */
package com.garvevik.wenkor;

import static com.garvevik.wenkor.MyPageTest.my;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvevik.wenkor.activity.MainActivity;
import com.garvevik.wenkor.activity.content.DetailActivity;
import com.garvevik.wenkor.activity.my.*;
import com.garvevik.wenkor.activity.my.addr.ListActivity;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.view.BarButtonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

/** More screens of the "my" tab: sign-in, coupons, messages, favourites, settings, addresses. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyPageMoreTest extends AppTest {
	/** The signed days the calendar marks, e.g. "3,4,5,". */
	static String marked(SignActivity s) {
		// Rows from index 1 on are read; each cell is a FrameLayout whose first child shows the
		// mark and whose second child shows the day number.
		ViewGroup c = (ViewGroup) s.findViewById(R.id.c);
		StringBuilder sb = new StringBuilder();
		for (int r = 1; r < c.getChildCount(); r++)
			for (int d = 0; d < 7; d++) {
				FrameLayout f = (FrameLayout) ((ViewGroup) c.getChildAt(r)).getChildAt(d);
				if (((ImageView) f.getChildAt(0)).getDrawable() != null)
					sb.append(((TextView) f.getChildAt(1)).getText()).append(",");
			}
		return sb.toString();
	}

	/**
	 * Lists, in day order, the days of this month that lie the given number of days before today.
	 * On the 10th, days(1, 2, 3, 6) gives "4,7,8,9,"; on the 2nd it gives only "1,", since days in
	 * the last month are dropped.
	 */
	static String days(int... ago) {
		StringBuilder sb = new StringBuilder();
		LocalDate t = LocalDate.now();
		for (int d = 1; d <= t.lengthOfMonth(); d++)
			for (int a : ago)
				if (t.minusDays(a).equals(t.withDayOfMonth(d)))
					sb.append(d).append(",");
		return sb.toString();
	}

	@Test
	public void sign() {
		MainActivity m = my();
		click(m, "签到");
		SignActivity s = next(m);
		TextView score = (TextView) s.findViewById(R.id.score);
		LocalDate t = LocalDate.now();
		// Waits until the title shows this year and month, the sign that the calendar has loaded.
		waitFor(() -> (t.getYear() + "年" + t.getMonthValue() + "月").equals(((TextView) s.findViewById(R.id.d)).getText()));
		assertEquals(days(1, 2, 3, 6), marked(s));
		// The expected score after signing: the current score plus the points shown as received
		// for signing.
		int after = Integer.parseInt(score.getText() + "") + Integer.parseInt(((TextView) s.findViewById(R.id.t_recv)).getText() + "");
		ImageView btn = (ImageView) s.findViewById(R.id.btn_sign);
		btn.performClick();
		waitFor(() -> score.getText().equals("" + after));
		assertEquals(days(0, 1, 2, 3, 6), marked(s));
		// performClick returns false when no click listener ran, so the button does nothing after
		// a sign-in.
		assertFalse(btn.performClick());
		settle();
		// One sign request in all, so the second click sent nothing.
		assertEquals(1, count("GET /sign?"));
		// The server's own record of the user holds the new score.
		assertTrue(get("me?key=" + Global.key).contains("\"score\":" + after));
	}

	@Test
	public void coupons() {
		MainActivity m = my();
		click(m, "我的票券");
		TicketActivity c = next(m);
		waitFor(() -> texts(c).contains("10元优惠券"));
		assertTrue(texts(c), texts(c).contains("10 | 元 | 10元优惠券 | "));
		c.findViewById(R.id.type2).performClick();
		waitFor(() -> texts(c).contains("通兑券 | 电影通兑券 | "));
		// Switching to the second coupon type replaces the list with that type only.
		assertFalse(texts(c).contains("10元优惠券"));
		EditText code = (EditText) c.findViewById(R.id.ticketid);
		code.setText("ShowGift"); // as typed: codes match in any case
		click(c, "兑换");
		waitFor(() -> texts(c).contains("演出兑换券"));
		code.setText("nosuch");
		click(c, "兑换");
		// An unknown code is refused with a toast.
		waitFor(() -> "兑换码无效".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void messages() {
		MainActivity m = my();
		click(m, "我的消息");
		MessageActivity menu = next(m);
		click(menu, "评论");
		MsgActivity comments = next(menu);
		waitFor(() -> texts(comments).contains("评论了「走进剧场：《茶馆新说》幕后」 | 想看排练花絮！"));
		assertTrue(texts(comments).contains("第二幕太精彩了。"));
		click(menu, "通知");
		MsgActivity notices = next(menu);
		waitFor(() -> texts(notices).contains("欢迎加入文客！新人礼包已放入您的账户。"));
	}

	@Test
	public void favourites() {
		MainActivity m = my();
		click(m, "我的收藏");
		FavoriteActivity f = next(m);
		waitFor(() -> texts(f).contains("老茶馆里的新故事"));
		click(f, "老茶馆里的新故事");
		Intent i = shadowOf(f).getNextStartedActivity();
		// The first favourite starts DetailActivity with id 301 as a string extra.
		assertEquals(DetailActivity.class.getName() + " 301", i.getComponent().getClassName() + " " + i.getStringExtra("id"));
		click(f, "手工拉坯，釉色温润");
		DetailActivity d = next(f);
		assertTrue(texts(d), texts(d).contains("¥128.00 购买"));
	}

	@Test
	public void settings() {
		MainActivity m = my();
		Bitmap b = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
		// Random opaque pixels keep the cached image large, so the cache size shown is above 0.0MB
		// before clearing.
		for (int i = 0; i < 500 * 500; i++)
			b.setPixel(i % 500, i / 500, (int) (Math.random() * 0xffffff) | 0xff000000);
		Global.cache.updateImage("img/big.png", b);
		click(m, "设置");
		SetupActivity s = next(m);
		click(s, "意见反馈");
		FeedbackActivity f = next(s);
		f.findViewById(R.id.btnOk).performClick();
		assertEquals("请输入文字", ShadowToast.getTextOfLatestToast());
		Start.find(f.getWindow().getDecorView(), EditText.class).setText("希望多些演出");
		f.findViewById(R.id.btnOk).performClick();
		waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
		// After a successful feedback the screen returns RESULT_OK and finishes.
		assertEquals(Activity.RESULT_OK + " true", shadowOf(f).getResultCode() + " " + f.isFinishing());
		assertEquals(1, count("/comment_feedback?"));

		click(s, "关于文客");
		assertTrue(shadowOf(s).getNextStartedActivity().getStringExtra("url").contains("about.html"));

		BarButtonView row = (BarButtonView) clickable(s, "清空缓存");
		// The size is shown in MB to one decimal; 1048576 is 1024 × 1024 bytes.
		assertEquals(String.format("%.1fMB", Global.cache.getDiskSize() / 1048576.0), row.getRightText());
		assertTrue(row.getRightText(), !row.getRightText().equals("0.0MB"));
		row.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> row.getRightText().equals("0.0MB"));
		assertEquals(0, Global.cache.getDiskSize());
	}

	@Test
	public void addresses() {
		MainActivity m = my();
		click(m, "收货地址");
		ListActivity l = next(m);
		waitFor(() -> texts(l).contains("王小文  13800000001"));
		l.findViewById(R.id.btnOk).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.name)).setText("李四");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// With fields missing, the dialog shows a toast and stays open, so the filled fields are
		// kept.
		assertEquals("请填写完整的收货信息", ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		((EditText) d.findViewById(R.id.tel)).setText("13900000009");
		((EditText) d.findViewById(R.id.area)).setText("江苏省南京市");
		((EditText) d.findViewById(R.id.addr)).setText("北京东路1号");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> texts(l).contains("李四  13900000009 | 江苏省南京市 北京东路1号"));
		// The new address is added next to the existing one.
		assertTrue(texts(l).contains("王小文"));
	}
}
