/*
 * Resets a forgotten login password by email in two network steps: one button sends a verification
 * code to the entered address, and the submit button posts that code with the new password. Each
 * request runs on its own background thread, which turns the JSON reply into a map and posts it to
 * mhandler. The handler then updates the UI on the main thread according to the message code. The
 * click handlers keep the email, password and code in fields that the threads and the handler read
 * later. After a successful reset the stored login is cleared, the email is saved as the user
 * name, and LoginActivity is started.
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

public class FindPasswordByEmailActivity extends Activity {
    private EditText edt_username;
    private EditText edt_password;
    private EditText edt_passwordagain;
    private EditText edt_telphone;
    private EditText edt_verificationcode;
    private EditText edt_invitationcode;
    private Button get_verification_code;
    private Button reg;
    private String loginName;
    private String password;
    private String passwordagain;
    private String verificationcode;
    private String invitationcode;
    private TextView txt_login_name_title;

    /**
     * These are message codes for mhandler. The messages sent in this class use SendVerifyToEmail,
     * TIMER_OUT and FindPasswordByEmail, and these three are the ones the handler acts on.
     */
    private final int SendVerifyToEmail = 10000;

    private final int REGISTER_MSG = 10001;
    private final int TIMER_OUT = 10002;
    private final int FindPasswordDirect = 10003;
    private final int FindPasswordByEmail= 10004;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomTitleBar.initTitle(this, R.layout.forget_login_password, getString(R.string.reset_login_passwrod), "back", "");
        txt_login_name_title = (TextView) findViewById(R.id.txt_login_name_title);
        txt_login_name_title.setText(getString(R.string.email));


        edt_username = (EditText) findViewById(R.id.register_user_name);
        edt_password = (EditText) findViewById(R.id.register_password);
        edt_passwordagain = (EditText) findViewById(R.id.register_password_again);
        // The form uses a layout with registration ids. The field with id register_phone_number
        // gets an email hint and serves as the email input everywhere below.
        edt_telphone = (EditText) findViewById(R.id.register_phone_number);
        edt_telphone.setHint(R.string.login_name_email_hint);
        edt_verificationcode = (EditText) findViewById(R.id.register_verification_code);
        edt_invitationcode = (EditText) findViewById(R.id.register_invitation_code);
        reg = (Button) findViewById(R.id.register_reg);
        get_verification_code = (Button) findViewById(R.id.register_get_verification_code);
        get_verification_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is read again on each tap and stored in loginName for the background
                // thread to send. An invalid address stops here with a toast, and no request is
                // made.
                loginName = edt_telphone.getText().toString();
                if (!InputUtils.isEmail(loginName)) {
                    Utils.showToast(FindPasswordByEmailActivity.this, "请输入有效的电子邮箱");
                } else {
                    // The network call and the wait both run off the main thread. Only the
                    // messages posted to mhandler touch the views.
                    new Thread() {
                        @Override
                        public void run() {
                            HashMap<String, String> PropertyMap = new HashMap<String, String>();
                            PropertyMap.put("clientID", "YOUR_CLIENT_ID");
                            PropertyMap.put("clientSecret", "YOUR_CLIENT_SECRET");
                            PropertyMap.put("email",loginName);
                            JSONObject json = HttpHelper.HttpGetConnHelp(FindPasswordByEmailActivity.this, "/api/common/userSet/sendVerifyToEmail?resultType=json",
                                    PropertyMap, null);


                            Map<String, Object> map = JSONUtil.getMap(json.toString());
                            Message msg = mhandler.obtainMessage();
                            msg.what = SendVerifyToEmail;
                            msg.obj = map;
                            mhandler.sendMessage(msg);

                            try {
                                //休眠30秒，获取验证码不可用
                                Thread.sleep(30000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // TIMER_OUT is sent after the wait whatever the reply was. The button
                            // is therefore enabled again 30 seconds after the request, even if it
                            // was never disabled.
                            Message msg1 = mhandler.obtainMessage();
                            msg1.what = TIMER_OUT;
                            mhandler.sendMessage(msg1);
                        }
                    }.start();
                }
            }
        });

        reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // All four inputs are copied into fields here because the thread in
                // findPasswordByEmail and the handler's success branch read them later.
                loginName = edt_telphone.getText().toString();
                password = edt_password.getText().toString();
                passwordagain = edt_passwordagain.getText().toString();
                verificationcode = edt_verificationcode.getText().toString();

                // The checks run in order, and the first failure shows one toast and stops: any
                // empty input, an invalid email, a password shorter than 6 or longer than 24
                // characters, a repeat that differs, a password that InputUtils.loginPwdMatches
                // rejects, and a code that fails InputUtils.isLenNumeric with length 6. For
                // example, a 5-character password with every field filled passes the first two
                // checks and stops at the length check.
                if (loginName.equals("") || password.equals("") || passwordagain.equals("") || verificationcode.equals("")) {
                    Utils.showToast(FindPasswordByEmailActivity.this, "请输入您的有效信息");
                } else if (!InputUtils.isEmail(loginName)) {
                    Utils.showToast(FindPasswordByEmailActivity.this, "请输入有效的电子邮箱");
                } else if (password.length() < 6) {
                    Utils.showToast(FindPasswordByEmailActivity.this, "输入密码长度过短");
                } else if (password.length() > 24) {
                    Utils.showToast(FindPasswordByEmailActivity.this, "输入密码长度过长");
                } else if (!password.equals(passwordagain)) {
                    Utils.showToast(FindPasswordByEmailActivity.this, "两次所输入的密码不一致");
                } else if (!InputUtils.loginPwdMatches(password)) {
                    Utils.showToast(FindPasswordByEmailActivity.this, getString(R.string.input_passwrod_hint) + getString(R.string.set_passwrod_hint));
                } else if (!InputUtils.isLenNumeric(verificationcode, 6)) {
                    Utils.showToast(FindPasswordByEmailActivity.this, "请输入6位数字的验证码");
                } else {
                    findPasswordByEmail();
                }
            }
        });
    }

    /**
     * Posts the stored email, code and new password to the reset endpoint on a new thread and
     * hands the parsed reply to mhandler as a FindPasswordByEmail message. It reads the fields
     * that the submit handler set, so it must run after that handler.
     */
    protected void findPasswordByEmail() {
        new Thread(){
            @Override
            public void run(){
                HashMap<String, String> PropertyMap = new HashMap<String, String>();
                PropertyMap.put("clientID", "YOUR_CLIENT_ID");
                PropertyMap.put("clientSecret", "YOUR_CLIENT_SECRET");
                PropertyMap.put("email",loginName);
                PropertyMap.put("verifyCode",verificationcode);
                PropertyMap.put("userPassword",password);
                PropertyMap.put("passwordType", "1");
                JSONObject json = HttpHelper.HttpPostConnHelp(FindPasswordByEmailActivity.this, "/api/common/userSet/findPasswordByEmail?resultType=json",
                        PropertyMap, null);
                Map<String, Object> map = JSONUtil.getMap(json.toString());
                Message msg = mhandler.obtainMessage();
                msg.what =FindPasswordByEmail;
                msg.obj = map;
                mhandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * This handler is created on the main thread while the activity is built, so handleMessage
     * runs there and may change views. retCode is compared with the Integer values 0 and 1. Any
     * other value leaves the UI unchanged.
     */
    private Handler mhandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case SendVerifyToEmail:
                    // A retCode of 0 shows the server's retMsg. A retCode of 1 confirms that the
                    // code was sent and disables the request button until TIMER_OUT arrives.
                    if (((Map) msg.obj).get("retCode").equals(0)) {
                        Utils.showToast(FindPasswordByEmailActivity.this, ((Map) msg.obj).get("retMsg").toString());
                    } else if (((Map) msg.obj).get("retCode").equals(1)) {
                        Utils.showToast(FindPasswordByEmailActivity.this, "获取成功，请稍后");
                        get_verification_code.setEnabled(false);
                    }
                    break;
                case TIMER_OUT:
                    get_verification_code.setEnabled(true);
                    break;
                case FindPasswordByEmail:
                    // On retCode 0 the server's message is shown and the form stays open for
                    // another try.
                    if (((Map) msg.obj).get("retCode").equals(0)) {
                        Utils.showToast(FindPasswordByEmailActivity.this, ((Map) msg.obj).get("retMsg").toString());
                    } else if (((Map) msg.obj).get("retCode").equals(1)) {
                        Utils.showToast(FindPasswordByEmailActivity.this, PublicParams.SetSucceed);
                        HttpHelper.clearLoggedInfo();
                        SharedPreferencesUtil.setuserName(loginName);
                        Intent intent = new Intent(FindPasswordByEmailActivity.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    // 关闭所有的页面，返回到登陆页面
                        startActivity(intent);
                    }
                    break;
            }
        }
    };
}
