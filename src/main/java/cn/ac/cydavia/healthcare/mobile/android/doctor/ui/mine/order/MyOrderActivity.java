/*
 * Activity that installs the custom title bar on the accountlogin_activity layout and, on a fresh
 * start only, adds MyOrderMainFragment into framelayout_accountlogin_main.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.order;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

/**
 * 收入订单：MyOrderMainFragment 的宿主。标题由碎片自己设置（带类型筛选的下拉）。
 */
public class MyOrderActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 自定义标题栏要在碎片的 onActivityCreated 之前装好
		CustomTitleBar.beforeupdateTitle(this, R.layout.accountlogin_activity);
		CustomTitleBar.updateTitle(this, "我的订单", "back", "");

		// 重建时碎片由 FragmentManager 恢复，不再重复添加
		if (savedInstanceState == null) {
			// commit is asynchronous, so the fragment attaches after onCreate returns, when the
			// title bar set up above is already in place.
			getSupportFragmentManager().beginTransaction()
					.add(R.id.framelayout_accountlogin_main, new MyOrderMainFragment()).commit();
		}
	}
}
