/*
 * Empties the app's internal and external cache directories and reports their size in bytes or as
 * a readable string. Both clean methods pass a directory to a recursive helper that removes
 * everything beneath it but keeps the directory itself. getCacheSize feeds the recursive byte
 * count into the unit formatter.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

/**
 * 缓存大小统计与清理（内部缓存 getCacheDir，外部缓存 getExternalCacheDir）。
 */
public class DataCleanManager {

	/**
	 * 清除内部缓存目录下的内容
	 */
	public static void cleanInternalCache(Context context) {
		deleteFilesByDirectory(context.getCacheDir());
	}

	/**
	 * 清除外部缓存目录下的内容（外部存储可用时）
	 */
	public static void cleanExternalCache(Context context) {
		// The external cache is touched only while storage is mounted; otherwise the call does
		// nothing.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			deleteFilesByDirectory(context.getExternalCacheDir());
		}
	}

	/**
	 * 删除目录下的文件和子目录，目录本身保留
	 */
	private static void deleteFilesByDirectory(File directory) {
		if (directory == null || !directory.isDirectory()) {
			return;
		}
		File[] files = directory.listFiles();
		// listFiles returns null when the directory cannot be read, so that branch ends quietly.
		if (files == null) {
			return;
		}
		for (File item : files) {
			// A subdirectory is emptied first because File.delete removes a directory only when it
			// is empty; the top directory is never passed to delete.
			if (item.isDirectory()) {
				deleteFilesByDirectory(item);
			}
			item.delete();
		}
	}

	/**
	 * 目录（或文件）的总大小，字节。null 或不存在时为 0。
	 */
	public static long getFolderSize(File file) throws Exception {
		long size = 0;
		if (file == null || !file.exists()) {
			return 0;
		}
		if (!file.isDirectory()) {
			return file.length();
		}
		File[] fileList = file.listFiles();
		if (fileList == null) {
			return 0;
		}
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].isDirectory()) {
				size = size + getFolderSize(fileList[i]);
			} else {
				size = size + fileList[i].length();
			}
		}
		return size;
	}

	/**
	 * 格式化后的目录大小，如 "1.25MB"
	 */
	public static String getCacheSize(File file) throws Exception {
		return getFormatSize(getFolderSize(file));
	}

	/**
	 * 把字节数格式化为 B / KB / MB / GB / TB
	 */
	public static String getFormatSize(double size) {
		// Each step divides by 1024 and stops at the first value of at least 1: 1,310,720 bytes
		// gives 1280 KB, then 1.25 MB, so "1.25MB"; 512 bytes stays "512B".
		double kiloByte = size / 1024;
		if (kiloByte < 1) {
			return (long) size + "B";
		}
		double megaByte = kiloByte / 1024;
		if (megaByte < 1) {
			return new BigDecimal(kiloByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
		}
		double gigaByte = megaByte / 1024;
		if (gigaByte < 1) {
			return new BigDecimal(megaByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
		}
		double teraBytes = gigaByte / 1024;
		if (teraBytes < 1) {
			return new BigDecimal(gigaByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
		}
		return new BigDecimal(teraBytes).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
	}
}
