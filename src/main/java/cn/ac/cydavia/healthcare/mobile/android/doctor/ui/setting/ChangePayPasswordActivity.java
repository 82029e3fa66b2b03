/*
 * Changes the security (payment) password using a single GridPasswordView that is filled three
 * times: old password, new password, then the new password again. Each time the grid is full,
 * onMaxLength checks which of password, change and exchang are still null to decide which stage
 * the entry belongs to, updates the prompt, and queues message 0 to clear the grid. Once the
 * repeat matches, a worker thread posts the old and new passwords with the token, and message 1
 * brings the reply back. On retCode 0 the handler resets all three stages, and on retCode 1 it
 * finishes the activity.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.gridpasswordview.GridPasswordView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 修改安全密码
 */
public class ChangePayPasswordActivity extends Activity {
	GridPasswordView mine_accountlogin_gridpasswordview;
	/**
	 * A null password means the old password is still awaited, a null change means the new
	 * password is awaited, and exchang holds the repeat entry.
	 */
	String password;
	String change;
	String exchang;
	TextView note;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomTitleBar.initTitle(this, R.layout.change_pay_password, "修改安全密码",
				"back", "");
		note=(TextView) findViewById(R.id.note);
		mine_accountlogin_gridpasswordview = (GridPasswordView) findViewById(R.id.mine_accountlogin_passwordview);
		mine_accountlogin_gridpasswordview
				.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {

					public void onMaxLength(String psw) {

						if(password==null){
							password=psw;
							note.setText("请输入新密码"+getString(R.string.set_pay_passwrod_hint));
							// Clearing is queued on mhandler, so the grid is emptied after this
							// callback returns rather than inside it.
							mhandler.sendEmptyMessage(0);
						}else {
							if(change==null){
								change=psw;
								note.setText("请再次输入新密码"+getString(R.string.set_pay_passwrod_hint));
								mhandler.sendEmptyMessage(0);
							}else{
								exchang = psw;
								// A mismatch clears only the new-password stages and keeps the old
								// password, so the user starts again at the new entry.
								if(!change.equals(exchang)){
									change=null;
									exchang=null;
									mhandler.sendEmptyMessage(0);
									note.setText("请重新输入新密码"+getString(R.string.set_pay_passwrod_hint));
									Utils.showToast(ChangePayPasswordActivity.this, "两次输入的密码不一致");
								}else{
									new Thread() {
										public void run() {
											HashMap<String, String> param = new HashMap<String, String>();
											param.put("resultType", "json");
											param.put("token", PublicParams.Token);
											// Here pwd is the new password and pwdOld the old one,
											// which is the reverse of the naming used by the
											// login-password endpoint.
											param.put("pwd", change);
											param.put("pwdOld",password);
											JSONObject json = HttpHelper.HttpPostConnHelp(
													ChangePayPasswordActivity.this,
													"/api/common/userSet/updatePayPassword", param, null);
											Map<String, Object> map = JSONUtil
													.getMap(json.toString());
											Message msg = mhandler.obtainMessage();
											msg.obj = map;
											msg.what = 1;
											InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(mine_accountlogin_gridpasswordview.getWindowToken(), 0);
											mhandler.sendMessage(msg);

										}
									}.start();
								}
							}

						}


					}

					public void onChanged(String psw) {
					}
				});
	}

	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Message 0 empties the grid so it is ready for the next stage.
				mine_accountlogin_gridpasswordview.clearPassword();
				break;
			case 1:
				// retCode 0 drops all three entries and clears the grid, so the next full entry is
				// treated as the old password again.
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					password=null;
					change=null;
					exchang=null;
					mhandler.sendEmptyMessage(0);
					note.setText("请输入旧密码");
					Utils.showToast(ChangePayPasswordActivity.this,((Map<String, Object>) msg.obj).get("retMsg")
							.toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
						Utils.showToast(ChangePayPasswordActivity.this,"修改成功");
						finish();
					}
				break;
			}
		};
	};
}
