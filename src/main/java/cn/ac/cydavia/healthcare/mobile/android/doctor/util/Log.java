/*
 * Passes info, debug and error messages to android.util.Log only while PublicParams.Debug is true;
 * String.valueOf lets a null message print as "null".
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

/**
 * 日志：PublicParams.Debug 打开时交给 android.util.Log，关闭时不输出
 */
public class Log {

	public static void i(String tag, String msg) {
		if (PublicParams.Debug) {
			android.util.Log.i(tag, String.valueOf(msg));
		}
	}

	public static void d(String tag, String msg) {
		if (PublicParams.Debug) {
			android.util.Log.d(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (PublicParams.Debug) {
			android.util.Log.e(tag, String.valueOf(msg));
		}
	}
}
