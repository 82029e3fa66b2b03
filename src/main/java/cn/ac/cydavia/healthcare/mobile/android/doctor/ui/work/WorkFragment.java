/*
 * Hosts a three-tab work screen in which a RadioGroup of three buttons picks which of three child
 * fragments fills one content area, while a WrokFragmentAdapter adds, shows and hides them.
 * onCreate builds the fragment list, and onCreateView restores the saved tab index, checks its
 * button and hands the list, group and index to the adapter. The adapter's extra listener writes
 * each new index back into tabIndex, so onSaveInstanceState stores the selected tab under "index".
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.thanksletter.ThanksLetterFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.tobeconfirm.ToBeConfromFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.tobeexecute.ToBeExecuteFragment;

import java.util.ArrayList;
import java.util.List;

public class WorkFragment extends Fragment {
	// 底部导航按钮
	private RadioGroup casehistory_rgs;
	private RadioButton casehistory_tab_rb_a;
	private RadioButton casehistory_tab_rb_b;
	private RadioButton casehistory_tab_rb_c;

	public WrokFragmentAdapter casehistorytabAdapter;

	/**
	 * The order fixes the tab index: positions 0, 1 and 2 must match both the RadioGroup's child
	 * order and the fragment types the adapter casts to when it refreshes a tab.
	 */
	public List<Fragment> casehistoryfragments = new ArrayList<Fragment>();

	private int tabIndex = 0;
	private Activity mainActivity;
	
	private View view;
	private String action;
	private boolean isFirst = true;

	private ListView listview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance is not created again when the activity is recreated, so onCreate
		// does not run again and the list is not filled a second time.
		this.setRetainInstance(true);
		casehistoryfragments.add(new ToBeConfromFragment());
		casehistoryfragments.add(new ToBeExecuteFragment());
		casehistoryfragments.add(new ThanksLetterFragment());
		

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.tab_work, container, false);
		mainActivity = getActivity();

		casehistory_rgs = (RadioGroup) view
				.findViewById(R.id.casehistory_tabs_rg);
		casehistory_tab_rb_a = (RadioButton) view
				.findViewById(R.id.casehistory_tab_rb_a);
		casehistory_tab_rb_b = (RadioButton) view
				.findViewById(R.id.casehistory_tab_rb_b);
		casehistory_tab_rb_c = (RadioButton) view
				.findViewById(R.id.casehistory_tab_rb_c);

		if (savedInstanceState != null) {
			// Falls back to tab 0 when the key is absent.
			tabIndex = savedInstanceState.getInt("index", 0);
		}
		// This runs before the adapter registers itself on the group, so checking the button here
		// does not trigger a switch; the adapter's constructor shows the fragment for tabIndex
		// itself.
		setTabSelection(tabIndex);

		casehistorytabAdapter = new WrokFragmentAdapter(this, casehistoryfragments,
				R.id.casehistory_tab_content, casehistory_rgs, tabIndex);

		casehistorytabAdapter
				.setOnRgsExtraCheckedChangedListener(new WrokFragmentAdapter.OnRgsExtraCheckedChangedListener() {

					@Override
					public void OnRgsExtraCheckedChanged(RadioGroup radioGroup,
							int checkedId, int index) {
						// Keeps tabIndex equal to the adapter's current tab, so the next save
						// records the tab the user chose.
						tabIndex = index;
						System.out.println("Sub Extra---- " + index
								+ " checked!!! ");				

					}

				});

		isFirst = true;
		
		Log.i("", "onCreateView();");
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("index", tabIndex);
	}

	private void setTabSelection(int index) {
		// Any index other than 0, 1 or 2 leaves every button unchanged.
		switch (index) {
		case 0:
			casehistory_tab_rb_a.setChecked(true);
			break;
		case 1:
			casehistory_tab_rb_b.setChecked(true);
			break;

		case 2:
			casehistory_tab_rb_c.setChecked(true);
			break;

		default:

			break;
		}
	}
	
	public WrokFragmentAdapter getWrokFragmentAdapter() {
		return casehistorytabAdapter;
	}

}
