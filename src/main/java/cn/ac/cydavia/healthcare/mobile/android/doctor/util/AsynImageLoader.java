/*
 * A process-wide singleton that loads images into ImageViews. A cache hit is served at once from
 * soft-referenced bitmaps. A miss starts a new thread that downloads, caches and posts the bitmap
 * to a main-looper handler. The handler sets the bitmap only if the view's tag still equals that
 * URL. The cache map is shared across threads, so every access locks on it.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 异步加载网络图片：先显示默认图片，在线程里下载，完成后设置到 ImageView。
 * 下载过的图片放在内存缓存里；列表复用的 ImageView 以 tag 判断是否仍要这张图。
 */
public class AsynImageLoader {

	private static AsynImageLoader loader;

	/**
	 * Soft references let the runtime reclaim bitmaps under memory pressure. A cleared entry reads
	 * as a miss and is downloaded again.
	 */
	private Map<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

	/**
	 * Bound to the main looper explicitly, so it works whichever thread first created the
	 * singleton.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Object[] obj = (Object[]) msg.obj;
			ImageView imageView = (ImageView) obj[0];
			String url = (String) obj[1];
			Bitmap bitmap = (Bitmap) obj[2];
			// 行已被复用给别的图片时不再设置
			if (url.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}
	};

	private AsynImageLoader() {
	}

	public static synchronized AsynImageLoader instance() {
		if (loader == null) {
			loader = new AsynImageLoader();
		}
		return loader;
	}

	public void showImageAsyn(final ImageView imageView, String url, int defaultResId) {
		imageView.setImageResource(defaultResId);
		// Clearing the tag stops an earlier pending download from landing on a recycled view.
		if (url == null || url.trim().length() == 0) {
			imageView.setTag(null);
			return;
		}
		// 服务器给的是相对路径时加上服务器地址
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = HttpHelper.SURL + url;
		}
		final String imageUrl = url;
		// Set before the cache check, so this newer call wins over any result still in flight for
		// the same view.
		imageView.setTag(imageUrl);

		Bitmap cached = getCached(imageUrl);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}

		// One thread per miss, so two quick calls for the same URL both download.
		new Thread() {
			public void run() {
				Bitmap bitmap = download(imageUrl);
				// A failed download leaves the default image and caches nothing, so the next call
				// tries again.
				if (bitmap == null) {
					return;
				}
				synchronized (cache) {
					cache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
				}
				Message msg = handler.obtainMessage();
				msg.obj = new Object[] { imageView, imageUrl, bitmap };
				handler.sendMessage(msg);
			}
		}.start();
	}

	private Bitmap getCached(String url) {
		synchronized (cache) {
			SoftReference<Bitmap> ref = cache.get(url);
			return ref == null ? null : ref.get();
		}
	}

	private Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Ten-second connect and read limits keep a stalled server from holding the thread
			// indefinitely.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			// Errors are only logged; returning null makes the caller keep the default image.
			android.util.Log.i("AsynImageLoader", "load failed " + url + " " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
