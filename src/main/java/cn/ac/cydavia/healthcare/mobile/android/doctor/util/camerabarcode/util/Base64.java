/*
 * Decodes Base64 text into raw bytes through android.util.Base64 with DEFAULT flags.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util.camerabarcode.util;

/**
 * Base64 解码(广告、二维码、消息中的 handle 字段)，交给 android.util.Base64
 */
public class Base64 {

	/**
	 * 解码 Base64 文本；格式不对时抛出 IllegalArgumentException
	 */
	public static byte[] decode(String str) {
		return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
	}
}
