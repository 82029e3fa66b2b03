/*
 * Checks a pay password against the server before opening the account screen. When the grid input
 * reaches its full length, checkPasswrod posts the entry from a background thread and hands the
 * parsed reply to mhandler. On retCode 1 the handler updates the title bar and swaps in
 * accountMainFragment. On retCode 0 it shows a toast and clears the grid so the user can try
 * again. The forgotten-password link opens its own activity instead.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.forgetpaypwd.ForgetPayPasswordMainActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.gridpasswordview.GridPasswordView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AccountAuthenticationFragment extends Fragment implements View.OnClickListener{
	
	private AccountMainFragment accountMainFragment;
	
	private GridPasswordView mine_accountlogin_gridpasswordview;
	
	/**
	 * Message code that tags the server reply sent from the worker thread to mhandler.
	 */
	private final int AccountLogin_Result = 501;
	
	public void onActivityCreated(Bundle savedInstanceState) {
		// The account screen is built here, so the success branch in mhandler relies on
		// onActivityCreated having run first.
		accountMainFragment = new AccountMainFragment();
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.accountlogin_login_fragment, container,false);		
		TextView forget_account_pwd_btn = (TextView) view.findViewById(R.id.forget_account_pwd_btn);
		forget_account_pwd_btn.setOnClickListener(this);
		
		//初始化 mine_accountlogin_gridpasswordview
		mine_accountlogin_gridpasswordview = (GridPasswordView) view.findViewById(R.id.mine_accountlogin_passwordview);
		// onMaxLength fires only when the grid is full, so each complete entry triggers exactly
		// one server check; partial edits in onChanged do nothing.
		mine_accountlogin_gridpasswordview.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
					
					@Override
					public void onMaxLength(String psw) {
						checkPasswrod(psw);
					}
					
					@Override
					public void onChanged(String psw) {
						
					}
				});
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forget_account_pwd_btn:
			startActivity(new Intent(getActivity(), ForgetPayPasswordMainActivity.class));
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * The HTTP call blocks, so it runs on a new thread; its result reaches the UI only through a
	 * message to mhandler.
	 */
	private void checkPasswrod(final String payPassword){

		new Thread(){
			public void run(){
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("payPassword", payPassword);				
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				JSONObject json = HttpHelper.HttpPostConnHelp(getActivity(), "/api/common/checkPayPassword/check?", param,null);
				// The resulting map carries the retCode and retMsg keys that the handler reads.
				Map<String, Object>  map = JSONUtil.getMap(json.toString());
				
				Message msg = mhandler.obtainMessage();
				msg.what = AccountLogin_Result;
				msg.obj = map;
				
				//hide soft keyboard
				Context activity = getActivity();
				// The fragment may detach while the request is in flight; the keyboard is then
				// left alone, but the reply message is still sent.
				if (activity != null) {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mine_accountlogin_gridpasswordview.getWindowToken(), 0);
				}
				mhandler.sendMessage(msg);
			}
		}.start();
    	
	}
	
	private static final int Clear_Password = 0x1f3;
	/**
	 * A Handler created without a Looper binds to the thread that constructs the fragment, so
	 * handleMessage runs there rather than on the worker thread.
	 */
	private Handler mhandler = new Handler() {
    	public void handleMessage(Message msg) {
    		if (getActivity() == null) { // left before the reply: no title bar, resources or fragment manager
    			return;
    		}
    		switch (msg.what) {
    		case AccountLogin_Result:
    			// A missing retMsg becomes an empty string, so the toasts below fall back to the
    			// PublicParams defaults.
    			String result2 = (((Map<String, Object>) msg.obj).get("retMsg") == null) ? "" : ((Map<String, Object>) msg.obj).get("retMsg").toString();;
    			
    			// Only retCodes 0 and 1 are handled; any other value shows nothing. For example, a
    			// reply of retCode 1 with an empty retMsg shows CheckSucceed and then opens the
    			// account screen.
    			if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
    				Utils.showToast(getActivity(), result2.isEmpty()?PublicParams.CheckFailed:result2);
    				sendClearInputMessage();
    			}else if(((Map<String, Object>) msg.obj).get("retCode").equals(1)){
    				Utils.showToast(getActivity(), result2.isEmpty()?PublicParams.CheckSucceed:result2);
    				
    				// The title switches to the income label with a back action, then the account
    				// screen replaces this one in the same container.
    				CustomTitleBar.updateTitle(getActivity(), getString(R.string.my_income), "back", "");
    				FragmentTransaction trans = getFragmentManager().beginTransaction();
                    trans.replace(R.id.framelayout_accountlogin_main, accountMainFragment, "Tag"+AccountAuthenticationFragment.class.getName());
                    trans.commit();
    			}
    			break;
    		
    		case Clear_Password:
    			// An emptied grid accepts a new full entry, which fires onMaxLength and a fresh
    			// check.
    			mine_accountlogin_gridpasswordview.clearPassword();
    			break;
    		
    		}
    	};
    };
    
    /**
     * The clear is queued on mhandler rather than done inline, so it runs after the current
     * message finishes.
     */
    private void sendClearInputMessage(){
    	Message msg = mhandler.obtainMessage();
		msg.what = Clear_Password;
		mhandler.sendMessage(msg);
    }
}
