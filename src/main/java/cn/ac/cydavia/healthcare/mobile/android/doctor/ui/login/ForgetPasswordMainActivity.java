/*
 * Recovers a forgotten password in two server steps. First it asks the server to send a code to a
 * login name that must be a mobile number or email; then it sends that name with a six-digit code
 * to learn which recovery methods exist. Each request runs on its own background thread and posts
 * its parsed reply to mhandler as a Message tagged with one of the int constants. The handler
 * updates widgets and fields on the UI thread. Only a successful method lookup fills map_obj,
 * which gotoFindPassword needs before it picks the next screen.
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

public class ForgetPasswordMainActivity extends Activity   implements View.OnClickListener{
    private Button get_verification_code;
    private Button btn_next;
    private EditText edt_verificationcode;
    private EditText edt_loginName;

    private String loginName;
    private String verificationcode;

    /**
     * Message what tags, which must stay distinct within mhandler's switch; LoginActivity reuses
     * 10000, but each activity has its own handler, so they never meet.
     */
    private final int FindPasswordSendCodeMsg = 10000;
    private final int TIMER_OUT = 10002;
    private final int GetFindPasswordMethods = 10006;
    /**
     * Parsed "data" object of the method lookup, set only in the handler's success branch and then
     * read and forwarded by gotoFindPassword.
     */
    protected Map<String, Object> map_obj;
    /**
     * Per-method flags read as strings; a null value or "0" means that method is not offered,
     * which is the test gotoFindPassword applies.
     */
    protected String existedPhone, existedQuestion, existedEmail;
    private String mainType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomTitleBar.initTitle(this, R.layout.forget_password_phone,
                // 		返回按钮监听事件   右侧按钮监听事件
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
            case R.id.btn_get_verification_code:
                // loginName is a field, not a local, because the worker thread started below reads
                // it after this handler returns.
                loginName = edt_loginName.getText().toString();
                // Input passes if either check accepts it, so an email is valid even though it is
                // not a mobile number.
                if (!InputUtils.isMobileNO(loginName) && !InputUtils.isEmail(loginName)) {
                    Utils.showToast(this, "请输入有效的注册手机号码或邮箱");
                } else {
                    findPasswordSendCodeMsg();
                }
                break;
            case R.id.change_password_get_verifycode:
                loginName = edt_loginName.getText().toString();
                verificationcode = edt_verificationcode.getText().toString();
                if (!InputUtils.isMobileNO(loginName) && !InputUtils.isEmail(loginName)) {
                    Utils.showToast(this, "请输入有效的注册手机号码或邮箱");
                } else if (!InputUtils.isLenNumeric(verificationcode, 6)) {
                    Utils.showToast(this, "请输入6位数字的验证码");
                }
                else {
                    getFindPasswordMethods();
                }
                break;
        }
    }

    /**
     * Created when the activity is built, so it is bound to the main thread's Looper and
     * handleMessage may safely touch views.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FindPasswordSendCodeMsg:
                    // equals(0) compares against a boxed Integer, so only an Integer retCode
                    // matches; any other value, such as a Long or the string "1", falls through
                    // both branches with no feedback.
                    if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
                        Utils.showToast(ForgetPasswordMainActivity.this, ((Map<String, Object>) msg.obj).get("retMsg").toString());
                    } else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
                        Utils.showToast(ForgetPasswordMainActivity.this, "获取成功，请稍后");
                        // The button stays disabled until TIMER_OUT arrives, about 30 seconds
                        // after this reply.
                        get_verification_code.setEnabled(false);
                    }
                    break;

                // The worker posts this whatever the retCode was; enabling an already enabled
                // button has no effect.
                case TIMER_OUT:
                    // the resend wait is over
                    get_verification_code.setEnabled(true);
                    break;
                case GetFindPasswordMethods:
                    if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
                        Utils.showToast(ForgetPasswordMainActivity.this, ((Map<String, Object>) msg.obj).get("retMsg").toString());
                    } else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
                        // The data value is turned back into text and parsed again, so map_obj is
                        // a separate map from msg.obj.
                        map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data").toString());
                        Log.i("map", map_obj.toString());
                        mainType = map_obj.get("mainType").toString();
                        if (map_obj.get("existedPhone") != null) {
                            existedPhone = map_obj.get("existedPhone").toString();
                        }
                        if (map_obj.get("existedEmail") != null) {
                            existedEmail = map_obj.get("existedEmail").toString();
                        }
                        if (map_obj.get("existedQuestion") != null) {
                            existedQuestion = map_obj.get("existedQuestion").toString();
                        }
                        gotoFindPassword();
                    }

                    break;
            }
        }
    };

    /**
     * Requests a code for loginName, then keeps the same worker thread asleep so the 30-second
     * resend wait starts once the reply is posted, not at the click.
     */
    private void findPasswordSendCodeMsg() {
        new Thread() {
            public void run() {
                HashMap<String, String> PropertyMap = new HashMap<String, String>();
                PropertyMap.put("clientID", "YOUR_CLIENT_ID");
                PropertyMap.put("clientSecret", "YOUR_CLIENT_SECRET");
                PropertyMap.put("loginName", loginName);
                JSONObject json = HttpHelper.HttpGetConnHelp(ForgetPasswordMainActivity.this, "/api/common/userSet/findPasswordSendCodeMsg?resultType=json", PropertyMap, null);
                Map<String, Object> map = JSONUtil.getMap(json.toString());
                Message msg = mhandler.obtainMessage();
                msg.what = FindPasswordSendCodeMsg;
                msg.obj = map;
                mhandler.sendMessage(msg);
                try {
                    // If the sleep is interrupted, the stack trace is printed and TIMER_OUT is
                    // still posted at once, re-enabling the button early.
                    Thread.sleep(30000);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                Message msg1 = mhandler.obtainMessage();
                msg1.what = TIMER_OUT;
                mhandler.sendMessage(msg1);
            }
        }.start();
    }


    /**
     * Sends loginName and verificationcode as read at the last click; unlike the code request, it
     * starts no resend timer.
     */
    private void getFindPasswordMethods() {
        new Thread() {
            public void run() {
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("resultType", "json");
                param.put("loginName", loginName);
                param.put("verifyCode", verificationcode);
                JSONObject json = HttpHelper.HttpGetConnHelp(ForgetPasswordMainActivity.this, "/api/common/userSet/getFindPasswordMethods?", param, null);
                Map<String, Object> map = JSONUtil.getMap(json.toString());
                Message msg = mhandler.obtainMessage();
                msg.what = GetFindPasswordMethods;
                msg.obj = map;
                mhandler.sendMessage(msg);

            }
        }.start();
    }

    /**
     * Re-reads the flags from map_obj and picks the next screen: the direct screen when no method
     * is offered, otherwise the choose screen.
     */
    private void gotoFindPassword() {
        mainType = map_obj.get("mainType").toString();
        if (map_obj.get("existedPhone") != null) {
            existedPhone = map_obj.get("existedPhone").toString();
        }
        if (map_obj.get("existedEmail") != null) {
            existedEmail = map_obj.get("existedEmail").toString();
        }
        if (map_obj.get("existedQuestion") != null) {
            existedQuestion = map_obj.get("existedQuestion").toString();
        }
        // A flag is only overwritten when its key is present, so a key missing from a later reply
        // keeps the value from an earlier lookup. Example: existedPhone "1" with both others "0"
        // goes to the choose screen; all three "0" or null goes direct.
        if ((existedEmail == null || "0".equals(existedEmail)) && (existedQuestion == null || "0".equals(existedQuestion)) && (existedPhone == null || "0".equals(existedPhone))) {
            Bundle bundle = new Bundle();
            bundle.putString("loginName",loginName);
            Intent intent = new Intent(this, FindPasswordDirectActivity.class);
            // If the target activity is already in the task, the activities above it are removed,
            // not stacked again.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            Bundle bundle = new Bundle();
            // The whole map is forwarded so the choose screen receives every method flag along
            // with the login name.
            bundle.putSerializable("map", (Serializable) map_obj);
            bundle.putString("loginName",loginName);
            Intent intent = new Intent(this, FindPasswordChooseActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

}
