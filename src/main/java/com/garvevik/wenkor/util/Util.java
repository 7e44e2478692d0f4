package com.garvevik.wenkor.util;

import android.app.Activity;
import android.content.Context;

import com.garvevik.wenkor.R;
import com.garvevik.wenkor.common.base.MD5;

import java.util.Calendar;

public class Util {

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public static int sp2px(Context context, float spValue) {
		float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * scale + 0.5f);
	}

	/** The new screen rises from the bottom; call right after startActivity. */
	public static void activityInAnim(Activity activity) {
		activity.overridePendingTransition(R.anim.in_bottom, R.anim.out_none);
	}

	/** The closing screen sinks to the bottom; call right after finish. */
	public static void activityOutAnim(Activity activity) {
		activity.overridePendingTransition(R.anim.in_none, R.anim.out_bottom);
	}

	/** Lowercase hex MD5, usable as a DiskLruCache key. */
	public static String MD5(String str) {
		return MD5.getMD5(str);
	}

	/** Cents as yuan with two decimals, e.g. 4500 gives "45.00"; callers put the "¥" in front. */
	public static String currencyString(int cents) {
		return String.format("%.2f", cents / 100.0);
	}

	/**
	 * Date button label from "yyyyMMdd" or "yyyyMMdd,label": the label (or 今天/明天/后天/周X) first,
	 * then the date, e.g. "今天 12月18日". Callers read the first two characters back as the label.
	 */
	public static String toDateLabel(String s) {
		String[] parts = s.split(",");
		Calendar c = toCalendar(parts[0]);
		String label = parts.length > 1 ? parts[1] : dayName(c);
		return label + " " + monthDay(c);
	}

	/**
	 * Date text for a title, from "yyyyMMdd" or "yyyyMMdd,label", e.g. "12月18日 今天"; a weekday
	 * label is left out, as the title adds the weekday itself.
	 */
	public static String toDateTitle(String s) {
		String[] parts = s.split(",");
		Calendar c = toCalendar(parts[0]);
		String label = parts.length > 1 ? parts[1] : dayName(c);
		return monthDay(c) + (label.startsWith("周") ? "" : " " + label);
	}

	private static Calendar toCalendar(String yyyyMMdd) {
		int d = Integer.parseInt(yyyyMMdd.trim());
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(d / 10000, d / 100 % 100 - 1, d % 100);
		return c;
	}

	private static String monthDay(Calendar c) {
		return (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日";
	}

	private static String dayName(Calendar c) {
		Calendar now = Calendar.getInstance();
		Calendar today = Calendar.getInstance();
		today.clear();
		today.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		long days = Math.round((c.getTimeInMillis() - today.getTimeInMillis()) / (24 * 3600 * 1000.0));
		if (days == 0)
			return "今天";
		if (days == 1)
			return "明天";
		if (days == 2)
			return "后天";
		return "周" + "日一二三四五六".charAt(c.get(Calendar.DAY_OF_WEEK) - 1);
	}
}
