/*
 * Hosts a single CaseShootMainFragment in a screen with a custom title bar, passes the launching
 * intent's extras to it as arguments, and decodes two drawables into public static bitmaps. Under
 * memory pressure it empties the ImageLoader memory cache before handing the callback on to the
 * framework.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.caseshoot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;

import com.nostra13.universalimageloader.core.ImageLoader;

public class CaseShootActivity extends FragmentActivity {

	CaseShootMainFragment mainfragment;

	/**
	 * Static so other classes can read them without a reference to this activity; both are decoded
	 * again on every onCreate, replacing the previous bitmaps.
	 */
	public static Bitmap bimap;
	public static Bitmap no_pictures_bimap;
	private Bundle bundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate, which restores the fragment after a recreation. It requests
		// the custom title feature before setting content, and the fragment's updateTitle (in its
		// onCreate) looks up views in that title bar.
		CaseShootMainFragment.beforeupdateTitle(CaseShootActivity.this,R.layout.activity_caseshoot);
		super.onCreate(savedInstanceState);
		bundle = getIntent().getExtras();
		CaseShootActivity.bimap = BitmapFactory.decodeResource(
				getResources(), R.drawable.icon_addpic_unfocused);
		CaseShootActivity.no_pictures_bimap = BitmapFactory.decodeResource(
				getResources(), R.drawable.empty_photo);
		// A new fragment is always built, but it is added only on a fresh start, because on
		// recreation the fragment manager restores its own copy and adding again would stack a
		// second fragment into the container.
		mainfragment = new CaseShootMainFragment();
		if (bundle != null) {
			mainfragment.setArguments(bundle);
		}
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fl_content_caseshoot, mainfragment).commit();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		bundle = getIntent().getExtras();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		// Any exception from the cache clear is swallowed so that super.onLowMemory still runs.
		try {
			ImageLoader.getInstance().clearMemoryCache();
		} catch (Exception e) {
		}
		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		try {
			// Same pattern as onLowMemory: the whole memory cache is cleared at every trim level.
			ImageLoader.getInstance().clearMemoryCache();
		} catch (Exception e) {
		}
		super.onTrimMemory(level);
	}
}
