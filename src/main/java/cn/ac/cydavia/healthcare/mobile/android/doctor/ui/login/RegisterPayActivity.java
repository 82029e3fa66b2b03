/*
 * Shows the registration payment step: the title bar is set up with the register_pay layout, and a
 * PayFragment is placed into its container.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.login;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

public class RegisterPayActivity extends Activity {

	PayFragment payfragment;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		CustomTitleBar.initTitle(RegisterPayActivity.this, R.layout.register_pay, "注册", "back", "");
		setDefaultFragment();// 切换界面
	}

	/**
	 * Uses replace, so each call swaps out whatever fragment the reg_pay_fragment container
	 * already holds.
	 */
	private void setDefaultFragment() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		payfragment = new PayFragment();
		transaction.replace(R.id.reg_pay_fragment, payfragment);

		// 事务管理
		transaction.commit();
	}
}
