/*
 * Lets a user whose login name comes in the launching intent set a new login password without a
 * verification code. onCreate reuses the forget-password layout, hides its login-name and
 * verification-code rows, and wires the submit button to check the two password fields before
 * calling findPasswordDirect. That method posts the login name and new password on a worker thread
 * and passes the parsed response map to mhandler. mhandler runs on the main thread and either
 * shows the server's message or, on success, clears logged-in data, saves the login name and
 * returns to LoginActivity.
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
import android.widget.LinearLayout;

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

/**
 *         忘记密码直接重置密码
 * 
 */

public class FindPasswordDirectActivity extends Activity {
	/**
	 * Both fields are refreshed from the edit boxes on every click; the worker thread reads
	 * password, so it sends the value from the last click that passed every check.
	 */
	private String password;
	private String passwordagain;
	// 提交按钮
	private Button reg;
	// 登录名
	private String loginName;
	// 密码编辑框
	private EditText edt_password;
	// 确认密码编辑框
	private EditText edt_passwordagain;
	private LinearLayout ly_loginname;
	private LinearLayout ly_verification_code;
	/**
	 * Message code that lets mhandler tell the reset result apart from other messages.
	 */
	private final int FindPasswordDirect = 10003;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent must carry extras with a loginName entry; it is sent as the account to reset
		// and saved as the user name on success.
		loginName = (String) getIntent().getExtras().getString("loginName");
		CustomTitleBar.initTitle(FindPasswordDirectActivity.this,
				R.layout.forget_login_password, getString(R.string.reset_login_passwrod), "back",
				"");
		ly_loginname = (LinearLayout)findViewById(R.id.ly_loginname);
		ly_verification_code = (LinearLayout)findViewById(R.id.ly_verification_code);
		// The shared layout also asks for a login name and a verification code; neither is needed
		// here because the account comes from the intent.
		ly_loginname.setVisibility(View.GONE);
		ly_verification_code.setVisibility(View.GONE);
		edt_password = (EditText) findViewById(R.id.register_password);
		edt_passwordagain = (EditText) findViewById(R.id.register_password_again);
		reg = (Button) findViewById(R.id.register_reg);
		reg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				password = edt_password.getText().toString();
				passwordagain = edt_passwordagain.getText().toString();
                //判断密码是否为空
				if (password.equals("")) {
					Utils.showToast(FindPasswordDirectActivity.this, "请输入您的有效信息");
                //判断密码长度是否有效
				} else if (password.length() < 6) {
					Utils.showToast(FindPasswordDirectActivity.this, "输入密码长度过短");
				} else if (password.length() > 24) {
					Utils.showToast(FindPasswordDirectActivity.this, "输入密码长度过长");
                //判断两次输入密码是否一致
				} else if (!(password.equals(passwordagain))) {
					Utils.showToast(FindPasswordDirectActivity.this, "两次所输入的密码不一致");
				} else if (!InputUtils.loginPwdMatches(password)) {
					Utils.showToast(FindPasswordDirectActivity.this,
							getString(R.string.input_passwrod_hint) + getString(R.string.set_passwrod_hint));
				} else {
					findPasswordDirect();
				}
			}
		});
	}


	/**
	 * 重置登录密码
	 * 
	 * 
	 */
	protected void findPasswordDirect() {
		// The request runs off the main thread; its result returns through mhandler.
		new Thread() {
			public void run() {
				HashMap<String, String> PropertyMap = new HashMap<String, String>();
				PropertyMap.put("clientID", "YOUR_CLIENT_ID");
				PropertyMap.put("clientSecret", "YOUR_CLIENT_SECRET");
				PropertyMap.put("loginName", loginName);
				PropertyMap.put("userPassword", password);
				PropertyMap.put("passwordType", "1");
				JSONObject json = HttpHelper.HttpPostConnHelp(
						FindPasswordDirectActivity.this,
						"/api/common/userSet/findPasswordDirect?resultType=json",
						PropertyMap, null);
				// The response is turned into a map so the handler can read retCode and retMsg.
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = FindPasswordDirect;
				msg.obj = map;
				mhandler.sendMessage(msg);

			}
		}.start();
	}
	

	private Handler mhandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FindPasswordDirect:
				// Only retCode values equal to the Integers 0 and 1 are handled; any other value
				// shows nothing and stays on this screen.
				if (((Map<String, Object>) msg.obj).get("retCode").equals(
						0)) {
					Utils.showToast(FindPasswordDirectActivity.this,
							((Map<String, Object>) msg.obj).get("retMsg")
									.toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode").equals(
						1)) {
					Utils.showToast(FindPasswordDirectActivity.this, PublicParams.SetSucceed);
					// Stored session data is cleared, so the user must log in again with the new
					// password under the saved login name.
					HttpHelper.clearLoggedInfo();
					SharedPreferencesUtil.setuserName(loginName);
					Intent intent = new Intent(FindPasswordDirectActivity.this,
							LoginActivity.class);
					// CLEAR_TOP finishes any activities above an existing LoginActivity in the
					// task, this one included.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				break;

			default:
				super.dispatchMessage(msg);
				break;
			}
		}
	};


}
