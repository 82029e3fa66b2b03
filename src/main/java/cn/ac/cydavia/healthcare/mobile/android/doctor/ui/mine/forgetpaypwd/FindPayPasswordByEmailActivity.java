/*
 * Resets the trade password through a code sent to an email address. Both click handlers run on
 * the UI thread and copy the form into fields; each network call runs on its own new thread, which
 * parses the JSON reply into a map and posts it to mhandler under a message id. handleMessage runs
 * on the main thread and turns retCode into toasts and button state. After a send-code request,
 * the same thread waits 30 seconds and then posts TIMER_OUT, which re-enables the button. A
 * successful reset returns to AccountPasswordActivity.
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
 * 功能 : 通过邮箱修改交易密码页面
 */
public class FindPayPasswordByEmailActivity extends Activity {
    /**
     * Message ids read by mhandler's switch, so each must be distinct; the phone variant uses the
     * same numbers.
     */
    private final int SendVerifyToEmail = 10000;//获取验证码指令id
    /**
     * Posted 30 seconds after a send-code reply, whatever its retCode, to re-enable the code
     * button.
     */
    private final int TIMER_OUT = 10002;
    private final int FindPasswordByEmail = 10004;//重置密码指令id
    private TextView txt_login_name_title;
    private EditText edt_username;//登录id
    private EditText edt_password;//密码
    private EditText edt_telphone;//邮箱输入框
    private EditText edt_passwordagain;//确认密码
    private EditText edt_verificationcode;//验证码输入框
    private Button reg;
    private Button get_verification_code;//获取验证码按钮
    /**
     * These four hold the last values read on a click; background threads read them after the
     * click returns, so each click overwrites what the next request sends.
     */
    private String loginName;
    private String verificationcode;
    private String password;
    private String passwordagain;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is passed to CustomTitleBar.initTitle, and the findViewById calls below look
        // up views from that layout.
        CustomTitleBar.initTitle(this, R.layout.forget_pay_password, getString(R.string.reset_login_passwrod), "back", "");
        txt_login_name_title = (TextView) findViewById(R.id.txt_login_name_title);
        // The layout is shared with the phone variant, so the label here and the hint below switch
        // it to email.
        txt_login_name_title.setText(getString(R.string.email));
        edt_username = (EditText) findViewById(R.id.register_user_name);
        edt_password = (EditText) findViewById(R.id.register_password);
        edt_passwordagain = (EditText) findViewById(R.id.register_password_again);
        // The view id says phone, but on this screen it is the email input, and its text becomes
        // loginName.
        edt_telphone = (EditText) findViewById(R.id.register_phone_number);
        edt_telphone.setHint(R.string.login_name_email_hint);
        edt_verificationcode = (EditText) findViewById(R.id.register_verification_code);
        reg = (Button) findViewById(R.id.register_reg);
        get_verification_code = (Button) findViewById(R.id.register_get_verification_code);
        get_verification_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginName = edt_telphone.getText().toString();
                // If InputUtils.isEmail rejects the text, the user gets a toast and no request or
                // timer starts.
                if (InputUtils.isEmail(loginName)) {
                    // The request runs off the main thread because Android forbids network I/O on
                    // it.
                    new Thread() {
                        public void run() {
                            HashMap<String, String> PropertyMap = new HashMap<String, String>();
                            PropertyMap.put("clientID", "YOUR_CLIENT_ID");
                            PropertyMap.put("clientSecret", "YOUR_CLIENT_SECRET");
                            PropertyMap.put("email", loginName);
                            // A GET with the map as parameters; resultType=json is already part of
                            // the path.
                            JSONObject object = HttpHelper.HttpGetConnHelp(FindPayPasswordByEmailActivity.this, "/api/common/userSet/sendVerifyToEmail?resultType=json", PropertyMap, null);
                            // The reply is converted to a Map, so the handler can read retCode and
                            // retMsg by key.
                            Map<String, Object> map = JSONUtil.getMap(object.toString());
                            Message msg = mhandler.obtainMessage();
                            msg.what = SendVerifyToEmail;
                            msg.obj = map;
                            mhandler.sendMessage(msg);
                            // This thread sleeps for 30 × 1000 = 30000 ms, which makes it the
                            // cooldown timer for the button.
                            try {
                                Thread.sleep(30 * 1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // A fresh Message is obtained because the first one now belongs to the
                            // queue.
                            msg = mhandler.obtainMessage();
                            msg.what = TIMER_OUT;
                            mhandler.sendMessage(msg);
                        }
                    }.start();
                } else {
                    Utils.showToast(FindPayPasswordByEmailActivity.this, "请输入有效的电子邮箱");
                }
            }
        });
        reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginName = edt_telphone.getText().toString();
                password=edt_password.getText().toString();
                passwordagain=edt_passwordagain.getText().toString();
                verificationcode=edt_verificationcode.getText().toString();
                // Any blank field stops the submit before the other checks run, and no request is
                // made.
                if (loginName.equals("") || password.equals("") || passwordagain.equals("") || verificationcode.equals("")) {
                    Utils.showToast(FindPayPasswordByEmailActivity.this,"请输入您的有效信息");
                    return;
                }
                if (!InputUtils.isEmail(loginName)) {
                    Utils.showToast(FindPayPasswordByEmailActivity.this, "请输入有效的电子邮箱");
                    return;
                }
                // The two entries must match exactly; for example, "123456" and "123465" show the
                // mismatch toast and nothing is sent.
                if (!password.equals(passwordagain)) {
                    Utils.showToast(FindPayPasswordByEmailActivity.this, "两次所输入的密码不一致");
                    return;
                }
                // The password must pass InputUtils.isLenNumeric with length 6; otherwise the
                // R.string.notice_pay_pwd text is shown.
                if (!InputUtils.isLenNumeric(password,6)) {
                    Utils.showToast(FindPayPasswordByEmailActivity.this, getString(R.string.notice_pay_pwd));
                    return;
                }
                if (!InputUtils.isLenNumeric(passwordagain,6)) {
                    Utils.showToast(FindPayPasswordByEmailActivity.this, getString(R.string.notice_pay_pwd));
                    return;
                }
                // The code gets the same length-6 check, with its own toast.
                if (!InputUtils.isLenNumeric(verificationcode,6)) {
                    Utils.showToast(FindPayPasswordByEmailActivity.this,"请输入6位数字的验证码");
                    return;
                }
                // Only reached after every check above has passed.
                findPasswordByEmail();
            }
        });
    }

    /**
     * Posts email, code and new password, with passwordType "2", on a new thread, then hands the
     * parsed reply to mhandler as FindPasswordByEmail. It reads the fields the submit handler set
     * just before calling it.
     */
    protected void findPasswordByEmail() {
        new Thread() {
            public void run() {
                HashMap<String, String> PropertyMap = new HashMap<String, String>();
                PropertyMap.put("clientID", "YOUR_CLIENT_ID");
                PropertyMap.put("clientSecret", "YOUR_CLIENT_SECRET");
                PropertyMap.put("email", loginName);
                PropertyMap.put("verifyCode", verificationcode);
                PropertyMap.put("userPassword", password);
                PropertyMap.put("passwordType", "2");
                JSONObject object = HttpHelper.HttpPostConnHelp(FindPayPasswordByEmailActivity.this, "/api/common/userSet/findPasswordByEmail?resultType=json", PropertyMap, null);
                Map<String, Object> map = JSONUtil.getMap(object.toString());
                Message msg = mhandler.obtainMessage();
                msg.what = FindPasswordByEmail;
                msg.obj = map;
                mhandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch views.
     */
    private Handler mhandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case SendVerifyToEmail:
                    // retCode is compared through equals with the Integer values 0 and 1. With 0,
                    // the server's retMsg is shown; with 1, success is shown; any other value
                    // shows nothing.
                    if (((Map) msg.obj).get("retCode").equals(0)) {
                        Utils.showToast(FindPayPasswordByEmailActivity.this, ((Map) msg.obj).get("retMsg").toString());
                    } else if (((Map) msg.obj).get("retCode").equals(1)) {
                        Utils.showToast(FindPayPasswordByEmailActivity.this, "获取成功，请稍后");
                        // The button stays disabled until the TIMER_OUT message arrives.
                        get_verification_code.setEnabled(false);
                    }
                    break;
                case TIMER_OUT:
                    get_verification_code.setEnabled(true);
                    break;
                case FindPasswordByEmail:
                    if (((Map) msg.obj).get("retCode").equals(0)) {
                        Utils.showToast(FindPayPasswordByEmailActivity.this, ((Map) msg.obj).get("retMsg").toString());
                    } else if (((Map) msg.obj).get("retCode").equals(1)) {
                        Utils.showToast(FindPayPasswordByEmailActivity.this, PublicParams.SetSucceed);
                        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing
                        // AccountPasswordActivity, this one included, instead of stacking a new
                        // copy.
                        startActivity(new Intent(FindPayPasswordByEmailActivity.this, AccountPasswordActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
