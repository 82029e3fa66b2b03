/*
 * Sets a new pay password by having the user enter it twice. The first full entry is stored, and
 * the second must match it before the submit button is enabled. Pressing the button sends the
 * stored entry together with pwdOld from a background thread. mhandler then reacts to the server's
 * retCode: 0 restarts entry, 1 switches to the account screen, and 2 reports that the user is not
 * logged in. A mismatch, or a third full entry, resets everything through initView.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.gridpasswordview.GridPasswordView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AccountResetPasswordFragment extends Fragment implements View.OnClickListener{
	
	private TextView txt_account_resetpassword;
	private Button btn_account_resetpassword;
	private GridPasswordView mine_accountlogin_gridpasswordview;
	
	/**
	 * inputtimes counts the full entries in the current round, and storedPassword holds the first
	 * one; initView resets both.
	 */
	private int inputtimes;
	private String storedPassword;

	private final int AccountLogin_Result = 501;
	private AccountMainFragment accountMainFragment;
	private TextView txt_diagnosisinput_diagnosis;

	/**
	 * This value is sent as the old password on every update, and nothing in this class reassigns
	 * it.
	 */
	private String pwdOld="123456";
	
	public void onActivityCreated(Bundle savedInstanceState) {
		// mhandler replaces the container with this instance when the server accepts the new
		// password.
		accountMainFragment = new AccountMainFragment();
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.account_resetpassword_fragment, container,false);			
		txt_account_resetpassword = (TextView) view.findViewById(R.id.txt_account_resetpassword);
		btn_account_resetpassword = (Button) view.findViewById(R.id.btn_account_resetpassword);
		btn_account_resetpassword.setOnClickListener(this);
		
		//初始化 mine_accountlogin_gridpasswordview
		mine_accountlogin_gridpasswordview = (GridPasswordView) view.findViewById(R.id.mine_accountlogin_passwordview);
		mine_accountlogin_gridpasswordview.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
					
					@Override
					public void onMaxLength(String psw) {
						// Post-increment means the switch sees the old count. First entry: 0 runs
						// step 1, then inputtimes becomes 1. Second entry: 1 runs step 2, then it
						// becomes 2. A third full entry before submitting hits default and starts
						// over.
						switch(inputtimes++){
						case 0:
							updateViewStep1(psw);
							break;
						case 1:
							updateViewStep2(psw);
							break;
						default :
							initView();
							break;
						}
					}
					
					@Override
					public void onChanged(String psw) {						
						
					}
				});
		
		// initView needs the views found above, so it runs only after they are assigned. This
		// leaves the screen in first-entry state.
		initView();
		return view;
	}

	/**
	 * Shared reset used at start, on a mismatch and on a failed server reply. It restores the
	 * prompt, hides the button, zeroes the counter and clears the grid.
	 */
	private void initView(){
		txt_account_resetpassword.setText("请设置6位数字账户密码");
		btn_account_resetpassword.setVisibility(View.GONE);
		inputtimes = 0;
		storedPassword = "";
		sendClearInputMessage();
	}
	
	private void updateViewStep1(String Password){	
		txt_account_resetpassword.setText("请再次输入以确认");
		btn_account_resetpassword.setVisibility(View.VISIBLE);
		// The button is shown at this point but stays disabled until the confirmation matches.
		btn_account_resetpassword.setEnabled(false);
		storedPassword = Password;
		
		sendClearInputMessage();
		
	}
	
	private void sendClearInputMessage(){
		Message msg = mhandler.obtainMessage();
		msg.what = Clear_Password;
		mhandler.sendMessage(msg);
	}
	
	private void updateViewStep2(String Password){
		// storedPassword is never null here because initView sets it to an empty string first. On
		// a match inputtimes stays 2, so any later full entry resets the round.
		if(storedPassword.equals(Password)){
			btn_account_resetpassword.setEnabled(true);
		}else{
			Utils.showToast(getActivity(),"两次输入密码不一致，请重新设置密码");
			initView();			
		}
	}
	
	/**
	 * Runs the blocking POST off the UI thread; pwd carries the new password and pwdOld the old
	 * one.
	 */
	private void updatePasswrod(final String payPassword,final String pwdOld){

		new Thread(){
			public void run(){
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("pwd", payPassword);
				param.put("pwdOld", pwdOld);
								
				JSONObject json = HttpHelper.HttpPostConnHelp(getActivity(), "/api/common/userSet/updatePayPassword?", param,null);
				Map<String, Object>  map = JSONUtil.getMap(json.toString());
				
				Message msg = mhandler.obtainMessage();
				msg.what = AccountLogin_Result;
				msg.obj = map;
				
				//hide soft keyboard
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mine_accountlogin_gridpasswordview.getWindowToken(), 0);
				mhandler.sendMessage(msg);
			}
		}.start();
    	
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_account_resetpassword:
			// The button is enabled only after a matching confirmation, so storedPassword here is
			// the confirmed entry.
			updatePasswrod(storedPassword,pwdOld);
			break;

		default:
			break;
		}
	}

	private static final int Clear_Password = 0x1f3;
	/**
	 * Also handles the queued grid clears sent by sendClearInputMessage.
	 */
	private Handler mhandler = new Handler() {
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		
    		case Clear_Password:
    			mine_accountlogin_gridpasswordview.clearPassword();
    			break;
    			
    		case AccountLogin_Result:
    			String result2 = (((Map<String, Object>) msg.obj).get("retMsg") == null) ? "" : ((Map<String, Object>) msg.obj).get("retMsg").toString();;
    			
    			// retCode 0 shows a toast, falling back to SetFailed, and restarts the two-step
    			// entry.
    			if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
    				Utils.showToast(getActivity(), result2.isEmpty()?PublicParams.SetFailed:result2);
    				initView();
    			}else if(((Map<String, Object>) msg.obj).get("retCode").equals(1)){
    				Utils.showToast(getActivity(), result2.isEmpty()?PublicParams.SetSucceed:result2);
    				
    				FragmentTransaction trans = getFragmentManager().beginTransaction();
                    
                    // The replace is added only if the account screen is not attached yet; commit
                    // still runs when the transaction is empty.
                    if(!accountMainFragment.isAdded()){
                    	trans.replace(R.id.framelayout_accountlogin_main, accountMainFragment);
                    }                    
                    trans.commit();
    			}else if(((Map<String, Object>) msg.obj).get("retCode").equals(2)){
    				Utils.showToast(getActivity(), result2.isEmpty()?"未登录":result2);
    			}
    			break;
    		}
    	};
    };
}
