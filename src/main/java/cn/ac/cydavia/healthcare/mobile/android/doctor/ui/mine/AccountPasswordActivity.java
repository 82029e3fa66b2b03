/*
 * Hosts the pay-password screens and chooses between them based on a server check. onCreate
 * installs the custom title bar layout, then getData asks on a background thread whether the user
 * already has a pay password. The parsed reply reaches mHandler as READ_INFO. On retCode 1 the
 * handler reads data.hasPayPwd and calls setFragment, which shows AccountAuthenticationFragment to
 * verify an existing password or AccountResetPasswordFragment to create one, both in
 * framelayout_accountlogin_main. Until the reply arrives, the container stays empty.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AccountPasswordActivity extends FragmentActivity{
	private AccountAuthenticationFragment mainfragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// It receives the activity layout, which must contain framelayout_accountlogin_main for
		// setFragment's transactions.
		CustomTitleBar.beforeupdateTitle(this, R.layout.accountlogin_activity);
		CustomTitleBar.updateTitle(this, getString(R.string.my_income), "back", "");
		
    	getData();
    	
    	
		
	}

	/**
	 * Each branch sets the title and looks up its fragment by a tag of "Tag" plus the class name,
	 * reusing an instance the manager already holds and creating one only if none is found. For
	 * example, true gives the tag "Tag" plus AccountAuthenticationFragment's full name and shows
	 * the verification screen.
	 */
	protected void setFragment(boolean hasPayPwd) {
		
		int resid = R.id.framelayout_accountlogin_main;
		String tag;
		Fragment fragment;
		if(hasPayPwd){			
			//已设置支付密码，去验证密码
			CustomTitleBar.updateTitle(this,"身份验证", "back", "");
			
			FragmentManager  fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			tag= "Tag"+ AccountAuthenticationFragment.class.getName();
			fragment = fm.findFragmentByTag(tag);
			if (fragment == null) {
				fragment = new AccountAuthenticationFragment();
			}
			ft.replace(resid, fragment, tag).commit();
			
		}else{
			//没有设置支付密码 去设置
			CustomTitleBar.updateTitle(this,"设置安全密码", "back", "");
			
			FragmentManager  fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			tag= "Tag"+ AccountResetPasswordFragment.class.getName();
			fragment = fm.findFragmentByTag(tag);
			if (fragment == null) {
				fragment = new AccountResetPasswordFragment();
			}
			ft.replace(resid, fragment, tag).commit();
		}
	}

	private final int READ_INFO = 10001;
	/**
	 * Stays false until a reply with retCode 1 overwrites it.
	 */
	protected boolean hasPayPwd = false;
	private Map<String, Object> usr_data_map;
	
    private void getData() {
    	   	
        new Thread() {
        	public void run() {

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("resultType", "json");                
                params.put("token", PublicParams.Token);
                
                // Unlike the fragments, this request passes the token and resultType through the
                // parameter map and not in the path.
                JSONObject json = HttpHelper.HttpGetConnHelp(AccountPasswordActivity.this, "/api/common/checkPayPassword/checkHasPwd?", params, null);
                Map<String,Object>  map = JSONUtil.getMap(json.toString());
                
                Message msg = mHandler.obtainMessage();
                msg.obj = map;            
                msg.what = READ_INFO;
                
                mHandler.sendMessage(msg);
            }
        }.start();
    }
    
    /**
     * Runs on the thread that created the activity, so setFragment's transaction and the toasts
     * happen on the main thread.
     */
    private Handler mHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		
    		String result = "" + ((Map<String, Object>) msg.obj).get("retMsg").toString();
    		switch (msg.what) {
    		
    		case READ_INFO:
    			if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(AccountPasswordActivity.this, result.isEmpty()?PublicParams.GetFailed:result);
				}else if(((Map<String, Object>) msg.obj).get("retCode").equals(1)){
					// data is a nested JSON object that is re-parsed from its string form into a
					// map. hasPayPwd must be a Boolean, or the cast throws.
					usr_data_map = JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data").toString());
					hasPayPwd = (Boolean) usr_data_map.get("hasPayPwd");
					
					setFragment(hasPayPwd);
				}
    			break;
    		
    		default:
    			super.sendMessage(msg);
    			break;
    		}
    	};
    };
    
    
    
}
