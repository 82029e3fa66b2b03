/*
 * Hosts the diagnosis-entry screen by placing a DiagnosisinputMainFragment in its content frame,
 * passing along the launching intent's extras as the fragment's arguments. CustomTitleBar prepares
 * the title bar for the layout before anything is added.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.Log;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

public class DiagnosisInputActivity extends FragmentActivity{

	private DiagnosisinputMainFragment mainfragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int layout = R.layout.activity_diagnosisinput;

		// The layout id goes to CustomTitleBar rather than to setContentView here, so that call
		// sets up this activity's content.
		CustomTitleBar.beforeupdateTitle(this, layout);
		
		Bundle bundle = getIntent().getExtras();
        mainfragment = new DiagnosisinputMainFragment();
        if (bundle!=null) {
        	mainfragment.setArguments(bundle);
        }
        // The fragment is added only on first creation; after recreation the manager restores the
        // earlier fragment, and the new instance built above is never attached.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fl_content_diagnosisinput, mainfragment).commit();
        }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Resets the title bar before the default back handling runs, which may finish the
			// activity or pop a fragment.
			CustomTitleBar.updateTitle(this, "诊治录入", "back", "");
		}
		
		return super.onKeyDown(keyCode, event);
	}
	


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// FragmentActivity's implementation forwards results to its fragments, so this override
		// only adds a log of the two codes.
		super.onActivityResult(requestCode, resultCode, data);
				
		Log.i("DiagnosisInputActivity", " requestCode " + requestCode + "; resultCode "
				+ resultCode);

	}

}
