/*
 * Reformats server timestamps, gives today's date and orders two day strings. Every method builds
 * its own SimpleDateFormat with the China locale, so no formatter instance is shared between
 * threads.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具。服务器的时间格式为 "yyyy-MM-dd HH:mm:ss"，日期格式为 "yyyy-MM-dd"。
 */
public class DateUtils {

	/** 服务器返回的完整时间格式 */
	public static final String SERVER_TIME = "yyyy-MM-dd HH:mm:ss";
	/** 日期格式 */
	public static final String DATE = "yyyy-MM-dd";

	/**
	 * 把服务器时间按 pattern 重新格式化，例如 "2015-03-01 08:30:00" 按 "yyyy-MM-dd HH:mm" 得到
	 * "2015-03-01 08:30"。解析不了时抛出 ParseException，调用方显示原文。
	 */
	public static String FormatTime(String time, String pattern) throws ParseException {
		// Parsing and formatting both use the device's default time zone, so the clock fields
		// carry over unchanged.
		Date date = new SimpleDateFormat(SERVER_TIME, Locale.CHINA).parse(time);
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	/**
	 * 去掉时间部分，只留日期："2015-03-01 08:30:00" 得到 "2015-03-01"。
	 */
	public static String TrimTimeToDate(String time) throws ParseException {
		return FormatTime(time, DATE);
	}

	/**
	 * 当前日期，"yyyy-MM-dd"。
	 */
	public static String CurrentDate() {
		return new SimpleDateFormat(DATE, Locale.CHINA).format(new Date());
	}

	/**
	 * 比较两个 "yyyy-MM-dd" 日期：a 晚于 b 返回 1，相同返回 0，早于 b 返回 -1。
	 */
	public static int DateCompare(String a, String b) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(DATE, Locale.CHINA);
		Date dateA = format.parse(a);
		Date dateB = format.parse(b);
		// The pattern holds no time, so both values fall at midnight of their day: any later day
		// returns 1, any earlier day -1, and the same day 0.
		if (dateA.after(dateB)) {
			return 1;
		} else if (dateA.before(dateB)) {
			return -1;
		}
		return 0;
	}
}
