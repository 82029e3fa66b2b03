/*
 * Drives tab switching for the case history screen by listening to the radio group and swapping
 * child fragments in one container. Each child is registered in the parent's child fragment
 * manager under the tag "SubTag" plus its index. Lookups try that tag first, so a fragment the
 * manager restored is reused, and fall back to the list entry otherwise. A check adds or shows the
 * chosen fragment, hides the rest, records currentTab and calls the optional extra listener. It
 * then posts a message so the chosen tab reloads its data once the current callback has returned.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.diagnosisrecord.DiagnosisRecordFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.uploadlist.UploadListFragment;

import java.util.List;

public class CaseHistoryFragmentAdapter implements RadioGroup.OnCheckedChangeListener{      
    private OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener;
    
    private Fragment subFragment;
    private List<Fragment> fragments;
    private int currentTab=0;
    private CaseHistoryFragment mainfragment;
    private int fragmentContentId; 
    private RadioGroup rgs;
    
    private final static int UpdateInfo = 10;
    
    public CaseHistoryFragmentAdapter(CaseHistoryFragment fragment, List<Fragment> fragments, 
            int fragmentContentId, RadioGroup rgs,int index) 
    {      
        this.fragments = fragments;      
        this.rgs = rgs;      
        this.mainfragment = fragment;      
        this.fragmentContentId = fragmentContentId;
        // For example, an index of 1 looks up "SubTag1" and, if that tag is not found, takes
        // fragments.get(1).
        subFragment = mainfragment.getChildFragmentManager().findFragmentByTag("SubTag"+index);        
        if(subFragment == null){
        	subFragment = fragments.get(index);
        }
    	// The constructor only adds or shows the initial fragment and hides nothing, because no
    	// other fragment is attached at this point.
    	if(!subFragment.isAdded()){
	        mainfragment.getChildFragmentManager().beginTransaction().add(fragmentContentId, subFragment,"SubTag"+index).commit();
	    }else{
	        mainfragment.getChildFragmentManager().beginTransaction().show(subFragment).commit();
	    }
        rgs.setOnCheckedChangeListener(this);        
    } 
    
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {         
        // The loop finds which child position holds checkedId, and that position serves as both
        // the list index and the tag suffix. A checkedId of -1, as sent when the group is cleared,
        // matches no child, so nothing happens.
        for(int i =0; i < rgs.getChildCount(); i++){      
            if(rgs.getChildAt(i).getId() == checkedId){               
               subFragment = mainfragment.getChildFragmentManager().findFragmentByTag("SubTag"+i);
               if(subFragment == null)
            	   subFragment = fragments.get(i); 
               
               if(!subFragment.isAdded()){
                   mainfragment.getChildFragmentManager().beginTransaction().add(fragmentContentId, subFragment,"SubTag"+i).commit();
               }else{
                   mainfragment.getChildFragmentManager().beginTransaction().show(subFragment).commit();
               }
            	// commit() runs later, so findSubFragment may not find the new tag yet; its
            	// fallback to the list entry returns the same instance.
            	showTabSelection(i);
                if(onRgsExtraCheckedChangedListener != null){
                    onRgsExtraCheckedChangedListener.OnRgsExtraCheckedChanged(radioGroup, checkedId, i);
                }
                
				// The Handler is created with the thread that builds the adapter, so the refresh
				// runs on that thread's loop after this callback finishes, not inside it.
				Message msg = mhandler.obtainMessage();
				msg.what = UpdateInfo;
				msg.arg1 = i;
				mhandler.sendMessage(msg);
            }
        }
    }    
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case UpdateInfo:
					// updateTabInfo selects the tab by currentTab rather than by this index. The
					// two agree because showTabSelection set currentTab to i before the message
					// was sent.
					int i = msg.arg1;
					updateTabInfo(i);
					break;
				default:
					break;
				}
			} catch (Exception e) {
			}
		}
	};
	
	/**
	 * Any exception thrown here is caught and discarded in handleMessage, so the tab simply stays
	 * without a reload.
	 */
	private void updateTabInfo(int i) {
		switch (getCurrentTab()) {
		case 0:
			// Each cast depends on the fixed list order; a different fragment type at this
			// position would throw ClassCastException.
			BaseInfoFragment fragment0 = (BaseInfoFragment) this.getCurrentFragment();
			fragment0.findBaseInfo();				
	    	break;
		case 1:
			DiagnosisRecordFragment fragment1 = (DiagnosisRecordFragment) this.getCurrentFragment();
			fragment1.updateList();
			break;
		case 2:
			UploadListFragment fragment2 = (UploadListFragment) this.getCurrentFragment();
			fragment2.updateList();
			break;
		default:
			break;
		}
	}
	
    /**
     * Opens the transaction on the current tab fragment's own child manager, not on the parent
     * fragment's manager that the other methods use.
     */
    private FragmentTransaction obtainFragmentTransaction(int index){
        FragmentTransaction ft =  this.getCurrentFragment().getChildFragmentManager()
                .beginTransaction();
        return ft;
    }
   
    
    /**
     * Commits one transaction per fragment. For example, idx 2 with three fragments shows fragment
     * 2, hides 0 and 1, and then sets currentTab to 2.
     */
    private void showTabSelection(int idx) {
        // 显示选中的Fragment，隐藏其余的
 
        for(int i=0;i<fragments.size();i++){
        	Fragment fragment = findSubFragment(i);
        	if(idx == i){
        		mainfragment.getChildFragmentManager().beginTransaction().show(fragment).commit();
        	}else{
        		 mainfragment.getChildFragmentManager().beginTransaction().hide(fragment).commit();
        	}
        }

        currentTab = idx;
    }
    
    public int getCurrentTab(){
        return currentTab; 
    }
    
    public Fragment getCurrentFragment(){
        return findSubFragment(currentTab);
    }

    /**
     * An index at or beyond the list size throws IndexOutOfBoundsException when no fragment
     * carries that tag.
     */
    private Fragment findSubFragment(int i){
    	Fragment fragment = mainfragment.getChildFragmentManager().findFragmentByTag("SubTag"+i);
        if(fragment == null)
        	fragment = fragments.get(i); 
        return fragment;
    }
    
    public OnRgsExtraCheckedChangedListener getOnRgsExtraCheckedChangedListener(){
        return onRgsExtraCheckedChangedListener;
    }
    
    public void setOnRgsExtraCheckedChangedListener(OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener){
        this.onRgsExtraCheckedChangedListener = onRgsExtraCheckedChangedListener;
    }
    
    /**
     * The callback method does nothing by default, so callers subclass this class and override it.
     * Leaving the field null skips the call in onCheckedChanged.
     */
    public static class OnRgsExtraCheckedChangedListener{
        public void OnRgsExtraCheckedChanged(RadioGroup radioGroup,int checkedId, int index){
            
        }
    }
}
