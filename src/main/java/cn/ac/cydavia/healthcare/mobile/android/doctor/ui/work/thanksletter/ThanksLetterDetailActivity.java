/*
 * Shows the detail of one thanks letter. It sets a custom title bar with the thanks-letter title
 * and a back action, then places a ThanksLetterDetailFragment in the main frame layout and passes
 * it the launching intent's extras.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.thanksletter;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

public class ThanksLetterDetailActivity extends FragmentActivity {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomTitleBar.beforeupdateTitle(this, R.layout.main_activity);
		CustomTitleBar.updateTitle(this,
				getResources().getString(R.string.str_thanksletter), "back", "");
	

		Bundle bundle = this.getIntent().getExtras();
		ThanksLetterDetailFragment servicefragment = new ThanksLetterDetailFragment();
		// This must be set before the commit, because the fragment reads the bundle in its
		// onCreate.
		servicefragment.setBundle(bundle);
		this.getSupportFragmentManager().beginTransaction()
				.replace(R.id.framelayout_main_activity, servicefragment)
				.commit();

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	
		return super.onKeyDown(keyCode, event);
	}

	

}
