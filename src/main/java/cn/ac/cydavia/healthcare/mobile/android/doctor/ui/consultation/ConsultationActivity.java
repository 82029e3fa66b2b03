/*
 * Hosts a ConsultationFragment under a custom title bar, passing consultationFlag true so that
 * tapping a contact opens a chat.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.consultation;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

public class ConsultationActivity extends FragmentActivity{
	private ConsultationFragment fragment;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomTitleBar.initTitle(this, R.layout.accountlogin_activity, "我的咨询", "back", "");
		// Activity将一个碎片添加到视图中

		fragment = new ConsultationFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("consultationFlag", true);
		fragment.setArguments(bundle);
		
	    // After recreation the fragment manager restores the fragment already in the container, so
	    // the one built above is left unattached.
	    if (savedInstanceState == null) {
	        getSupportFragmentManager().beginTransaction()
		    		.replace(R.id.framelayout_accountlogin_main, fragment).commit();
	    }
	}

}
