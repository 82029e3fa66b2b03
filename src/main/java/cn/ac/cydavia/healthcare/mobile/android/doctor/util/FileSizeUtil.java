/*
 * Measures a file or a whole directory tree in bytes, then converts the total to B, KB, MB or GB
 * with two decimals.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

import java.io.File;

/**
 * 文件或文件夹大小
 */
public class FileSizeUtil {
	public static final int SIZETYPE_B = 1;
	public static final int SIZETYPE_KB = 2;
	public static final int SIZETYPE_MB = 3;
	public static final int SIZETYPE_GB = 4;

	/**
	 * 文件或文件夹(含子文件夹)的大小，单位由 sizeType 定：1 B，2 KB，3 MB，4 GB。保留两位小数；不存在时为 0。
	 */
	public static double getFileOrFilesSize(String filePath, int sizeType) {
		long size = 0;
		if (filePath != null) {
			size = getSize(new File(filePath));
		}
		double value;
		switch (sizeType) {
		case SIZETYPE_KB:
			value = size / 1024.0;
			break;
		case SIZETYPE_MB:
			value = size / 1048576.0;
			break;
		case SIZETYPE_GB:
			value = size / 1073741824.0;
			break;
		default:
			value = size;
			break;
		}
		// Rounds to two places: 1,572,864 bytes as MB is 1.5, and 1,000 bytes as KB is 0.9765625,
		// which gives 0.98; an unknown sizeType falls back to bytes.
		return Math.round(value * 100) / 100.0;
	}

	private static long getSize(File file) {
		// A missing path counts as 0, and an unreadable directory adds nothing.
		if (!file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += getSize(child);
			}
		}
		return size;
	}
}
