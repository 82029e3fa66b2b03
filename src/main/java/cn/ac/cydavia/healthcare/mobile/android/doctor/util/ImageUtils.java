/*
 * Reads a photo's EXIF orientation as degrees and rotates a bitmap by an angle, so the two can be
 * chained to show a photo upright.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * 图片方向：读取照片 EXIF 里的旋转角度，并按角度旋转位图。
 */
public class ImageUtils {

	/**
	 * 读取图片的旋转角度（0、90、180、270）。读不到时为 0。
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three plain rotations map to degrees; mirrored orientations, a missing tag
			// and an IOException all leave 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * 按角度旋转图片。bitmap 为 null 时返回 null，角度为 0 时返回原图。
	 */
	public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		// Multiples of 360, including 0 and -360, return the same instance; any other angle builds
		// a new bitmap, with width and height swapped for 90 or 270, and the input is not
		// recycled.
		if (bitmap == null || angle % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
