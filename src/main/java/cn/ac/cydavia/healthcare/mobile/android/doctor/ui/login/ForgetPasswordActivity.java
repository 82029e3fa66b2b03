/*
 * Walks a user through password recovery by phone in four fragment screens that take turns in the
 * forget_password_fragment container. The phone screen calls getPhoneListener, which requests a
 * verification code; on success the change screen appears, whose submit calls
 * changePasswordListener to post the code and the new password. The result shows a success screen,
 * whose login button calls loginListener, or a failure screen pushed on the back stack. Every
 * request runs on its own thread and returns a tagged message to mhandler, which does all UI work
 * on the main thread. PhoneNum, verifycode and password are written by the listeners and read by
 * later threads, so the steps must run in this order.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.login;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.main.MainActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.SharedPreferencesUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Deprecated
public class ForgetPasswordActivity extends Activity implements
		ForgetPasswordPhoneFragment.GetPhoneListener,
		ChangePasswordFragment.GetVerifyCodeAgainListener,
		ChangePasswordFragment.ChangePasswordListener,
		ChangePasswordDefeatFragment.ChangePasswordAgainListener,
		ChangePasswordDefeatFragment.GiveUpOnClickListener,
		ChangePasswordSuccessFragment.LoginListener {

	/**
	 * These what-codes tell mhandler which request or event produced a message; each one except
	 * WORNING_MSG carries the parsed response map.
	 */
	private final int GET_VERIFY_CODE = 10000;
	// mhandler中参数
	private final int GET_VERIFY_CODE_AGAIN = 10001;
	private final int CHANGE_PASSWORD = 10002;
	private final int LOGIN_MSG = 10003;
	/**
	 * WORNING_MSG carries a Boolean rather than a response map.
	 */
	private final int WORNING_MSG = 10004;

	// fragment
	private ForgetPasswordPhoneFragment phonefragmengt;
	/**
	 * Each fragment field is set only when that screen is shown, so changefragmengt is null until
	 * a code request succeeds.
	 */
	private ChangePasswordFragment changefragmengt;
	private ChangePasswordDefeatFragment changedefeatfragmengt;
	private ChangePasswordSuccessFragment changesuccessfragmengt;

	// 电话号码
	private String PhoneNum;
	// 验证码
	private String verifycode;
	// 登录密码
	private String password;
	// 再次登录密码
	private String passwordagain;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CustomTitleBar.initTitle(ForgetPasswordActivity.this,
				R.layout.forget_password, "忘记密码", "back", "");
		// 默认显示找回密码页面1
		setDefaultFragment();
	}

	// 设置默认显示页面
	private void setDefaultFragment() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		phonefragmengt = new ForgetPasswordPhoneFragment();
		// The listener is registered before commit so the phone screen's button reaches
		// getPhoneListener.
		phonefragmengt.OnGetPhoneListener(this);
		transaction.replace(R.id.forget_password_fragment, phonefragmengt);
		transaction.commit();
	}

	@Override
	public void getPhoneListener() {
		// The number is kept in a field because resending, updating and logging in all reuse it.
		PhoneNum = phonefragmengt.getPhoneNum();

		// Only an empty number is rejected here; any other text is sent as is.
		if (PhoneNum.equals("")) {
			Utils.showToast(ForgetPasswordActivity.this, "请输入您的手机号");
		} else {
			new Thread() {
				public void run() {
					HashMap<String, String> PropertyMap = new HashMap<String, String>();
					PropertyMap.put("clientID", "YOUR_CLIENT_ID");
					PropertyMap.put("clientSecret", "YOUR_CLIENT_SECRET");
					PropertyMap.put("phone", PhoneNum);
					JSONObject json = HttpHelper.HttpGetConnHelp(
							ForgetPasswordActivity.this,
							"/api/member/user/forgetCodeMsg?resultType=json",
							PropertyMap, null);
					Map<String, Object> map = JSONUtil.getMap(json.toString());
					Message msg = mhandler.obtainMessage();
					msg.what = GET_VERIFY_CODE;
					msg.obj = map;
					mhandler.sendMessage(msg);

				}
			}.start();
		}

	}

	@Override
	public void changePasswordListener() {
		verifycode = changefragmengt.getVerifyCode();
		password = changefragmengt.getPassword();
		passwordagain = changefragmengt.getPasswordAgain();

		// Checks stop at the first failure; an empty password falls under the too-short case,
		// since length 0 is below 6.
		if (verifycode.equals("")) {
			Utils.showToast(ForgetPasswordActivity.this, "请输入验证码");
		} else if (password.length() < 6) {
			Utils.showToast(ForgetPasswordActivity.this, "输入密码长度过短");
		} else if (password.length() > 24) {
			Utils.showToast(ForgetPasswordActivity.this, "输入密码长度过长");
		} else {

			// A mismatch gets no toast: WORNING_MSG with true tells the change screen to show its
			// warning, and false clears it before the request is sent.
			Message msg = mhandler.obtainMessage();
			msg.what = WORNING_MSG;
			if (!(password.equals(passwordagain))) {
				msg.obj = true;
				mhandler.sendMessage(msg);
			} else {
				msg.obj = false;
				mhandler.sendMessage(msg);
				// Posts the phone, code and new password; the worker reads the fields set just
				// above.
				new Thread() {
					public void run() {
						HashMap<String, String> PropertyMap = new HashMap<String, String>();
						PropertyMap.put("clientID", "YOUR_CLIENT_ID");
						PropertyMap
								.put("clientSecret", "YOUR_CLIENT_SECRET");
						PropertyMap.put("phone", PhoneNum);
						PropertyMap.put("verifyCode", verifycode);
						PropertyMap.put("userPassword", password);
						JSONObject json = HttpHelper
								.HttpPostConnHelp(
										ForgetPasswordActivity.this,
										"/api/member/user/updatePwdByForget?resultType=json",
										PropertyMap, null);
						Map<String, Object> map = JSONUtil.getMap(json
								.toString());
						Message msg = mhandler.obtainMessage();
						msg.what = CHANGE_PASSWORD;
						msg.obj = map;
						mhandler.sendMessage(msg);

					}
				}.start();
			}
		}

	}

	@Override
	public void getVerifyCodeAgainListener() {
		// Resending reuses PhoneNum from the first step, and its result only shows a toast without
		// changing screens.
		new Thread() {
			public void run() {
				HashMap<String, String> PropertyMap = new HashMap<String, String>();
				PropertyMap.put("clientID", "YOUR_CLIENT_ID");
				PropertyMap.put("clientSecret", "YOUR_CLIENT_SECRET");
				PropertyMap.put("phone", PhoneNum);
				JSONObject json = HttpHelper.HttpGetConnHelp(
						ForgetPasswordActivity.this,
						"/api/member/user/forgetCodeMsg?resultType=json",
						PropertyMap, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = GET_VERIFY_CODE_AGAIN;
				msg.obj = map;
				mhandler.sendMessage(msg);

			}
		}.start();
	}

	/**
	 * The handler is created along with the activity on the main thread, so handleMessage runs
	 * there and can touch views and fragments.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_VERIFY_CODE:
				if (((Map<String, Object>) msg.obj).get("retCode").equals(
						0)) {
					Utils.showToast(ForgetPasswordActivity.this, "获取验证码失败");
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					Utils.showToast(ForgetPasswordActivity.this, "获取验证码成功");
					FragmentManager fm = getFragmentManager();
					FragmentTransaction transaction = fm.beginTransaction();
					// A fresh change screen is built and wired for both of its callbacks; the
					// replace is not put on the back stack, so Back from here does not return to
					// the phone screen.
					changefragmengt = new ChangePasswordFragment();
					changefragmengt.OnGetVerifyCodeAgainListener(ForgetPasswordActivity.this);
					changefragmengt.OnChangePasswordListener(ForgetPasswordActivity.this);
					transaction.replace(R.id.forget_password_fragment,
							changefragmengt);
					transaction.commit();
				}
				break;
			case GET_VERIFY_CODE_AGAIN:
				if (((Map<String, Object>) msg.obj).get("retCode").equals(
						0)) {
					Utils.showToast(ForgetPasswordActivity.this, "获取验证码失败");
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					Utils.showToast(ForgetPasswordActivity.this, "获取验证码成功");
				}
				break;
			case CHANGE_PASSWORD:
				if (((Map<String, Object>) msg.obj).get("retCode").equals(
						0)) {
					Utils.showToast(
							ForgetPasswordActivity.this,
							"修改密码失败，"
									+ ((Map<String, Object>) msg.obj)
											.get("retMsg"));
					FragmentManager fm = getFragmentManager();
					FragmentTransaction transaction = fm.beginTransaction();
					changedefeatfragmengt = new ChangePasswordDefeatFragment();
					changedefeatfragmengt.OnChangePasswordAgainListener(ForgetPasswordActivity.this);
					changedefeatfragmengt.OnGiveUpOnClickListener(ForgetPasswordActivity.this);
					transaction.replace(R.id.forget_password_fragment,
							changedefeatfragmengt);
					// Putting the failure screen on the back stack lets
					// changePasswordAgainListener's onBackPressed pop back to the change screen.
					transaction.addToBackStack(null);
					transaction.commit();
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					Utils.showToast(ForgetPasswordActivity.this, "修改密码成功");
					FragmentManager fm = getFragmentManager();
					FragmentTransaction transaction = fm.beginTransaction();
					changesuccessfragmengt = new ChangePasswordSuccessFragment();
					changesuccessfragmengt.OnLoginListener(ForgetPasswordActivity.this);
					transaction.replace(R.id.forget_password_fragment,
							changesuccessfragmengt);
					transaction.commit();
				}
				break;
			case LOGIN_MSG:
				if (((Map<String, Object>) msg.obj).get("retCode").equals(
						0)) {
					Utils.showToast(ForgetPasswordActivity.this, "登录失败");
					// After a failed login the phone is kept as the saved user name and the saved
					// password is emptied.
					SharedPreferencesUtil.setuserName(PhoneNum);
					SharedPreferencesUtil.setuserPassword("");
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					Utils.showToast(ForgetPasswordActivity.this, "登录成功");
					SharedPreferencesUtil.setuserName(PhoneNum);
					SharedPreferencesUtil.setuserPassword(password);
					// The data entry is parsed again from its string form; it must hold token,
					// memberID, nickName and pictureUrl, which are read next.
					Map<String, Object> map = JSONUtil
							.getMap(((Map<String, Object>) msg.obj).get("data")
									.toString());
					String Token = map.get("token").toString();
					String memberID = map.get("memberID").toString();
					String nickName = map.get("nickName").toString();
					String pictureUrl = map.get("pictureUrl").toString();

					SharedPreferencesUtil.setToken(Token);
					SharedPreferencesUtil.setmemberID(memberID);
					// PublicParams fields are static, so this session data is visible to the rest
					// of the app.
					PublicParams.Token = Token;
					PublicParams.memberID = memberID;
					PublicParams.docName = nickName;
					PublicParams.docPicture = pictureUrl;
					// MainActivity is started without finishing this activity.
					startActivity(new Intent(ForgetPasswordActivity.this,
							MainActivity.class));
				}
				break;
			case WORNING_MSG:
				// true shows the change screen's mismatch warning and false hides it.
				changefragmengt.setWarning((Boolean) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void giveUpOnClickListener() {
		// Giving up closes the whole recovery flow.
		finish();
	}

	@Override
	public void changePasswordAgainListener() {
		// Pops the failure screen so the user sees the change screen again.
		onBackPressed();
	}

	@Override
	public void loginListener() {
		new Thread() {
			public void run() {
				HashMap<String, String> PropertyMap = new HashMap<String, String>();
				PropertyMap.put("clientID", "YOUR_CLIENT_ID");
				PropertyMap
						.put("clientSecret", "YOUR_CLIENT_SECRET");
				// Logs in with the phone as the user name and the password kept from the last
				// changePasswordListener call.
				PropertyMap.put("userName", PhoneNum);
				PropertyMap.put("userPassword", password);
				JSONObject json = HttpHelper.HttpPostConnHelp(
						ForgetPasswordActivity.this, "/api/member/login?resultType=json",
						PropertyMap, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = LOGIN_MSG;
				msg.obj = map;
				mhandler.sendMessage(msg);

			}
		}.start();
	}

}
