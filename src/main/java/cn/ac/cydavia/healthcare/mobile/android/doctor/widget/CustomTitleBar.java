/*
 * Sets up a shared custom title bar on an activity: a title text plus a left and right image
 * button whose icon and click action are chosen by string keys. beforeupdateTitle and initTitle
 * install the titlebar layout as the window's custom title, and updateTitle and initTitle then
 * fill it in. The buttons found are kept in static fields, so each call replaces the ones from the
 * previous activity.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.inforelease.InfoReleaseAddDialog;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mymailbox.MyMailBoxActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.setting.SettingActivity;

public class CustomTitleBar {
	/**
	 * Must run before updateTitle, because updateTitle looks up views that exist only once the
	 * titlebar layout is installed; requestWindowFeature has to come before setContentView or
	 * Android rejects it.
	 */
	public static void beforeupdateTitle(Activity activity, int layoutId) {
		activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		activity.setContentView(layoutId);
		activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);
	}

	/**
	 * Static, so they hold the buttons of whichever activity last called updateTitle or initTitle.
	 */
	public static ImageButton leftButton, rightButton;

	public static final int MY_REQUEST_CODE = 12321;

	/**
	 * Both function strings must be non-null because equals is called on them; an unknown key
	 * leaves that button's visibility and background as the layout set them.
	 */
	public static void updateTitle(final Activity activity, String title,
			final String function_left, final String function_right) {
		TextView tv_title = (TextView) activity
				.findViewById(R.id.tv_acitvity_title);
		tv_title.setText(title);
		leftButton = (ImageButton) activity.findViewById(R.id.title_img);
		rightButton = (ImageButton) activity
				.findViewById(R.id.imgbtn_titlebar_home);
		// An empty string hides the button with GONE, so it takes no space in the bar.
		if (function_left.equals("")) {
			leftButton.setVisibility(View.GONE);
		} else if (function_left.equals("back")) {
			leftButton.setVisibility(View.VISIBLE);
			leftButton.setBackgroundResource(R.drawable.back);
		} else if (function_left.equals("QRcode")) {
			leftButton.setVisibility(View.VISIBLE);
			leftButton.setBackgroundResource(R.drawable.scan);
		}
		if (function_right.equals("")) {
			rightButton.setVisibility(View.GONE);
		} else if (function_right.equals("add")) {
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setBackgroundResource(R.drawable.add);
		} else if (function_right.equals("comment")) {
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setBackgroundResource(R.drawable.comment);
		}else if(function_right.equals("add_release")){
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setBackgroundResource(R.drawable.add);
		}else if(function_right.equals("release_announcement")){
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setBackgroundResource(R.drawable.add);
		} else if(function_right.equals("settings")){
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setBackgroundResource(R.drawable.settings);
		}

		// Only "back" acts on the left; with "QRcode" the scan icon shows but a click does
		// nothing.
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (function_left.equals("back")) {
					activity.onBackPressed();
				}
			}
		});
		// "add" shows an icon but has no branch here, so its click does nothing; the two release
		// keys open the same add dialog.
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (function_right.equals("comment")) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					intent.setClass(activity, MyMailBoxActivity.class);
					activity.startActivity(intent);
				} else if (function_right.equals("add_release")) {
					InfoReleaseAddDialog dialog = new InfoReleaseAddDialog();
					dialog.show(activity.getFragmentManager(), "addDialog");
				} else if (function_right.equals("release_announcement")) {
					InfoReleaseAddDialog dialog = new InfoReleaseAddDialog();
					dialog.show(activity.getFragmentManager(), "addDialog");
					
				} else if (function_right.equals("settings")) {
					activity.startActivity(new Intent(activity,SettingActivity.class));

				}

			}
		});
	}

	// 仅用于隐藏右边按钮的时候
	public static void initTitle(final Activity activity, int layoutId,
			String title, final String function_left,
			final String function_right) {
		// Same window setup as beforeupdateTitle, so call this instead of it, not after it, since
		// the feature request would then follow setContentView.
		activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		activity.setContentView(layoutId);
		activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);

		TextView tv_title = (TextView) activity
				.findViewById(R.id.tv_acitvity_title);
		tv_title.setText(title);
		leftButton = (ImageButton) activity.findViewById(R.id.title_img);
		rightButton = (ImageButton) activity
				.findViewById(R.id.imgbtn_titlebar_home);
		if (function_left.equals("")) {
			leftButton.setVisibility(View.GONE);
		} else if (function_left.equals("back")) {
			leftButton.setVisibility(View.VISIBLE);
			leftButton.setBackgroundResource(R.drawable.back);

		}
		// Only hiding is handled for the right button; any other key leaves it as the layout shows
		// it, and its click listener below is empty.
		if (function_right.equals("")) {
			rightButton.setVisibility(View.GONE);

		}

		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (function_left.equals("back")) {
					activity.onBackPressed();

				}

			}
		});
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
	}
}
