/*
 * Hosts the help-center menu: sets a title bar with a back button, then puts a HelpCenterFragment
 * into the frame container.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.helpcenter;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

/**
 * 帮助中心 主界面
 * 
 */
public class HelpCenterActivity extends FragmentActivity {
	private HelpCenterFragment mainfragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomTitleBar.initTitle(this,R.layout.accountlogin_activity,"帮助中心","back","");
		mainfragment = new HelpCenterFragment();
		// After recreation the FragmentManager restores the fragment it had, so adding again would
		// stack a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.framelayout_accountlogin_main, mainfragment).commit();
		}
	}

}
