/*
 * Shows a patient's case history as three tabs: base info, diagnosis record and upload list.
 * onCreate builds one child fragment per tab, gives each the same argument bundle, and stores them
 * in tab order. onCreateView inflates the layout, labels the three radio buttons and restores the
 * saved tab index. It then checks the matching button and hands the list, the content container
 * and the radio group to a CaseHistoryFragmentAdapter, which attaches the selected fragment and
 * does all later tab switching.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory;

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
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.diagnosisrecord.DiagnosisRecordFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.uploadlist.UploadListFragment;

import java.util.ArrayList;
import java.util.List;

public class CaseHistoryFragment extends Fragment{
	public CaseHistoryFragmentAdapter casehistorytabAdapter;
	/**
	 * The position of each fragment in this list is its tab index in the adapter: 0 is base info,
	 * 1 is diagnosis record and 2 is upload list.
	 */
	public List<Fragment> casehistoryfragments = new ArrayList<Fragment>();
	
	private BaseInfoFragment baseInfoFragment; 
	private DiagnosisRecordFragment diagnosisRecordFragment;
	private UploadListFragment uploadListFragment;
 
    
    private RadioGroup casehistory_rgs;
    private RadioButton casehistory_tab_rb_a;
    private RadioButton casehistory_tab_rb_b;
    private RadioButton casehistory_tab_rb_c;

    private View view;
    private ListView listview;
    
    private Bundle bundle;
    
    private Activity mainActivity;
    private int tabIndex = 0;
	private String action;
	private boolean isFirst=true;
	
     @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         
         // One Bundle instance is shared by all three children, so they all read the same
         // arguments; if the host set no arguments, each child gets null.
         bundle = this.getArguments();

         baseInfoFragment = new BaseInfoFragment();
         baseInfoFragment.setArguments(bundle);

         diagnosisRecordFragment = new DiagnosisRecordFragment();
         diagnosisRecordFragment.setArguments(bundle);

         uploadListFragment = new UploadListFragment();
         uploadListFragment.setArguments(bundle);
         
		 // The order of these adds must match the order of the radio buttons inside the group,
		 // because the adapter maps a checked button's child position straight to this list.
		 casehistoryfragments.add(baseInfoFragment);
		 casehistoryfragments.add(diagnosisRecordFragment);
		 casehistoryfragments.add(uploadListFragment);

     }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState) {
      // Inflate the layout for this fragment
      view = inflater.inflate(R.layout.tab_casehistory, container, false);
      mainActivity = getActivity();
      
	  casehistory_rgs = (RadioGroup) view.findViewById(R.id.casehistory_tabs_rg);
	  casehistory_tab_rb_a = (RadioButton) view.findViewById(R.id.casehistory_tab_rb_a);
	  casehistory_tab_rb_b = (RadioButton) view.findViewById(R.id.casehistory_tab_rb_b);
	  casehistory_tab_rb_c = (RadioButton) view.findViewById(R.id.casehistory_tab_rb_c);
	  
	  casehistory_tab_rb_a.setText(getString(R.string.str_casehistory_baseinfo));
	  casehistory_tab_rb_b.setText(getString(R.string.str_casehistory_diagnosistreatment));
	  casehistory_tab_rb_c.setText(getString(R.string.str_casehistory_uploadlist));
	  
	  
       // Restores the tab shown before recreation; if the key is missing the default of 0 selects
       // base info.
       if (savedInstanceState != null) {
       	tabIndex = savedInstanceState.getInt("index",0);
       }
       // The freshly inflated group has no listener yet, so checking the button here only updates
       // the radio state. The adapter constructor below is what adds or shows the fragment for
       // tabIndex.
       setTabSelection(tabIndex);//设置被选中的
       casehistorytabAdapter = new CaseHistoryFragmentAdapter(this, casehistoryfragments, R.id.casehistory_tab_content,
               casehistory_rgs,tabIndex);
       
       isFirst=true;
       Log.i("", "onCreateView();");
       return view;
  }
    
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
      // Writes tabIndex under the same key that onCreateView reads back.
      outState.putInt("index", tabIndex);        
  }
  

  public CaseHistoryFragmentAdapter getCaseHistoryFragmentAdapter() {
      return casehistorytabAdapter;
  } 
    
  /**
   * An index outside 0 to 2 matches no case and leaves every button unchecked.
   */
  private void setTabSelection(int index) {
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
      }

  }
}
