/*
 * Hosts the bed-management TabHost and a title bar whose add button opens a fragment over the
 * tabs. The tab content factories are built as fields before onCreate, and they create their views
 * only when the TabHost asks for them. Users whose PublicParams.roleIDs contains "5" get four
 * tabs: apply, sort, bed settings and log. Everyone else gets only the apply tab, with the tab
 * strip hidden and a different title. The addtype flag picks the fragment the add button opens:
 * setAddBackground switches it to the room list, and choosing tab4 switches it back to the SMS
 * template form.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.aboutbedmanagement;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;

import java.util.HashMap;
import java.util.Map;

public class AboutBedManagementMainActivity extends Activity {

	ImageButton add;
	TextView title;
	ImageButton back;
	/**
	 * When true, the add button opens AddSMSTemplateFragment; when false, it opens
	 * RoomListFragment.
	 */
	boolean addtype = true;
	RelativeLayout titlebar;
	Map<String,Object> datamap = new HashMap<String,Object>();
	AboutBedApply aboutBedApplyHtml=new AboutBedApply(this);
	AboutBedSort aboutBedSort=new AboutBedSort(this);
	AboutBedSetting aboutBedSetting=new AboutBedSetting(this);
	AboutBedLog aboutBedLog= new AboutBedLog(this);
	SMSTemplateList SMSTemplateList=new SMSTemplateList(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.about_bed_management_main_activity);
		
		titlebar=(RelativeLayout) this.findViewById(R.id.about_bed_main_titlebar);
		back=(ImageButton) titlebar.findViewById(R.id.title_img);
		add=(ImageButton) titlebar.findViewById(R.id.imgbtn_titlebar_home);
		title=(TextView) titlebar.findViewById(R.id.tv_acitvity_title);
		title.setText(getString(R.string.item4_home));
		back.setImageResource(R.drawable.back);
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}
		});
		
		add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentManager fm = getFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				if (addtype) {
					// The two fragments go into different containers, about_bed_main_fragment and
					// bed_main_fragment.
					transaction.add(R.id.about_bed_main_fragment,
							new AddSMSTemplateFragment());					
				} else {
					transaction.add(R.id.bed_main_fragment,
							new RoomListFragment());
				}
				// Adding to the back stack means the back key, or the title bar's back arrow
				// through onBackPressed, first removes the fragment before it leaves the activity.
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});
		// Hidden at start; within this class only setAddBackground makes it visible.
		add.setVisibility(View.GONE);
		TabHost tab=(TabHost)this.findViewById(R.id.tabhost);
		// setup must run before addTab because this TabHost comes from a layout rather than a
		// TabActivity.
		tab.setup();
		if(PublicParams.roleIDs!=null&&PublicParams.roleIDs.contains("5")){
		  tab.addTab(tab.newTabSpec("tab1").setIndicator("约床申请").setContent(
				aboutBedApplyHtml));
		  tab.addTab(tab.newTabSpec("tab2").setIndicator("预约排序").setContent(
				aboutBedSort));
		  
		  tab.addTab(tab.newTabSpec("tab3").setIndicator("床位管理 ").setContent(
				aboutBedSetting));
		 tab.addTab(tab.newTabSpec("tab4").setIndicator("查看日志").setContent(
				 aboutBedLog));
		  
		}else{
			title.setText(getText(R.string.item6_home));
			 TabHost.TabSpec tabSpec = tab.newTabSpec("tab1").setIndicator("约床申请").setContent(
					 aboutBedApplyHtml);	
			  tab.addTab(tabSpec);
			  // With a single tab the strip has no use, so it is hidden and the apply content
			  // fills the screen.
			  TabWidget tabWidget = tab.getTabWidget();
			  tabWidget.setVisibility(View.GONE);
		}
		
		tab.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			//监听标签改变事件
			@Override
			public void onTabChanged(String tabId) {
				// Every tab change hides the add button again. tab4 also resets its image and sets
				// addtype back to true, so setAddBackground must run again before the button can
				// open the room list.
				add.setVisibility(View.GONE);
				if (TextUtils.equals("tab4", tabId)) {
					add.setBackgroundResource(R.drawable.add);	
					add.setVisibility(View.GONE);	
					addtype = true;
				} 					
			}
			});
	} 
	
	/**
	 * Shows the add button with the add_room image and clears addtype, so the next click opens
	 * RoomListFragment.
	 */
	public void setAddBackground(){
		add.setTag("PreciseManagement");
		add.setBackgroundResource(R.drawable.add_room);	
		add.setVisibility(View.VISIBLE);
		addtype = false;
	}

	private Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			
			case 1:
			 
				break;
			case 0:
				break;
			}
		};
	};
}
