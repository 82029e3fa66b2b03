/*
 * Checks user input with regular expressions, masks part of a string and validates resident ID
 * numbers. The ID check runs in a fixed order: format, birth date, area code, then check digit. It
 * returns the first failure message, or an empty string when every step passes.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 输入格式检查
 */
public class InputUtils {

	/**
	 * 手机号码：1 开头的 11 位数字，第二位 3-9
	 */
	public static boolean isMobileNO(String mobiles) {
		return mobiles != null && mobiles.matches("1[3-9]\\d{9}");
	}

	/**
	 * 电子邮箱
	 */
	public static boolean isEmail(String email) {
		return email != null && email.matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
	}

	/**
	 * 登录密码：6-24 位，只含字母和数字
	 */
	public static boolean loginPwdMatches(String pwd) {
		return pwd != null && pwd.matches("[A-Za-z0-9]{6,24}");
	}

	/**
	 * 是否恰好为 len 位数字
	 */
	public static boolean isLenNumeric(String str, int len) {
		return str != null && str.length() == len && str.matches("\\d+");
	}

	/**
	 * 是否只含字母和数字(不能为空)
	 */
	public static boolean isLetterOrDigit(String str) {
		return str != null && str.matches("[A-Za-z0-9]+");
	}

	/**
	 * 把第 start 位到第 end 位(不含)换成 *，例如银行卡 maskString(card, 4, 16)。空值返回 ""。
	 */
	public static String maskString(String str, int start, int end) {
		if (str == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(str);
		// A start below 0 is clamped to 0 and the loop stops at the string's end:
		// maskString("abcdefgh", 2, 5) gives "ab***fgh".
		for (int i = Math.max(start, 0); i < end && i < sb.length(); i++) {
			sb.setCharAt(i, '*');
		}
		return sb.toString();
	}

	// 省、自治区、直辖市及港澳台的代码
	private static final String[] AREA_CODES = { "11", "12", "13", "14", "15", "21", "22", "23",
			"31", "32", "33", "34", "35", "36", "37", "41", "42", "43", "44", "45", "46", "50",
			"51", "52", "53", "54", "61", "62", "63", "64", "65", "71", "81", "82", "91" };

	// 18 位号码前 17 位的加权因子与校验码
	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final String CHECK_CODES = "10X98765432";

	/**
	 * 身份证号码检查(15 位或 18 位)：长度、数字、出生日期、地区码、18 位的校验码。
	 * @return 有效时返回 ""，否则返回错误说明
	 */
	public static String IDCardValidate(String IDStr) throws ParseException {
		if (IDStr == null) {
			return "请输入身份证号码。";
		}
		String id = IDStr.trim().toUpperCase();
		if (id.length() != 15 && id.length() != 18) {
			return "身份证号码长度应该为15位或18位。";
		}
		// A 15-digit number is widened to 17 digits by putting "19" after its first six digits, so
		// "AAAAAAYYMMDDSSS" becomes "AAAAAA19YYMMDDSSS" and both lengths share the same field
		// offsets.
		String ai = id.length() == 18 ? id.substring(0, 17) : id.substring(0, 6) + "19" + id.substring(6, 15);
		if (!ai.matches("\\d{17}") || (id.length() == 18 && !id.substring(17).matches("[0-9X]"))) {
			return "身份证15位号码都应为数字；18位号码除最后一位外，都应为数字。";
		}

		// 出生日期
		String year = ai.substring(6, 10);
		String month = ai.substring(10, 12);
		String day = ai.substring(12, 14);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Non-lenient parsing rejects impossible days such as February 30 instead of rolling them
		// into March.
		format.setLenient(false);
		Date birthday;
		try {
			birthday = format.parse(year + "-" + month + "-" + day);
		} catch (ParseException e) {
			return "身份证生日无效。";
		}
		GregorianCalendar now = new GregorianCalendar();
		int age = now.get(Calendar.YEAR) - Integer.parseInt(year);
		// Age counts calendar years only; years before 1900 and birthdays later than now are
		// refused.
		if (age > 150 || birthday.after(now.getTime()) || Integer.parseInt(year) < 1900) {
			return "身份证生日不在有效范围。";
		}

		// 地区码
		String area = ai.substring(0, 2);
		boolean areaOk = false;
		for (String code : AREA_CODES) {
			if (code.equals(area)) {
				areaOk = true;
				break;
			}
		}
		if (!areaOk) {
			return "身份证地区编码错误。";
		}

		// 18 位号码的校验码
		if (id.length() == 18) {
			int sum = 0;
			for (int i = 0; i < 17; i++) {
				// Each of the first 17 digits is multiplied by its weight and summed; the sum mod
				// 11 indexes CHECK_CODES, so a remainder of 2 requires a final "X", and the
				// earlier upper-casing lets a lowercase "x" pass.
				sum += (ai.charAt(i) - '0') * WEIGHTS[i];
			}
			if (CHECK_CODES.charAt(sum % 11) != id.charAt(17)) {
				return "身份证无效，不是合法的身份证号码。";
			}
		}
		return "";
	}
}
