/*
 * Builds the consultation-settings screen: a title bar whose back button hands off to the
 * activity's Back handling, and a TabHost with three tabs whose content comes from telephone,
 * picture-text and family-doctor factory objects, each holding a reference back to this fragment.
 * When the user switches to the first or third tab, the matching SetTelFragment is looked up by
 * tag and asked to reload its phone data. onDestroy drops the three factories.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.serversetting;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;

public class ConsultationServerSettingMainFargment extends Fragment {
	RelativeLayout titlebar;
	ImageButton back, add;
	TextView title;
	SetTelFragment setTelFragment;
	TelConsultationSettingView TelConsultationSettingView;
	PicConsultationSettingView PicConsultationSettingView;
	FamilyConsultationSettingView FamilyConsultationSettingView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.consultation_server_setting_main_fargment,container, false);
	     titlebar=(RelativeLayout) view.findViewById(R.id.titlebar);
	     back=(ImageButton) titlebar.findViewById(R.id.title_img);
	     add=(ImageButton) titlebar.findViewById(R.id.imgbtn_titlebar_home);
	     title=(TextView) titlebar.findViewById(R.id.tv_acitvity_title);
	     title.setText("咨询设置");
	     back.setImageResource(R.drawable.back);
	     // Handing off to onBackPressed lets the activity pop the back-stack entry pushed when a
	     // sub-settings fragment was shown over this one, and otherwise leave the screen.
	     back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
	     
	    // The factories get this fragment so that, when TabHost asks them for content, they can
	    // reach getActivity and getFragmentManager.
	    setTelFragment=new SetTelFragment();
	    TelConsultationSettingView=new TelConsultationSettingView(ConsultationServerSettingMainFargment.this);
	    PicConsultationSettingView=new PicConsultationSettingView(ConsultationServerSettingMainFargment.this);
	    FamilyConsultationSettingView=new FamilyConsultationSettingView(ConsultationServerSettingMainFargment.this);
		TabHost tab = (TabHost) view.findViewById(R.id.tabhost);
		// setup must run before addTab, because it binds the tab widget and content frame found in
		// the inflated layout.
		tab.setup();
		tab.addTab(tab.newTabSpec("tab1").setIndicator("电话咨询服务").setContent(TelConsultationSettingView));
		tab.addTab(tab.newTabSpec("tab2").setIndicator("图文咨询服务").setContent(PicConsultationSettingView));
		tab.addTab(tab.newTabSpec("tab3").setIndicator("家庭医生服务").setContent(FamilyConsultationSettingView));
		
		   tab.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
					@Override
					public void onTabChanged(String tabId) {
						// Refresh the phone settings of the tab that became visible
						if(TextUtils.equals("tab1", tabId)){
			            SetTelFragment f=(SetTelFragment)getActivity().getFragmentManager().findFragmentByTag("tel");
			            f.GetTelInfo();
						}
						else if(TextUtils.equals("tab3", tabId)) {
						// The family tab adds its SetTelFragment under "fam_tel" from
						// createTabContent with an asynchronous commit, so this lookup can return
						// null on an early switch; the refresh is then skipped.
						SetTelFragment	fam=(SetTelFragment)getActivity().getFragmentManager().findFragmentByTag("fam_tel");
							
							
							if(fam!=null){
							
								
								fam.GetTelInfo();
							         
							
							}
						}
					}
				});
		return view;
	}
	@Override
	public void onPause() {
		System.err.println("onPause");

		super.onPause();
	}
	@Override
	public void onDestroy() {
		System.err.println("onDestroy");
		 // Clearing these releases the factories and, through them, their inflated views and
		 // adapters.
		 TelConsultationSettingView=null;
		 PicConsultationSettingView=null;
		 FamilyConsultationSettingView=null;
		
		 super.onDestroy();
	}
	

}
