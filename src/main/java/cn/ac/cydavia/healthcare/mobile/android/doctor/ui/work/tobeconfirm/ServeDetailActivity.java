/*
 * Hosts an order detail screen: it sets the title bar, reads orderType from the intent extras, and
 * puts the matching fragment into the main frame layout, passing the whole extras bundle as the
 * fragment's arguments. Types 1, 3, 4 and 5 each have a fragment, while any other type, 2
 * included, leaves the frame empty.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.tobeconfirm;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

public class ServeDetailActivity extends FragmentActivity{
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomTitleBar.beforeupdateTitle(ServeDetailActivity.this,
				R.layout.main_activity);
		CustomTitleBar.updateTitle(this, getResources().getString(R.string.str_detailinfo),
				"back", "");
		
		// The extras must exist; a missing orderType reads as 0, which reaches default and adds no
		// fragment.
		Bundle bundle =getIntent().getExtras();
		int orderType=bundle.getInt("orderType");
		bundle.getString("orderID");
		
		System.out.println("orderType "+ orderType);
		
		switch ( orderType) {
		case 1:
			// After recreation the fragment manager restores the earlier fragment, so adding it
			// again would stack a second copy.
			if (savedInstanceState == null) {
				RegisteredJiaseFragment servicefragment = new RegisteredJiaseFragment();
				servicefragment.setArguments(bundle);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.framelayout_main_activity, servicefragment)
						.commit();
			}
			break;


		case 3:
			// Cases 3 to 5 are likewise skipped on recreation, keeping the restored fragment.
			if (savedInstanceState != null) break;
			PhoneCallFragment servicefragment2 = new PhoneCallFragment();
			servicefragment2.setArguments(bundle);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.framelayout_main_activity, servicefragment2)
					.commit();
			break;

		case 4:
			if (savedInstanceState != null) break;
			ImageTextFragment servicefragment3 = new ImageTextFragment();
			servicefragment3.setArguments(bundle);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.framelayout_main_activity, servicefragment3)
					.commit();
			break;
		case 5:
			if (savedInstanceState != null) break;
			FamilyDoctorFragment servicefragment5 = new FamilyDoctorFragment();
			servicefragment5.setArguments(bundle);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.framelayout_main_activity, servicefragment5)
					.commit();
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
