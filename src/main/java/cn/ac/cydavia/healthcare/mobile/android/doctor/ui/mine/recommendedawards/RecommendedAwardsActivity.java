/*
 * Shows the referral reward screen: it sets the layout through the custom title bar helper with a
 * back action, then places the list fragment in its frame container.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.recommendedawards;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

public class RecommendedAwardsActivity extends FragmentActivity {

	private RecommendedAwardsMainFragment mainfragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomTitleBar.beforeupdateTitle(this, R.layout.recommendedawards_activity);
		
		CustomTitleBar.updateTitle(this, "引荐奖励", "back", "");
		mainfragment = new RecommendedAwardsMainFragment();
		
		// Only a fresh start adds the fragment; after recreation the fragment manager restores the
		// one it holds, and adding again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.framelayout_recommendedawards_main, mainfragment).commit();
		}
	}
}
