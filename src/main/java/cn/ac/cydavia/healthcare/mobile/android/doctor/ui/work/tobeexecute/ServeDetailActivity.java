/*
 * Hosts the detail view for one order. It sets the custom title with a back action, reads
 * orderType from the intent extras, and places the matching fragment in the main frame, passing
 * the same extras as the fragment's arguments. Types 1, 3, 4 and 5 each have a fragment; any other
 * value, including 2, leaves the frame empty.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.tobeexecute;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

public class ServeDetailActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomTitleBar.beforeupdateTitle(this, R.layout.main_activity);
		
		CustomTitleBar.updateTitle(this, getResources().getString(R.string.str_detailinfo),
				"back", "");
		
		Bundle bundle = getIntent().getExtras();
		int orderType = bundle.getInt("orderType");
		bundle.getString("orderID");
		System.out.println("orderType "+orderType);
		switch (orderType) {
		case 1: // 预约挂号
			// Only type 1 checks savedInstanceState, so after re-creation the restored fragment is
			// kept rather than replaced.
			if (savedInstanceState == null) {
				RegisteredJiaseFragment servicefragment = new RegisteredJiaseFragment();
				
				servicefragment.setArguments(bundle);
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.framelayout_main_activity,
								servicefragment).commit();
			}
			break;
		case 3: // 电话会诊
			// For types 3 to 5, a new fragment replaces the frame content on every onCreate,
			// including after re-creation.
			PhoneCallFragment servicefragment1 = new PhoneCallFragment();
			servicefragment1.setArguments(bundle);
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.framelayout_main_activity,
							servicefragment1).commit();
			
			break;
		case 4: // 图文会诊
			ImageTextFragment servicefragment2 = new ImageTextFragment();
			servicefragment2.setArguments(bundle);
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.framelayout_main_activity,
							servicefragment2).commit();
			break;
		case 5: // 家庭医生
			FamilyDoctorFragment servicefragment3 = new FamilyDoctorFragment();
			servicefragment3.setArguments(bundle);
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.framelayout_main_activity,
							servicefragment3).commit();
			break;
		default:
			break;
	}
}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}
}
