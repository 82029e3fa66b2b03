/*
 * Shows the case photos as a grid of fixed-height cells, each loaded by url through ImageLoader
 * with a placeholder in place until it arrives. A failed url goes into failed, so a later bind of
 * its cell shows the placeholder and waits for a tap instead of downloading again. Failures are
 * reported to the given handler by what code, first loads and retries apart.
 * notifyDataSetChanged(List) replaces the urls and forgets earlier failures.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.caseshoot;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 病历图片网格。每格按 url 下载图片，下载完成前显示 CaseShootActivity.no_pictures_bimap。
 * A failed download keeps that picture in its cell and is told to the fragment's handler as
 * what 1233 (its toast "点击加载图片" shows once per load). Tapping a failed cell loads it again;
 * a failed retry is told as what 10010 (toast every time).
 */
public class ImageGridViewAdapter extends BaseAdapter {

	/**
	 * Package-visible, unlike RETRY_FAILED.
	 */
	static final int LOAD_FAILED = 1233;
	private final int RETRY_FAILED = 10010;

	private Activity context;
	private Handler handler;
	/** the grid these cells are shown in */
	private GridView gridView;
	private List<String> urls = new ArrayList<String>();
	/** urls whose download failed; they are not loaded again until their cell is tapped */
	private Set<String> failed = new HashSet<String>();
	/**
	 * Caching in memory and on disk lets a cell scrolled back into view redraw without downloading
	 * again.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).build();

	public ImageGridViewAdapter(Activity context, Handler handler,
			GridView gridView) {
		this.context = context;
		this.handler = handler;
		this.gridView = gridView;
	}

	/**
	 * Shows these image urls (full addresses) in place of the earlier ones.
	 */
	public void notifyDataSetChanged(List<String> urls) {
		// The list is copied, so later changes to the caller's list do not reach the grid;
		// clearing failed gives every new url a first attempt.
		this.urls = new ArrayList<String>(urls);
		failed.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object getItem(int position) {
		return urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are always ImageViews built here, so the cast holds.
		ImageView image = (ImageView) convertView;
		if (image == null) {
			image = new ImageView(context);
			// 90dp high cells, the picture cropped to fill them
			int height = (int) (90 * context.getResources().getDisplayMetrics().density);
			image.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, height));
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		final String url = urls.get(position);
		// A failed url is not loaded again on rebind, so scrolling does not retry a broken
		// address; only a tap does.
		if (failed.contains(url)) {
			image.setImageBitmap(CaseShootActivity.no_pictures_bimap);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					failed.remove(url);
					// The listener is removed before the retry, so a second tap cannot start a
					// second load.
					v.setOnClickListener(null);
					v.setClickable(false);
					load(url, (ImageView) v, RETRY_FAILED);
				}
			});
		} else {
			image.setOnClickListener(null);
			image.setClickable(false);
			load(url, image, LOAD_FAILED);
		}
		return image;
	}

	private void load(final String url, ImageView image, final int failWhat) {
		// The placeholder goes in first so a recycled cell never shows the previous url's picture.
		image.setImageBitmap(CaseShootActivity.no_pictures_bimap);
		ImageLoader.getInstance().displayImage(url, image, options,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						// The failure is recorded by url, and the cell becomes tappable the next
						// time getView binds it.
						failed.add(url);
						handler.sendEmptyMessage(failWhat);
					}
				});
	}
}
