/*
 * Shows two tabs, the user's announcements and papers, and hands the child fragments, the content
 * container and the RadioGroup to InfoReleaseFragmentAdapter. The child list is built once per
 * fragment instance, while the adapter is rebuilt on every onCreateView with the current index.
 * The first onStart after each view creation checks the radio button for that index.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.inforelease;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.inforelease.myannouncement.MyAnnouncementFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.inforelease.mypaper.MyPaperFragment;

import java.util.ArrayList;
import java.util.List;

public class InfoReleaseFragment extends Fragment {

	private Activity mainActivity;
	private View view;

	// tab
	private RadioGroup casehistory_rgs;
	private RadioButton casehistory_tab_rb_a;
	private RadioButton casehistory_tab_rb_b;
	/**
	 * The list order fixes the tab indexes: 0 is the announcement list and 1 is the paper list,
	 * matching the cases in setCheck.
	 */
	public InfoReleaseFragmentAdapter casehistorytabAdapter;
	public List<Fragment> casehistoryfragments = new ArrayList<Fragment>();
	private int index = 0;
	private boolean isFirst = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These are added in onCreate, not onCreateView, so rebuilding the view does not add
		// duplicate children to the list.
		casehistoryfragments.add(new MyAnnouncementFragment());// 我的公告
		casehistoryfragments.add(new MyPaperFragment());// 我的论文
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.tab_inforelease, container, false);
		mainActivity = getActivity();

		casehistory_rgs = (RadioGroup) view
				.findViewById(R.id.casehistory_tabs_rg);
		casehistory_tab_rb_a = (RadioButton) view
				.findViewById(R.id.casehistory_tab_rb_a);
		casehistory_tab_rb_b = (RadioButton) view
				.findViewById(R.id.casehistory_tab_rb_b);

		casehistorytabAdapter = new InfoReleaseFragmentAdapter(this,
				casehistoryfragments, R.id.casehistory_tab_content,
				casehistory_rgs, index);

		// This resets the flag on each new view, so the following onStart checks the starting tab
		// again for the fresh RadioButtons.
		isFirst = true;
		Log.i("", "onCreateView();");
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (isFirst) {
			setCheck(index);
			isFirst = false;
		}
	}

	/**
	 * Only 0 and 1 are handled; any other index leaves both buttons unchecked.
	 */
	private void setCheck(int index) {
		switch (index) {
		case 0:
			casehistory_tab_rb_a.setChecked(true);
			break;
		case 1:
			casehistory_tab_rb_b.setChecked(true);
			break;
		}
	}
}
