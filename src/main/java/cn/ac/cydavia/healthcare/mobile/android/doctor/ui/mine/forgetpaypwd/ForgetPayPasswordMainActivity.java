/*
 * Lets a user who forgot the pay password prove they own a registered phone number or email, then
 * sends them to the next step. onClick checks the input and starts one of two worker threads that
 * call the server. Each thread posts the parsed JSON map to mhandler, which runs on the main
 * thread, shows toasts, toggles the send-code button, or stores the returned verification options
 * in map_obj, mainType and the existed fields. gotoFindPassword then reads those fields and opens
 * either a direct reset screen or a screen for choosing a verification method.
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

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.InputUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.Log;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 忘记密码主页面
 * 
 */
public class ForgetPayPasswordMainActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Message codes shared by the worker threads (as msg.what) and handleMessage's switch, so each
	 * must stay distinct.
	 */
	private final int FindPasswordSendCodeMsg = 10000;// 获取验证码网络请求
	private final int TIMER_OUT = 10002;// 定时器倒计时
	private final int GetFindPasswordMethods = 10006;// 点击验证网络请求
	private Button btn_next;//下一步按钮
	private EditText edt_verificationcode;// 验证码
	private EditText edt_loginName; // 电话或电子邮箱
	private Button get_verification_code;// 发送验证码

	/**
	 * Written on the main thread in onClick just before a request thread starts, so each request
	 * uses the values typed at the time of the click.
	 */
	private String loginName;
	private String verificationcode;

	/**
	 * Parsed "data" object of the verification-method response, assigned in mhandler before
	 * gotoFindPassword reads it and forwarded whole to the choose screen.
	 */
	protected Map<String, Object> map_obj;
	/**
	 * Each existed field is assigned only when its key is present, so a value from an earlier
	 * response stays otherwise; gotoFindPassword treats null or "0" as "method not available".
	 */
	protected String existedPhone;
	protected String existedEmail;
	protected String existedQuestion;
	private String mainType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomTitleBar.initTitle(this, R.layout.forget_password_phone,
				"忘记密码", "back", "");
		edt_verificationcode = (EditText) findViewById(R.id.register_verification_code);
		edt_loginName = (EditText) findViewById(R.id.change_password_set_telphone);
		get_verification_code = (Button) findViewById(R.id.btn_get_verification_code);
		btn_next = (Button) findViewById(R.id.change_password_get_verifycode);
		get_verification_code.setOnClickListener(this);
		btn_next.setOnClickListener(this);
	}
	
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Accepts either a mobile number or an email per InputUtils; any other text only shows a
		// toast and sends no request.
		case R.id.btn_get_verification_code:
			loginName = edt_loginName.getText().toString();
			if (InputUtils.isMobileNO(loginName)|| InputUtils.isEmail(loginName)) {
				findPasswordSendCodeMsg();
				
			} else {
				Utils.showToast(this, "请输入有效的注册手机号码或邮箱");
			}
			break;

		case R.id.change_password_get_verifycode:
			loginName = edt_loginName.getText().toString();
			verificationcode = edt_verificationcode.getText().toString();
			// Checks run in order: first the account, then the code must be exactly 6 digits, so
			// "12345" or "12a456" shows the second toast; only input passing both starts the
			// request.
			if (!InputUtils.isMobileNO(loginName)
					&& !InputUtils.isEmail(loginName)) {
				Utils.showToast(this, "请输入有效的注册手机号码或邮箱");
			} else if (!InputUtils.isLenNumeric(verificationcode, 6)) {
				Utils.showToast(this, "请输入6位数字的验证码");
			} else {
				getFindPasswordMethods();
			}
			break;

		default:
			break;
		}

	}

	/**
	 * 请求发送验证码网络请求
	 */
	private void findPasswordSendCodeMsg() {
		
		// HttpHelper does blocking network I/O, so it runs off the main thread and the result
		// reaches the views only through mhandler.
		new Thread() {
			public void run() {
				
				HashMap<String, String> PropertyMap = new HashMap<String, String>();
				PropertyMap.put("clientID", "8");
				PropertyMap.put("clientSecret", "YOUR_CLIENT_SECRET");
				PropertyMap.put("loginName", loginName);
				JSONObject json = HttpHelper.HttpGetConnHelp(
						ForgetPayPasswordMainActivity.this,
						"/api/common/userSet/findPasswordSendCodeMsg?resultType=json", PropertyMap, null);
				// The response becomes a map whose retCode, retMsg and data keys handleMessage
				// reads.
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = FindPasswordSendCodeMsg;
				msg.obj = map;
				mhandler.sendMessage(msg);
				// After posting the result the thread sleeps 30000 ms (30 s) and then always sends
				// TIMER_OUT, whatever the result was, which re-enables the send-code button.
				try {
					Thread.sleep(30000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg1 = mhandler.obtainMessage();
				msg1.what = TIMER_OUT;
				mhandler.sendMessage(msg1);
			}
		}.start();

	}

	/**
	 * 请求下一步设置新密码操作获取验证方法
	 */
	private void getFindPasswordMethods() {
		new Thread() {
			public void run() {
				// Here resultType goes in the parameters, while the send-code request carries it
				// in the path.
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("loginName", loginName);
				param.put("verifyCode", verificationcode);
				JSONObject json = HttpHelper.HttpGetConnHelp(
						ForgetPayPasswordMainActivity.this,
						"/api/common/userSet/getFindPasswordMethods?", param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = GetFindPasswordMethods;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();

	}

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs on the UI
	 * thread where views may be changed.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FindPasswordSendCodeMsg:
				// retCode is compared with the boxed Integers 0 and 1, so it must come back as an
				// Integer; a Long or a String "1" would match neither branch and nothing would be
				// shown.
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {// 请求失败的处理
					Utils.showToast(ForgetPayPasswordMainActivity.this,
							((Map<String, Object>) msg.obj).get("retMsg")
									.toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {// 请求成功的处理
					Utils.showToast(ForgetPayPasswordMainActivity.this, "获取成功，请稍后");
					// Disabling the button stops repeat code requests until TIMER_OUT arrives 30 s
					// after the response.
					get_verification_code.setEnabled(false);
				}
				break;

			case TIMER_OUT:
				get_verification_code.setEnabled(true);
				break;

			case GetFindPasswordMethods:
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {// 请求失败的处理
					Utils.showToast(ForgetPayPasswordMainActivity.this,
							((Map<String, Object>) msg.obj).get("retMsg")
									.toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {// 请求成功的处理
					// The data value is parsed again from its string form; it must contain
					// mainType, since toString is called on it directly.
					map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj)
							.get("data").toString());
					Log.i("map",map_obj.toString());
					mainType = map_obj.get("mainType").toString();
					if (map_obj.get("existedPhone") != null) {
						existedPhone = map_obj.get("existedPhone").toString();
					}
					if (map_obj.get("existedEmail") != null) {
						existedEmail = map_obj.get("existedEmail").toString();
					}
					if (map_obj.get("existedQuestion") != null) {
						existedQuestion = map_obj.get("existedQuestion")
								.toString();
					}
					// gotoFindPassword reads map_obj, so map_obj has to be assigned before this
					// call.
					gotoFindPassword(
							
							);
				}
				break;

			default:
				break;
			}
		}
	};
	
	
	/**
	 * 根据点击验证 返回不同的验证方式
	 * 
	 */
	
	private void gotoFindPassword(){
		mainType = map_obj.get("mainType").toString();
		if (map_obj.get("existedPhone") != null) {
			existedPhone = map_obj.get("existedPhone").toString();
		}
		if (map_obj.get("existedEmail") != null) {
			existedEmail = map_obj.get("existedEmail").toString();
		}
		if (map_obj.get("existedQuestion") != null) {
			existedQuestion = map_obj.get("existedQuestion")
					.toString();
		}
		// Example: existedPhone "0", existedEmail null and existedQuestion "0" leave no method, so
		// only loginName goes to the direct screen; if any one holds another value, such as
		// existedPhone "1", the choose screen receives the whole map.
		if ((existedEmail==null||"0".equals(existedEmail))&&(existedQuestion==null||"0".equals(existedQuestion))&&(existedPhone==null||"0".equals(existedPhone))) {
			//没有一种验证方式
			Bundle bundle = new Bundle();
			bundle.putString("loginName", loginName);
			Intent intent = new Intent(this,FindPayPasswordDirectActivity.class);
			// With CLEAR_TOP, if the target activity is already in the task, the activities above
			// it are closed and it is brought to the front.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    intent.putExtras(bundle);
		    startActivity(intent);
			
		} else {
			//选择验证方式
			Bundle bundle = new Bundle();
			// The cast needs map_obj's runtime class to be Serializable; otherwise a
			// ClassCastException is thrown here.
			bundle.putSerializable("map",(Serializable) map_obj);
			bundle.putString("loginName", loginName);
			Intent intent = new Intent(this,FindPayPasswordChooseActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    intent.putExtras(bundle);
		    startActivity(intent);
		}
	
	}

}
