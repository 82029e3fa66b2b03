package cn.ac.cydavia.healthcare.mobile.android.doctor.version.update.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 读取本应用的版本信息
 */
public class VersionUtils {

	/**
	 * 当前安装的版本名（清单中的 versionName），读不到时返回 ""。
	 */
	public static String getVerName(Context context) {
		String verName = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			if (info.versionName != null) {
				verName = info.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verName;
	}
}
