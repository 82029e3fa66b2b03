/*
 * Shows the service settings menu, whose two rows each open a settings fragment in the
 * server_setting_main_fragment container. Each fragment is added over the menu and put on the back
 * stack. The title-bar back button calls onBackPressed, so it pops an open fragment before it
 * leaves the activity. PlusSetFragment and its child editors use the same container.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.serversetting;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;

public class ServerSettingActivity extends Activity {
	RelativeLayout titlebar;
	ImageButton  back,add;
	TextView title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, or requestWindowFeature throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.server_setting);
		titlebar = (RelativeLayout) findViewById(R.id.titlebar);
		back = (ImageButton) titlebar.findViewById(R.id.title_img);
		add = (ImageButton) titlebar.findViewById(R.id.imgbtn_titlebar_home);
		title = (TextView) titlebar.findViewById(R.id.tv_acitvity_title);
		title.setText("服务设置");
		back.setImageResource(R.drawable.back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}
		});
		RelativeLayout plusSet=(RelativeLayout) findViewById(R.id.plusSet);
		plusSet.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentManager fm = getFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				// add keeps the menu beneath the fragment; without addToBackStack, back would
				// close the activity while the fragment is still open.
				transaction.add(R.id.server_setting_main_fragment, new PlusSetFragment());
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});
		RelativeLayout consultationset=(RelativeLayout) findViewById(R.id.consultationset);
		consultationset.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentManager fm = getFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.add(R.id.server_setting_main_fragment, new ConsultationServerSettingMainFargment());
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});
	}
}
