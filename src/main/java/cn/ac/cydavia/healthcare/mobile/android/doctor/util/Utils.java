/*
 * Resolves an image Uri to a readable file path. A file Uri gives its path directly. A content Uri
 * first tries the MediaStore DATA column; when that yields no existing file, it falls back to
 * copying the stream into the cache directory.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Uri 相关的小工具
 */
public class Utils {

	/**
	 * 把图库等返回的 Uri 转成文件路径。
	 * file:// 直接取路径；content:// 先查 MediaStore 的 DATA 列，查不到时把内容复制到缓存目录再返回该文件的路径。
	 * 都不行时返回 null。
	 */
	public static String getRealPathFromUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		// A Uri without a scheme is treated as a bare file path.
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
			return uri.getPath();
		}
		if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			return null;
		}
		String path = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (index >= 0) {
					path = cursor.getString(index);
				}
			}
		} catch (Exception e) {
			path = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// A DATA path is used only if that file exists, since the column can be empty or name a
		// missing file.
		if (path != null && new File(path).exists()) {
			return path;
		}
		return copyToCache(context, uri);
	}

	// 读不到真实路径时，复制一份到缓存目录
	private static String copyToCache(Context context, Uri uri) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			String name = uri.getLastPathSegment();
			// The last path segment becomes the file name unless it is null or still contains "/",
			// in which case the current time in milliseconds is used; a file with the same name is
			// overwritten.
			if (name == null || name.contains("/")) {
				name = String.valueOf(System.currentTimeMillis());
			}
			File file = new File(context.getCacheDir(), "uri_" + name);
			out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception e) {
			}
		}
	}
}
