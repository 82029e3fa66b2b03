/*
 * Hosts the info-release screen by installing a custom title bar and, on first creation only,
 * placing an InfoReleaseFragment in the main frame layout. The title bar's left button goes back
 * and its right button opens InfoReleaseAddDialog. The window feature must be requested before the
 * content view is set, so beforeupdateTitle has to run before updateTitle looks up the title-bar
 * views.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.inforelease;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;

public class InfoReleaseActivity extends FragmentActivity {

	private InfoReleaseFragment mainfragment;
	private ImageButton leftButton;
	private ImageButton rightButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A new fragment is built on every create, but it is only added when there is no saved
		// state; after a recreation the fragment manager restores its own copy.
		mainfragment = new InfoReleaseFragment();

		beforeupdateTitle(this, R.layout.main_activity);
		updateTitle(this, "信息发布", "back", "add_release");

		if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.framelayout_main_activity, mainfragment).commit();
		}
	}

	private void beforeupdateTitle(Activity activity, int R_layout_id_activity) {
		// Android requires custom-title requests before setContentView, and setFeatureInt only
		// works after the content exists, so these three calls must stay in this order.
		activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		activity.setContentView(R_layout_id_activity);
		activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);
	}

	private void updateTitle(final Activity activity, String title,
			final String function_left, final String function_right) {
		TextView tv_title = (TextView) activity
				.findViewById(R.id.tv_acitvity_title);
		tv_title.setText(title);

		leftButton = (ImageButton) activity.findViewById(R.id.title_img);
		rightButton = (ImageButton) activity
				.findViewById(R.id.imgbtn_titlebar_home);
		// An empty string hides the button, and the two known names show it with their icon. Any
		// other value leaves the button as the layout defines it, and a null value would fail on
		// equals.
		if (function_left.equals("")) {
			leftButton.setVisibility(View.GONE);
		} else if (function_left.equals("back")) {
			leftButton.setVisibility(View.VISIBLE);
			leftButton.setBackgroundResource(R.drawable.back);
		}
		if (function_right.equals("")) {
			rightButton.setVisibility(View.GONE);
		} else if (function_right.equals("add_release")) {
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setBackgroundResource(R.drawable.add);
		}
		// Each listener checks the same name again, so a button set to anything but its known
		// function does nothing when tapped.
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (function_left.equals("back")) {
					activity.onBackPressed();
				}
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (function_right.equals("add_release")) {
					InfoReleaseAddDialog dialog = new InfoReleaseAddDialog();
					// The framework fragment manager is used here, not the support one, because
					// InfoReleaseAddDialog extends android.app.DialogFragment.
					dialog.show(activity.getFragmentManager(), "addDialog");
				}
			}
		});
	}
}
