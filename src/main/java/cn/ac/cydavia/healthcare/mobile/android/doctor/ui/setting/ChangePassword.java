/*
 * Lets the user change the login password from a settings screen. The user gives the current
 * password and the new one twice, and the form checks these on the device before a background
 * thread posts them with the session token to the login-password update endpoint. The parsed reply
 * goes to mhandler on the main thread, which puts ChangePasswordDefeatFragment or
 * ChangePasswordSuccessFragment in place of the settings container, chosen by retCode. The fields
 * password and change_password are written by the click listener and read later by the worker
 * thread and the handler.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.setting;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.login.ChangePasswordDefeatFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.login.ChangePasswordSuccessFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.InputUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.SharedPreferencesUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Deprecated
public class ChangePassword extends Fragment{
	Button change_password_change_password;
	EditText change_password_edpassword;
	EditText change_password_edpassword_again;
	LinearLayout password_not_same;
	EditText edpassword;
	protected String change_password;
	protected String change_password_again;
	protected String password;
/**
 * Message code that ties the worker thread's reply to the matching case in mhandler.
 */
private final int CHANGE_PASSWORD=10000;
	@Override  
public View onCreateView(  
		LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
	// attachToRoot is false because the fragment returns the view and the framework attaches it to
	// the container.
	View view = inflater.inflate(R.layout.change_password_fragment, container, false);
	edpassword=(EditText)view.findViewById(R.id.password);
	change_password_edpassword=(EditText) view.findViewById(R.id.change_password_edpassword);
	change_password_edpassword_again=(EditText) view.findViewById(R.id.change_password_edpassword_again);
	password_not_same=(LinearLayout)view.findViewById(R.id.password_not_same);
	change_password_change_password=(Button)view.findViewById(R.id.change_password_change_password);
	change_password_change_password.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			password=edpassword.getText().toString();
			change_password=change_password_edpassword.getText().toString();
			change_password_again=change_password_edpassword_again.getText().toString();
			// Empty fields are rejected first, so the checks below only see non-empty input.
			if(password.equals("")||change_password.equals("")||change_password_again.equals("")){
				Utils.showToast(getActivity(), "请输入有效信息");
			}else {
				// Only the first failing rule is reported, in this order: new password length 6 to
				// 24 inclusive (5 characters is rejected, 24 passes), then the two entries must
				// match, then the InputUtils pattern check.
				if(change_password.length()<6){
					Utils.showToast(getActivity(), "输入密码长度过短");
				}else if(change_password.length()>24){
					Utils.showToast(getActivity(), "输入密码长度过长");
				}else if(!change_password.equals(change_password_again)){
					Utils.showToast(getActivity(), "两次所输入的密码不一致");
				}else if(!InputUtils.loginPwdMatches(change_password)){
					Utils.showToast(getActivity(), getString(R.string.input_passwrod_hint) + getString(R.string.set_passwrod_hint));
				}else{
					// The network call runs off the main thread, and its result returns through
					// mhandler because views and fragment transactions must be handled on the main
					// thread.
					new Thread(){

						@Override
						public void run() {
							HashMap<String,String>PropertyMap=new HashMap<String, String>();
							PropertyMap.put("token", PublicParams.Token);
							PropertyMap.put("resultType", "json");
							// pwd carries the current password and newPwd the new one.
							PropertyMap.put("pwd",password);
							PropertyMap.put("newPwd",change_password);
							JSONObject json = HttpHelper.HttpPostConnHelp(getActivity(),
									"/api/common/userSet/loginPwdUpdate?",PropertyMap,null);
							Map<String,Object> map=JSONUtil.getMap(json.toString());

							// obtainMessage takes a pooled message already targeted at mhandler.
							Message msg=mhandler.obtainMessage();
							msg.what=CHANGE_PASSWORD;
							msg.obj=map;
							mhandler.sendMessage(msg);
						}
					}.start();
				}
			}
		}
	});
	return view;  
	}
/**
 * A Handler built without a Looper binds to the thread that creates the fragment, which is the
 * main thread here, so handleMessage runs there.
 */
private Handler mhandler = new Handler(){
	@Override
	public void handleMessage(Message msg) {
		if (getActivity() == null) { // left (back) before the reply: no fragment manager to show the result in
			return;
		}
		switch (msg.what) {
		case CHANGE_PASSWORD:
			// Only retCode 0 and 1 are handled, and any other value leaves the form on screen with
			// no feedback.
			if(((Map<String,Object>)msg.obj).get("retCode").equals(0)){
				Utils.showToast(getActivity(), "修改密码失败，"+((Map<String,Object>)msg.obj).get("retMsg"));
				FragmentManager fm = getFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				ChangePasswordDefeatFragment changedefeatfragmengt = new ChangePasswordDefeatFragment();
				// Retry calls onBackPressed, which pops the back-stack entry added below and so
				// returns the user to this form.
				changedefeatfragmengt.OnChangePasswordAgainListener( new ChangePasswordDefeatFragment.ChangePasswordAgainListener() {
					
					@Override
					public void changePasswordAgainListener() {
						getActivity().onBackPressed();
					}
				});
				changedefeatfragmengt.OnGiveUpOnClickListener(new ChangePasswordDefeatFragment.GiveUpOnClickListener() {
					
					@Override
					public void giveUpOnClickListener() {
						// Giving up closes the whole hosting activity, not just the result
						// fragment.
						getActivity().finish();
					}
				});
				transaction.replace(R.id.setting_main_fragment, changedefeatfragmengt);
				// This back-stack entry is what lets the retry listener above return to the form.
				transaction.addToBackStack(null);
				transaction.commit();
			}else if(((Map<String, Object>) msg.obj).get("retCode").equals(1)){
				Utils.showToast(getActivity(), "修改密码成功");
				FragmentManager fm = getFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				ChangePasswordSuccessFragment changesuccessfragmengt = new ChangePasswordSuccessFragment();
				// The new password is saved locally before the success screen is shown.
				SharedPreferencesUtil.setuserPassword(change_password);
				changesuccessfragmengt.OnLoginListener(new ChangePasswordSuccessFragment.LoginListener() {
					
					//重新登录回到登录界面	
					@Override
					public void loginListener() {
						getActivity().finish();
					}
				});
				transaction.replace(R.id.setting_main_fragment, changesuccessfragmengt);
				// The success screen is not added to the back stack, so Back cannot return to the
				// form after the change.
				transaction.commit();

				}
			
			break;

		default:
			break;
		}
	};
};
}
