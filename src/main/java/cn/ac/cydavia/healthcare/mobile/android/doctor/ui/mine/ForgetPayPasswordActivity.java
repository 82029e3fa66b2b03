/*
 * Lets a user reset the pay password with a phone number or email address. One button asks the
 * server to send a verification code, and another checks the form and submits the new password.
 * Each network call runs on its own worker thread, turns the JSON reply into a map and posts it to
 * mhandler, which acts on it on the main thread. The main thread fills loginName, password and
 * verificationcode before a worker starts, and the worker reads them. On success the new password
 * is stored through SharedPreferencesUtil and the screen closes.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.InputUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.SharedPreferencesUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Deprecated
public class  ForgetPayPasswordActivity extends Activity{
	
	/**
	 * These codes go in Message.what and select the branch in mhandler, so each value must differ
	 * from the others.
	 */
	private final int FindPasswordSendCodeMsg = 10000;
	private final int REGISTER_MSG = 10001;
	private final int TIMER_OUT = 10002;
	private final int FindPasswordByPhone = 10003;
	private final int FindPasswordByEmail = 10004;

	
	private EditText edt_username;
	private EditText edt_password;
	private EditText edt_passwordagain;
	private EditText edt_telphone;
	private EditText edt_verificationcode;
	private EditText edt_invitationcode;
	
	private Button get_verification_code;

	
	private String loginName; 
	private String password;
	private String passwordagain; 
	private String verificationcode; 
	private String invitationcode;
	
	private Button reg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The views looked up below come from the layout passed here, so this call must come
		// before them.
		CustomTitleBar.initTitle(this, R.layout.forget_pay_password, getString(R.string.forget_pay_passwrod),
				"back", "");
		edt_username = (EditText) findViewById(R.id.register_user_name);
		edt_password = (EditText) findViewById(R.id.register_password);
		edt_passwordagain = (EditText) findViewById(R.id.register_password_again);
		edt_telphone = (EditText) findViewById(R.id.register_phone_number);
		edt_verificationcode = (EditText) findViewById(R.id.register_verification_code);
		edt_invitationcode = (EditText) findViewById(R.id.register_invitation_code);

		reg = (Button) findViewById(R.id.register_reg);
		get_verification_code = (Button)findViewById(R.id.register_get_verification_code);
		
        get_verification_code.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginName = edt_telphone.getText().toString();
				// The same field takes a phone number or an email address; the server tells them
				// apart by the loginName value alone.
				if ((InputUtils.isMobileNO(loginName))||InputUtils.isEmail(loginName)) {
					new Thread() {
						public void run() {
							final HashMap<String, String> PropertyMap = new HashMap<String, String>();
							PropertyMap.put("clientID", "YOUR_CLIENT_ID");
							PropertyMap.put("clientSecret", "YOUR_CLIENT_SECRET");
							PropertyMap.put("loginName", loginName);

							JSONObject json = HttpHelper.HttpGetConnHelp(ForgetPayPasswordActivity.this,
									"/api/common/userSet/findPasswordSendCodeMsg?resultType=json", PropertyMap, null);
							// The reply is turned into a map before it is posted, so mhandler only
							// reads retCode and retMsg from a Map.
							Map<String, Object> map = JSONUtil.getMap(json.toString());
							Message msg = mhandler.obtainMessage();
							msg.what = FindPasswordSendCodeMsg;
							msg.obj = map;
							mhandler.sendMessage(msg);
							// re-enable the button after 30 seconds
							try {
								// The result message is already queued, so any disable it causes
								// happens before the TIMER_OUT sent 30 seconds later. TIMER_OUT is
								// sent even when retCode was 0 and the button never went off.
								Thread.sleep(30 * 1000);
							} catch (Exception e) {
								e.printStackTrace();
							}
							Message msg2 = mhandler.obtainMessage();
							msg2.what = TIMER_OUT;
							mhandler.sendMessage(msg2);
						};
					}.start();

				} else {
					Utils.showToast(ForgetPayPasswordActivity.this, "请输入有效的注册手机号码或邮箱");
				}

			}
		});
        reg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				password = edt_password.getText().toString();
				passwordagain = edt_passwordagain.getText().toString();
				loginName = edt_telphone.getText().toString();
				verificationcode = edt_verificationcode.getText().toString();
				invitationcode = edt_invitationcode.getText().toString();
				// The checks run in this order, and the first that fails sets the toast. For
				// example, "abc12" gives the too-short message because its length is 5. A password
				// is accepted only at 6 to 24 characters and only when it matches the second
				// field.
				if ((password.equals("") ) ||  (!InputUtils.isMobileNO(loginName)&&!InputUtils.isEmail(loginName))|| (verificationcode.equals("") )) {
					Utils.showToast(ForgetPayPasswordActivity.this, "请输入您的有效信息");
				} else if (password.length() < 6) {
					Utils.showToast(ForgetPayPasswordActivity.this, "输入密码长度过短");
				} else if (password.length()>24) {
					Utils.showToast(ForgetPayPasswordActivity.this, "输入密码长度过长");
				} else if (!password.equals(passwordagain)) {
					Utils.showToast(ForgetPayPasswordActivity.this, "两次所输入的密码不一致");
				}  else if(InputUtils.isMobileNO(loginName)) {
					findPasswordByPhone();	
					
				} else if(InputUtils.isEmail(loginName)){
				  findPasswordByEmail();
				}else{
					Utils.showToast(ForgetPayPasswordActivity.this, "请输入有效的注册手机号码或邮箱");
				}
			}
		});
	
	}

	protected void findPasswordByPhone() {
		new Thread() {
			public void run() {
				final HashMap<String, String> PropertyMap = new HashMap<String, String>();
				PropertyMap.put("clientID", "YOUR_CLIENT_ID");
				PropertyMap.put("clientSecret", "YOUR_CLIENT_SECRET");
				// The phone path sends loginName under "phone", and the email path sends it under
				// "email". The two requests are otherwise built the same way.
				PropertyMap.put("phone", loginName);
				PropertyMap.put("verifyCode", verificationcode);
				PropertyMap.put("userPassword", password);
				// Both reset paths send passwordType as "2".
				PropertyMap.put("passwordType", "2");
				
				JSONObject json = HttpHelper.HttpPostConnHelp(ForgetPayPasswordActivity.this,
						 "/api/common/userSet/findPasswordByPhone?resultType=json", PropertyMap, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = FindPasswordByPhone;
				msg.obj = map;
				mhandler.sendMessage(msg);

			};
		}.start();

	}
	
	protected void findPasswordByEmail() {
		new Thread() {
			public void run() {
				final HashMap<String, String> PropertyMap = new HashMap<String, String>();
				PropertyMap.put("clientID", "YOUR_CLIENT_ID");
				PropertyMap.put("clientSecret", "YOUR_CLIENT_SECRET");
				PropertyMap.put("email", loginName);
				PropertyMap.put("verifyCode", verificationcode);
				PropertyMap.put("userPassword", password);
				PropertyMap.put("passwordType", "2");
				
				JSONObject json = HttpHelper.HttpPostConnHelp(ForgetPayPasswordActivity.this,
						"/api/common/userSet/findPasswordByEmail?resultType=json", PropertyMap, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = FindPasswordByEmail;
				msg.obj = map;
				mhandler.sendMessage(msg);

			};
		}.start();
	}

	
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this activity, which
	 * is the main thread. Worker threads can therefore post here and let this code touch views.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FindPasswordSendCodeMsg:
				// equals(0) and equals(1) match only an Integer with that value. Any other retCode
				// falls through both branches and shows nothing.
				if (((Map) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(ForgetPayPasswordActivity.this, ((Map) msg.obj).get("retMsg").toString());
				} else if (((Map) msg.obj).get("retCode").equals(1)) {
					Utils.showToast(ForgetPayPasswordActivity.this, "获取成功，请稍后");
					// The button stays disabled until the TIMER_OUT message from the same worker
					// thread arrives.
					get_verification_code.setEnabled(false);
				}
				break;
				
			case FindPasswordByPhone:
				if (((Map) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(ForgetPayPasswordActivity.this, ((Map) msg.obj).get("retMsg").toString());
				} else if (((Map) msg.obj).get("retCode").equals(1)) {
					Utils.showToast(ForgetPayPasswordActivity.this, PublicParams.OptSucceed);
					// This stores the password field as read when the reset button was pressed,
					// which is also the value the request sent.
					SharedPreferencesUtil.setuserPassword(password);
					finish();
				}
				break;
			case FindPasswordByEmail:
				if (((Map) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(ForgetPayPasswordActivity.this, ((Map) msg.obj).get("retMsg").toString());
				} else if (((Map) msg.obj).get("retCode").equals(1)) {
					Utils.showToast(ForgetPayPasswordActivity.this, PublicParams.OptSucceed);
					SharedPreferencesUtil.setuserPassword(password);
					finish();
				}
				break;
			case TIMER_OUT:
				// This enables the button again whether or not the request succeeded.
				get_verification_code.setEnabled(true);
				break;
			}
		};
	};

	
}
