/*
 * Resets a login password using a phone number and an SMS verification code. Tapping the code
 * button checks the phone number, then a background thread requests a code and posts the parsed
 * reply to mhandler. That thread then sleeps 30 seconds and posts TIMER_OUT to re-enable the
 * button. Tapping submit checks the fields in a fixed order and calls findPasswordByPhone only
 * when every check passes; that method posts the reset request off the UI thread. mhandler runs on
 * the main thread and shows the server's message; on success it clears login state, stores the
 * phone number as the user name and returns to LoginActivity.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

public class FindPasswordByPhoneActivity extends Activity
{

	private TextView txt_login_name_title; // 登陆名称标题
	private EditText edt_username; // 用户名
	/**
	 * Phone number read from edt_telphone by both click handlers and later read by the worker
	 * threads and by mhandler, so it holds whatever the field contained at the most recent tap.
	 */
	private String loginName;
	private EditText edt_password; // 密码
	private EditText edt_passwordagain; // 再次输入密码
	private EditText edt_telphone; // 手机号
	private EditText edt_verificationcode; // 验证码
	private Button reg; // 提交
	private Button get_verification_code; // 获取验证码
	private String password; // 用户输入密码
	private String passwordagain; // 用户输入再次密码
	private String verificationcode; // 用户输入验证码
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CustomTitleBar.initTitle(this, R.layout.forget_login_password, getString(R.string.reset_login_passwrod),
				"back", "");

		txt_login_name_title = (TextView) findViewById(R.id.txt_login_name_title);
		// The login-name label is retitled to show a phone number as the name this screen asks
		// for.
		txt_login_name_title.setText(getString(R.string.phone));
		edt_username = (EditText) findViewById(R.id.register_user_name);
		edt_password = (EditText) findViewById(R.id.register_password);
		edt_passwordagain = (EditText) findViewById(R.id.register_password_again);
		edt_telphone = (EditText) findViewById(R.id.register_phone_number);
		edt_telphone.setHint(R.string.login_name_phone_hint);
		edt_verificationcode = (EditText) findViewById(R.id.register_verification_code);
		reg = (Button) findViewById(R.id.register_reg);
		get_verification_code = (Button) findViewById(R.id.register_get_verification_code);

		get_verification_code.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				loginName = edt_telphone.getText().toString(); // 获取手机号码
				if (!InputUtils.isMobileNO(loginName)) // 判断手机号码格式是否正确
				{
					Utils.showToast(FindPasswordByPhoneActivity.this, "请输入有效的" + getString(R.string.phone));
				}
				else
				{
					// The HTTP call blocks, so it runs on a new thread; its result reaches the UI
					// only through mhandler.
					new Thread()
					{
						@Override
						public void run()
						{
							Map<String, String> PropertyMap = new HashMap<String, String>();
							PropertyMap.put("clientID", "YOUR_CLIENT_ID");
							PropertyMap.put("clientSecret", "YOUR_CLIENT_SECRET");
							PropertyMap.put("phone", loginName);
							JSONObject json = HttpHelper.HttpGetConnHelp(FindPasswordByPhoneActivity.this,
									"/api/common/userSet/forgetCodeMsg?resultType=json", PropertyMap, null);
							// The JSON reply becomes a map so mhandler can read retCode and retMsg
							// from it.
							Map<String, Object> map = JSONUtil.getMap(json.toString());
							Message msg = mhandler.obtainMessage();
							msg.what = ForgetCodeMsg;
							msg.obj = map;
							mhandler.sendMessage(msg);
							try
							{
								// The 30-second sleep is the resend cooldown. TIMER_OUT is posted
								// when the sleep ends whether or not the request succeeded, and it
								// re-enables the button that a retCode of 1 disabled.
								Thread.sleep(30000);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							msg = mhandler.obtainMessage();
							msg.what = TIMER_OUT;
							mhandler.sendMessage(msg);
						}
					}.start();
				}
			}
		});
		reg.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				loginName = edt_telphone.getText().toString(); // 获取手机号码
				password = edt_password.getText().toString(); // 获取密码
				passwordagain = edt_passwordagain.getText().toString(); // 获取再次输入密码
				verificationcode = edt_verificationcode.getText().toString(); // 获取验证码
				// Checks stop at the first failure, so only one toast appears and empty fields are
				// reported before any format check. Example: a 5-character password typed the same
				// way twice fails on length before the match and pattern checks run.
				if(loginName.equals("") || password.equals("") || passwordagain.equals("") || verificationcode.equals(""))
				{
					Utils.showToast(FindPasswordByPhoneActivity.this, "请输入您的有效信息");
				}
				else if (!InputUtils.isMobileNO(loginName)) // 判断手机号码格式是否正确
				{
					Utils.showToast(FindPasswordByPhoneActivity.this, "请输入有效的手机号码");
				}
				else if (password.length() < 6)
				{
					Utils.showToast(FindPasswordByPhoneActivity.this, "输入密码长度过短");
				}
				else if (password.length() > 24)
				{
					Utils.showToast(FindPasswordByPhoneActivity.this, "输入密码长度过长");
				}
				else if (!password.equals(passwordagain))
				{
					Utils.showToast(FindPasswordByPhoneActivity.this, "两次所输入的密码不一致");
				}
				else if (!InputUtils.loginPwdMatches(password)) // 判断密码
				{
					Utils.showToast(FindPasswordByPhoneActivity.this, getString(R.string.input_passwrod_hint)
							+ getString(R.string.set_passwrod_hint));
				}
				else if (!InputUtils.isLenNumeric(verificationcode, 6))
				{
					Utils.showToast(FindPasswordByPhoneActivity.this, "请输入6位数字的验证码");
				}
				else
				{
					findPasswordByPhone();
				}

			}
		});
	}
	
	protected void findPasswordByPhone()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				// Phone, code and new password go as POST fields, with passwordType fixed at "1",
				// the same value the question-based reset sends.
				Map<String, String> PropertyMap = new HashMap<String, String>();
				PropertyMap.put("clientID", "YOUR_CLIENT_ID");
				PropertyMap.put("clientSecret", "YOUR_CLIENT_SECRET");
				PropertyMap.put("phone", loginName);
				PropertyMap.put("verifyCode", verificationcode);
				PropertyMap.put("userPassword", password);
				PropertyMap.put("passwordType", "1");
				JSONObject json = HttpHelper.HttpPostConnHelp(FindPasswordByPhoneActivity.this,
						"/api/common/userSet/findPasswordByPhone?resultType=json", PropertyMap, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = FindPasswordByPhone;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();

	}

	/**
	 * Message codes for mhandler; each worker sets one as msg.what so the handler knows which
	 * reply msg.obj holds.
	 */
	private final int ForgetCodeMsg = 10000;
	private final int TIMER_OUT = 10002;
	private final int FindPasswordByPhone = 10004;
	private Handler mhandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case ForgetCodeMsg:
				// Only retCode 0 (show the server's retMsg) and 1 (success) are handled; any other
				// value gives the user no feedback.
				if (((Map) msg.obj).get("retCode").equals(0))
				{
					Utils.showToast(FindPasswordByPhoneActivity.this, ((Map) msg.obj).get("retMsg").toString());
				}
				else if (((Map) msg.obj).get("retCode").equals(1))
				{
					Utils.showToast(FindPasswordByPhoneActivity.this, "获取成功，请稍后");
					get_verification_code.setEnabled(false);
				}
				break;
			case FindPasswordByPhone:
				if (((Map) msg.obj).get("retCode").equals(0))
				{
					Utils.showToast(FindPasswordByPhoneActivity.this, ((Map) msg.obj).get("retMsg").toString());
				}
				else if (((Map) msg.obj).get("retCode").equals(1))
				{
					Utils.showToast(FindPasswordByPhoneActivity.this, PublicParams.SetSucceed);
					//清缓存
					HttpHelper.clearLoggedInfo();
					//缓存账户
					SharedPreferencesUtil.setuserName(loginName);
					//回到登陆界面
					Intent intent = new Intent(FindPasswordByPhoneActivity.this,LoginActivity.class);
					// If LoginActivity is already in the task, CLEAR_TOP brings it forward and
					// finishes the activities above it, this screen included.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				break;
			case TIMER_OUT: // 倒计时结束
				// Arrives 30 seconds after each code request and ends the cooldown.
				get_verification_code.setEnabled(true);
				break;
			}
		}
	};
	
}
