/*
 * Supplies the content of the appointment-sort tab, which is only a centred text label.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.aboutbedmanagement;

import android.view.Gravity;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * Tab 预约排序. The code gives this tab nothing but its label: no endpoint, no layout and no
 * caller other than the activity's tab. So this is the plainest tab content the activity needs,
 * a plain TextView showing the label.
 */
public class AboutBedSort implements TabHost.TabContentFactory {

	private AboutBedManagementMainActivity context;

	public AboutBedSort(AboutBedManagementMainActivity context) {
		this.context = context;
	}

	@Override
	public View createTabContent(String tag) {
		// The label is built in code, with no layout file; setTextSize(16) uses sp, and 0xff333333
		// is an opaque dark grey.
		TextView view = new TextView(context);
		view.setText("预约排序");
		view.setTextSize(16);
		view.setTextColor(0xff333333);
		view.setGravity(Gravity.CENTER);
		return view;
	}
}
