/*
 * Hosts a CaseHistoryFragment, passing the intent extras as its arguments. On every resume it
 * refreshes the current tab: tab 0 is treated as BaseInfoFragment, tab 1 as
 * DiagnosisRecordFragment and tab 2 as UploadListFragment. If the fragment or its adapter is
 * unavailable at that point, the activity closes.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.diagnosisrecord.DiagnosisRecordFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.uploadlist.UploadListFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

public class CaseHistoryActivity extends FragmentActivity {
	private CaseHistoryFragment mainfragment;

	private Bundle bundle;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		bundle = getIntent().getExtras();
		CustomTitleBar.initTitle(this, R.layout.main_activity,getString(R.string.str_casehistory), "back", "");
		mainfragment = new CaseHistoryFragment();
		mainfragment.setArguments(bundle);
		// On recreation the fragment manager has already restored the fragment, so it is looked up
		// instead of adding a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.framelayout_main_activity, mainfragment).commit();
		} else {
			mainfragment = (CaseHistoryFragment) getSupportFragmentManager()
					.findFragmentById(R.id.framelayout_main_activity);
		}

		
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mainfragment != null && mainfragment.getCaseHistoryFragmentAdapter()!=null){
			// The casts rely on the tab index matching the fragment type; a mismatch throws
			// ClassCastException.
			switch (mainfragment.getCaseHistoryFragmentAdapter().getCurrentTab()) {
			case 0:
				((BaseInfoFragment) mainfragment.getCaseHistoryFragmentAdapter().getCurrentFragment()).findBaseInfo();
				break;
			case 1:
				((DiagnosisRecordFragment) mainfragment.getCaseHistoryFragmentAdapter().getCurrentFragment()).updateList();
				break;
			case 2:
				((UploadListFragment) mainfragment.getCaseHistoryFragmentAdapter().getCurrentFragment()).updateList();
			default:
				break;
			}
		}else{
			// Without a fragment adapter there is nothing to refresh, so the activity closes.
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		bundle = getIntent().getExtras();
		super.onSaveInstanceState(outState);
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
