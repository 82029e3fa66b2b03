/*
 * Resets the trade password with a code sent by SMS to a mobile number. Its flow matches the email
 * screen: click handlers on the UI thread validate input into fields, new threads make the HTTP
 * calls and post the parsed maps to mhandler, and handleMessage updates the UI on the main thread.
 * The send-code thread also serves as a 30-second cooldown, posting TIMER_OUT to re-enable the
 * button. The reset goes to /findPasswordByPhone and, on retCode 1, returns to
 * AccountPasswordActivity.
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
import android.widget.TextView;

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

/**
 * 功能 : 通过手机号修改交易密码页面
 */
public class FindPayPasswordByPhoneActivity extends Activity {
    /**
     * Message ids switched on in mhandler; they must stay distinct from each other.
     */
    private final int ForgetCodeMsg = 10000;//获取验证码指令id
    /**
     * Sent after the 30-second wait that follows each code request, whether or not the request
     * succeeded.
     */
    private final int TIMER_OUT = 10002;
    private final int FindPasswordByPhone = 10004;//重置密码指令id
    private TextView txt_login_name_title;
    private EditText edt_username;//登录id
    private EditText edt_password;//密码
    private EditText edt_telphone;//手机号输入框
    private EditText edt_passwordagain;//确认密码
    private EditText edt_verificationcode;//验证码输入框
    private Button reg;
    private Button get_verification_code;//获取验证码按钮
    /**
     * Written by the click handlers and read later by the request threads; a new click replaces
     * the values before the next request.
     */
    private String loginName;
    private String verificationcode;
    private String password;
    private String passwordagain;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CustomTitleBar.initTitle receives the layout, and every findViewById below depends on
        // the views in it.
        CustomTitleBar.initTitle(this, R.layout.forget_pay_password, getString(R.string.reset_login_passwrod), "back", "");
        txt_login_name_title = (TextView) findViewById(R.id.txt_login_name_title);
        // The label and hint switch the shared layout to phone input.
        txt_login_name_title.setText(getString(R.string.phone));
        edt_username = (EditText) findViewById(R.id.register_user_name);
        edt_password = (EditText) findViewById(R.id.register_password);
        edt_passwordagain = (EditText) findViewById(R.id.register_password_again);
        edt_telphone = (EditText) findViewById(R.id.register_phone_number);
        edt_telphone.setHint(R.string.login_name_phone_hint);
        edt_verificationcode = (EditText) findViewById(R.id.register_verification_code);
        reg = (Button) findViewById(R.id.register_reg);
        get_verification_code = (Button) findViewById(R.id.register_get_verification_code);
        get_verification_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginName = edt_telphone.getText().toString();
                // The number must pass InputUtils.isMobileNO; otherwise a toast built from the
                // R.string.phone text is shown and no thread starts.
                if (InputUtils.isMobileNO(loginName)) {
                    // Network work is kept off the main thread, where Android would reject it.
                    new Thread() {
                        public void run() {
                            HashMap<String, String> PropertyMap = new HashMap<String, String>();
                            // Unlike the email screen, resultType travels as a parameter here and
                            // the path ends in a bare "?".
                            PropertyMap.put("resultType", "json");
                            PropertyMap.put("clientID", "YOUR_CLIENT_ID");
                            PropertyMap.put("clientSecret", "YOUR_CLIENT_SECRET");
                            PropertyMap.put("phone", loginName);
                            JSONObject object = HttpHelper.HttpGetConnHelp(FindPayPasswordByPhoneActivity.this, "/api/common/userSet/forgetCodeMsg?", PropertyMap, null);
                            // The reply JSON is turned into a Map, whose retCode and retMsg keys
                            // the handler reads.
                            Map<String, Object> map = JSONUtil.getMap(object.toString());
                            Message msg = mhandler.obtainMessage();
                            msg.what = ForgetCodeMsg;
                            msg.obj = map;
                            mhandler.sendMessage(msg);
                            // The thread blocks for 30 × 1000 = 30000 ms before re-enabling the
                            // button.
                            try {
                                Thread.sleep(30 * 1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // A second Message is obtained because the first was already queued.
                            msg = mhandler.obtainMessage();
                            msg.what = TIMER_OUT;
                            mhandler.sendMessage(msg);
                        }
                    }.start();
                } else {
                    Utils.showToast(FindPayPasswordByPhoneActivity.this, "请输入有效的" + getString(R.string.phone));
                }
            }
        });
        reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginName = edt_telphone.getText().toString();
                password = edt_password.getText().toString();
                passwordagain = edt_passwordagain.getText().toString();
                verificationcode = edt_verificationcode.getText().toString();
                // An empty field in any of the four ends the submit with a single toast.
                if (loginName.equals("") || password.equals("") || passwordagain.equals("") || verificationcode.equals("")) {
                    Utils.showToast(FindPayPasswordByPhoneActivity.this, "请输入您的有效信息");
                    return;
                }
                // The number is checked again because it may have been edited since the code was
                // sent.
                if (!InputUtils.isMobileNO(loginName)) {
                    Utils.showToast(FindPayPasswordByPhoneActivity.this, "请输入有效的手机号码");
                    return;
                }
                // A mismatch is caught before the format checks; for example, "654321" against
                // "654320" stops here.
                if (!password.equals(passwordagain)) {
                    Utils.showToast(FindPayPasswordByPhoneActivity.this, "两次所输入的密码不一致");
                    return;
                }
                // The password must pass InputUtils.isLenNumeric with length 6, or the
                // notice_pay_pwd text is shown.
                if (!InputUtils.isLenNumeric(password,6)) {
                    Utils.showToast(FindPayPasswordByPhoneActivity.this, getString(R.string.notice_pay_pwd));
                    return;
                }
                if (!InputUtils.isLenNumeric(passwordagain,6)) {
                    Utils.showToast(FindPayPasswordByPhoneActivity.this, getString(R.string.notice_pay_pwd));
                    return;
                }
                // The verification code must also pass the length-6 check.
                if (!InputUtils.isLenNumeric(verificationcode,6)) {
                    Utils.showToast(FindPayPasswordByPhoneActivity.this,"请输入6位数字的验证码");
                    return;
                }
                findPasswordByPhone();
            }
        });
    }


    /**
     * Sends phone, code, new password and passwordType "2" as a POST on a new thread, then posts
     * the parsed reply as FindPasswordByPhone. It relies on the fields just set by the submit
     * handler.
     */
    protected void findPasswordByPhone() {
        new Thread() {
            public void run() {
                HashMap<String, String> PropertyMap = new HashMap<String, String>();
                PropertyMap.put("resultType", "json");
                PropertyMap.put("clientID", "YOUR_CLIENT_ID");
                PropertyMap.put("clientSecret", "YOUR_CLIENT_SECRET");
                PropertyMap.put("phone", loginName);
                PropertyMap.put("verifyCode", verificationcode);
                PropertyMap.put("userPassword", password);
                PropertyMap.put("passwordType", "2");
                JSONObject object = HttpHelper.HttpPostConnHelp(FindPayPasswordByPhoneActivity.this, "/api/common/userSet/findPasswordByPhone?", PropertyMap, null);
                Map<String, Object> map = JSONUtil.getMap(object.toString());
                Message msg = mhandler.obtainMessage();
                msg.what = FindPasswordByPhone;
                msg.obj = map;
                mhandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Bound to the main looper because the activity is constructed on the main thread, so it can
     * update views directly.
     */
    private Handler mhandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case ForgetCodeMsg:
                    // With retCode 0, the server's retMsg is shown; with 1, success. Both checks
                    // use equals against Integer, so any other value or type does nothing.
                    if (((Map) msg.obj).get("retCode").equals(0)) {
                        Utils.showToast(FindPayPasswordByPhoneActivity.this, ((Map) msg.obj).get("retMsg").toString());
                    } else if (((Map) msg.obj).get("retCode").equals(1)) {
                        Utils.showToast(FindPayPasswordByPhoneActivity.this, "获取成功，请稍后");
                        // Disabled here and re-enabled only when TIMER_OUT arrives.
                        get_verification_code.setEnabled(false);
                    }
                    break;
                case TIMER_OUT:
                    get_verification_code.setEnabled(true);
                    break;
                case FindPasswordByPhone:
                    if (((Map) msg.obj).get("retCode").equals(0)) {
                        Utils.showToast(FindPayPasswordByPhoneActivity.this, ((Map) msg.obj).get("retMsg").toString());
                    } else if (((Map) msg.obj).get("retCode").equals(1)) {
                        Utils.showToast(FindPayPasswordByPhoneActivity.this, PublicParams.SetSucceed);
                        // CLEAR_TOP returns to an existing AccountPasswordActivity and finishes
                        // this screen above it.
                        startActivity(new Intent(FindPayPasswordByPhoneActivity.this, AccountPasswordActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
