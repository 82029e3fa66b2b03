/*
 * Fragment whose only job is to inflate pay_fragment, passing attachToRoot false so the framework
 * inserts the view itself.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.login;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;

/**
 * 注册支付页（RegisterPayActivity 的内容）。
 */
public class PayFragment extends Fragment {

	/**
	 * Public no-argument constructor so the framework can re-create the fragment on restore.
	 */
	public PayFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pay_fragment, container, false);
	}
}
