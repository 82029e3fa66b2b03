/*
 * Helpers for short toasts from any thread, a cache subdirectory that falls back to internal
 * storage, file names from paths, and saving bitmaps. savaBitmap reports failure through
 * showToast, so it can run off the main thread.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 常用小工具：提示、缓存目录、保存图片
 */
public class Utils {

	/**
	 * 显示一条短提示。不在主线程时转到主线程显示。
	 */
	public static void showToast(final Context context, final String text) {
		if (context == null) {
			return;
		}
		// A toast needs a thread with a looper, so calls from background threads are posted to the
		// main looper instead.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * 取得(必要时创建)缓存目录下的子目录：有储存卡用外部缓存目录，否则用内部缓存目录。
	 */
	public static File createFileDir(Context context, String subDir) {
		// getExternalCacheDir returns null when external storage is unavailable, which switches to
		// the internal cache.
		File root = context.getExternalCacheDir();
		if (root == null) {
			root = context.getCacheDir();
		}
		File dir = new File(root, subDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 路径中的文件名(最后一个 "/" 之后的部分)
	 */
	public static String getFileName(String path) {
		if (path == null) {
			return null;
		}
		int i = path.lastIndexOf('/');
		// "photos/a.jpg" gives "a.jpg"; a path without "/" is returned whole, and a trailing "/"
		// gives "".
		return i < 0 ? path : path.substring(i + 1);
	}

	/**
	 * 把图片存为 dir/name：名字以 .png 结尾存 PNG，否则存 JPEG。
	 * context 不为空时，失败会提示"保存图片失败"。
	 * @return 是否保存成功
	 */
	public static boolean savaBitmap(Context context, File dir, String name, Bitmap bitmap) {
		if (bitmap == null || dir == null || name == null) {
			return false;
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The extension check ignores case, so ".PNG" saves as PNG; the quality value 90 matters
		// only for JPEG, since PNG is lossless.
		Bitmap.CompressFormat format = name.toLowerCase().endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		FileOutputStream out = null;
		boolean ok = false;
		try {
			out = new FileOutputStream(new File(dir, name));
			ok = bitmap.compress(format, 90, out);
			out.flush();
		} catch (IOException e) {
			ok = false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		if (!ok && context != null) {
			showToast(context, "保存图片失败");
		}
		return ok;
	}
}
