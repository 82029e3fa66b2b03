/*
 * Holds the app's Universal-Image-Loader setup: a one-time global configuration, one
 * DisplayImageOptions set per kind of image, and a listener that fades an image in only the first
 * time its URI finishes loading. Every option set decodes to RGB_565, two bytes per pixel instead
 * of four, and all but the certificate set cache in memory and on disk. EXACTLY scales to the
 * view's size, IN_SAMPLE_POWER_OF_2 subsamples by powers of two to keep large photos small, and
 * considerExifParams turns photos upright. initImageLoader must run before the first display call.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util.universalimageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;

/**
 * Universal-Image-Loader 的初始化与各处共用的显示选项
 */
public class ImageLoaderUtils {

	/** 一般图片(荣誉证书、主页图片等) */
	public static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.empty_photo)
			.showImageOnFail(R.drawable.empty_photo)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

	/** 广告轮播、电子名片二维码：按控件大小铺满，淡入 */
	public static DisplayImageOptions options2 = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new FadeInBitmapDisplayer(300))
			.build();

	/** 头像：圆角，加载中/失败显示默认头像 */
	public static DisplayImageOptions options3 = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_stub)
			.showImageForEmptyUri(R.drawable.no_head)
			.showImageOnFail(R.drawable.no_head)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new RoundedBitmapDisplayer(10))
			.build();

	/** 论文列表的预览图 */
	public static DisplayImageOptions options4 = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.empty_photo)
			.showImageOnFail(R.drawable.empty_photo)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

	/** 注册时选的执业证书(本地文件)，不做缓存，失败时显示"添加证书"图 */
	public static DisplayImageOptions optionsCertificate = new DisplayImageOptions.Builder()
			.showImageOnFail(R.drawable.add_certificate)
			.cacheInMemory(false)
			.cacheOnDisk(false)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

	/** 聊天、病历照片的大图浏览：原比例，失败显示空图 */
	public static DisplayImageOptions optionsChat = new DisplayImageOptions.Builder()
			.showImageOnFail(R.drawable.empty_photo)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

	/** 图片第一次显示时淡入 */
	public static ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * 初始化 ImageLoader 单例(只需一次，重复调用不生效)。
	 * @param width 屏幕宽，内存缓存中图片的最大宽
	 * @param height 屏幕高，内存缓存中图片的最大高
	 */
	public static void initImageLoader(Context context, int width, int height) {
		// The loader is a process-wide singleton, so a later call, even with other sizes, is
		// ignored.
		if (ImageLoader.getInstance().isInited()) {
			return;
		}
		// Decoded images in memory are capped at width by height, and only one size per URI is
		// kept. The disk cache holds 50 × 1024 × 1024 = 52,428,800 bytes under MD5 file names.
		// Loading threads run at priority 3, and LIFO serves the newest request first, such as
		// rows just scrolled into view.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.memoryCacheExtraOptions(width, height)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		ImageLoader.getInstance().init(config);
	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so every use of the listener shares one record of URIs already
		 * faded in; it lasts for the process and is never trimmed.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null && view instanceof ImageView) {
				// Only the first completion per URI animates, so an image that loads again later
				// appears at once.
				if (!displayedImages.contains(imageUri)) {
					FadeInBitmapDisplayer.animate(view, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
