/*
 * Resets the payment password directly, with no security question or verification code, for the
 * login name passed in the launching Intent. onCreate reuses a shared layout and hides its
 * login-name and verification-code rows, leaving only the two password fields. The button checks
 * both entries and then posts the new password from a background thread. The handler reports the
 * server's answer and, on success, returns to AccountPasswordActivity.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.forgetpaypwd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.AccountPasswordActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.InputUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FindPayPasswordDirectActivity extends Activity {
	
	private Button reg;  
	private EditText edt_username;
	private EditText edt_password;  
	private EditText edt_passwordagain;
	private EditText edt_telphone;
	private LinearLayout ly_loginname;
	private LinearLayout ly_verification_code;
	
	private String loginName ;  	//登陆账号
	private String password ; 		//新密码
	private String passwordagain ;	//确认密码
	
	
	private final int FindPasswordSendCodeMsg = 10000;
	private final int TIMER_OUT = 10002;
	private final int FindPasswordDirect = 10003;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {  
	    super.onCreate(savedInstanceState); 
	    
	    // Requires extras with loginName in the launching Intent, because the reset request sends
	    // it.
	    loginName = getIntent().getExtras().getString("loginName");
	    
	    CustomTitleBar.initTitle(this, R.layout.forget_pay_password, getString(R.string.reset_login_passwrod), "back", "");
	    
	    ly_loginname = (LinearLayout)findViewById(R.id.ly_loginname);
	    ly_verification_code = (LinearLayout)findViewById(R.id.ly_verification_code);
	    // The shared forget_pay_password layout also holds these rows, and hiding them leaves only
	    // the password entries on screen.
	    ly_loginname.setVisibility(View.GONE);
	    ly_verification_code.setVisibility(View.GONE);
	    edt_username = (EditText)findViewById(R.id.register_user_name);
	    edt_password = (EditText)findViewById(R.id.register_password);  
	    edt_passwordagain = (EditText)findViewById(R.id.register_password_again);
	    edt_telphone = (EditText)findViewById(R.id.register_phone_number);
	    reg = (Button)findViewById(R.id.register_reg);  
	   
	    reg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				password = edt_password.getText().toString();
				passwordagain = edt_passwordagain.getText().toString();
				
				// An empty entry gets the payment-password notice first, then a mismatch toast,
				// and only matching values that both pass isLenNumeric with 6 trigger the request.
				// For example, "" and "123456" stops at the first check.
				if(password.equals("") || passwordagain.equals("")){
					Utils.showToast(FindPayPasswordDirectActivity.this, getString(R.string.notice_pay_pwd));
				}else{

					if(!password.equals(passwordagain)){
						Utils.showToast(FindPayPasswordDirectActivity.this, "两次所输入的密码不一致");
					}else{
						if(InputUtils.isLenNumeric(password,6)&&InputUtils.isLenNumeric(passwordagain,6)){
							findPasswordDirect();
						}else{
							Utils.showToast(FindPayPasswordDirectActivity.this, getString(R.string.notice_pay_pwd));
						}
						
					}
				}
			}
		});
	    
	}
	
	private Handler mhandler = new Handler() {
 
		// Runs on the main thread. retCode 0 shows the server's retMsg, 1 shows the success text
		// and navigates away, and any other code gives no feedback.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			
			case FindPasswordDirect:
				if (((Map<?, ?>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(FindPayPasswordDirectActivity.this, ((Map<?, ?>) msg.obj).get("retMsg").toString());
				} else if (((Map<?, ?>) msg.obj).get("retCode").equals(1)) {
					Utils.showToast(FindPayPasswordDirectActivity.this, PublicParams.SetSucceed);
					// FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing
					// AccountPasswordActivity, this one included.
					FindPayPasswordDirectActivity.this.startActivity(new Intent(FindPayPasswordDirectActivity.this,AccountPasswordActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
				break;
			
			default:
				super.dispatchMessage(msg);
				break;
			}
 
		}

	};
	
	/**
     * 直接重置支付密码
     */
    protected void findPasswordDirect() {
        new Thread() {
            @Override
            public void run() {
                // Unlike the question flow, resultType goes in the URL query string here rather
                // than in the parameter map.
                HashMap<String, String> PropertyMap = new HashMap<>();
                PropertyMap.put("clientID", "8");
                PropertyMap.put("clientSecret", "YOUR_CLIENT_SECRET");
                PropertyMap.put("loginName", loginName);
                PropertyMap.put("userPassword", password);
                PropertyMap.put("passwordType", "2");
                // The POST runs on this worker thread, and its parsed reply reaches the UI only
                // through the FindPasswordDirect message.
                JSONObject json = HttpHelper.HttpPostConnHelp(FindPayPasswordDirectActivity.this,
                        "/api/common/userSet/findPasswordDirect?resultType=json", PropertyMap, null);
                Map<String, Object> map = JSONUtil.getMap(json.toString());
                Message msg = mhandler.obtainMessage();
                msg.what = FindPasswordDirect;
                msg.obj = map;
                mhandler.sendMessage(msg);
            }
        }.start();
    }
}
