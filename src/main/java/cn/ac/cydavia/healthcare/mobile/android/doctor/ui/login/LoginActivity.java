/*
 * Signs a doctor in and then opens the main screen. A tap on the login button checks that both
 * fields are filled, saves the entered credentials through SharedPreferencesUtil and posts them to
 * the login endpoint on a background thread. That thread passes the parsed reply to mhandler,
 * which runs on the main thread. There it shows a toast, stores the session fields in both
 * SharedPreferencesUtil and the static PublicParams fields, and starts MainActivity. onCreate
 * skips all of this when a saved token exists: it fills PublicParams from the stored values and
 * goes straight to MainActivity.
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
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.main.MainActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.SharedPreferencesUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends Activity {
    private Button login;
    private Button register;
    private Button experience;
    private Button forgetpasswd;
    private EditText edname;
    private EditText edpasswd;
    /**
     * Message code that the worker thread sets and mhandler switches on, so the handler can tell
     * login replies apart.
     */
    private final int LOGIN_MSG = 10000;
    /**
     * Holds the values from the last login tap; the worker thread and mhandler read these fields
     * later, not the EditText contents.
     */
    String name;
    String passwd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        login = (Button) findViewById(R.id.login_btn);
        register = (Button) findViewById(R.id.login_register);
        experience = (Button) findViewById(R.id.login_experience);
        forgetpasswd = (Button) findViewById(R.id.login_forgetpassword);
        edname = (EditText) findViewById(R.id.Login_name);
        edpasswd = (EditText) findViewById(R.id.Login_passwd);


        // Prefills the form with the last saved credentials, which the login tap and the failure
        // branch of mhandler keep up to date.
        edname.setText(SharedPreferencesUtil.getuserName());
        edpasswd.setText(SharedPreferencesUtil.getuserPassword());

        register.setOnClickListener(new View.OnClickListener() {
            //注册
            @Override
            public void onClick(View v) {
                LoginActivity.this.startActivity(new Intent(LoginActivity.this,RegisterActivity.class));

            }
        });
       forgetpasswd.setOnClickListener(new View.OnClickListener() {
            //忘记密码
            @Override
            public void onClick(View v) {
              startActivity(new Intent(LoginActivity.this,ForgetPasswordMainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

            }
        });
        login.setOnClickListener(new View.OnClickListener() {
            //登录
            @Override
            public void onClick(View v) {

                name = edname.getText().toString();
                passwd = edpasswd.getText().toString();
                // Only an empty string is rejected; whitespace-only input is sent as typed.
                if (name.equals("")) {
                    Utils.showToast(LoginActivity.this,"请输入用户名");
                    return;
                }
                if (passwd.equals("")) {
                    Utils.showToast(LoginActivity.this,"请输入密码");
                    return;
                }

                // The credentials are saved before the request runs, so they are kept even if the
                // reply never arrives.
                SharedPreferencesUtil.setuserName(name);
                SharedPreferencesUtil.setuserPassword(passwd);
                // The HTTP call runs off the main thread, and its result comes back through
                // mhandler rather than touching views here.
                new Thread() {
                    public void run() {
                        HashMap<String, String> param = new HashMap<String, String>();
                        param.put("resultType", "json");
                        param.put("clientID", "YOUR_CLIENT_ID");
                        param.put("clientSecret", "YOUR_CLIENT_SECRET");
                        param.put("userName",name);
                        param.put("userPassword",passwd);
                        // The reply is turned into a string and then into a map, so mhandler reads
                        // plain keys such as retCode, retMsg and data.
                        JSONObject json = HttpHelper.HttpPostConnHelp(LoginActivity.this,"/api/doctor/login?", param,null);
                        Map<String, Object> map = JSONUtil.getMap(json.toString());
                        Message msg = mhandler.obtainMessage();
                        msg.what = LOGIN_MSG;
                        msg.obj = map;
                        mhandler.sendMessage(msg);

                    }
                }.start();
            }
        });
        // This handler has an empty body, so a tap on this button does nothing.
        experience.setOnClickListener(new View.OnClickListener() {
            //体验
            @Override
            public void onClick(View v) {


            }
        });


        // A non-empty stored token counts as an existing session: the saved profile fields are
        // copied into PublicParams, the same fields a successful login sets, before MainActivity
        // opens.
        if(!SharedPreferencesUtil.getToken().isEmpty()){
            String Token=SharedPreferencesUtil.getToken();
            String memberID=SharedPreferencesUtil.getmemberID();
            String nickName=SharedPreferencesUtil.getdocName();
            String pictureUrl=SharedPreferencesUtil.getdocPicture();
            String  departmentID= SharedPreferencesUtil.getdepartmentID();
            String roleIDs=SharedPreferencesUtil.getroleIDs();
            PublicParams.Token=Token;
            PublicParams.memberID=memberID;
            PublicParams.docName=nickName;
            PublicParams.docPicture=pictureUrl;
            PublicParams.departmentID=departmentID;
            PublicParams.roleIDs=roleIDs;

            // LoginActivity is not finished here, so it stays below MainActivity on the back
            // stack.
            startActivity(new Intent(LoginActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }



    /**
     * Created on the main thread, so handleMessage runs there and may show toasts and start
     * activities.
     */
    private Handler mhandler=new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){

                case LOGIN_MSG:
                    // equals(0) and equals(1) compare with boxed Integers, so only an Integer
                    // retCode of 0 or 1 picks a branch; any other code leaves the screen
                    // unchanged.
                    if(((Map<String,Object>) msg.obj).get("retCode").equals(0)){
                        // If the server's retMsg is empty, the default failure text is shown
                        // instead.
                        Utils.showToast(LoginActivity.this,((Map<String,Object>) msg.obj).get("retMsg").toString().isEmpty()?"登录失败":((Map<String,Object>) msg.obj).get("retMsg").toString());
                        SharedPreferencesUtil.setuserName(name);
                        // After a failed login, the user name stays saved but the stored password
                        // is cleared, so the next launch prefills only the name.
                        SharedPreferencesUtil.setuserPassword("");

                    }else if(((Map<String,Object>) msg.obj).get("retCode").equals(1)){
                        Utils.showToast(LoginActivity.this,"登录成功");
                        SharedPreferencesUtil.setuserName(name);
                        SharedPreferencesUtil.setuserPassword(passwd);
                        // The data entry is turned back into a string and parsed again to reach
                        // the session fields. Each key read below must be present, because
                        // toString is called on every value.
                        Map<String, Object> map = JSONUtil.getMap(((Map<String,Object>) msg.obj).get("data").toString());
                        String Token=map.get("token").toString();
                        String memberID=map.get("memberID").toString();
                        String nickName=map.get("nickName").toString();
                        String pictureUrl=map.get("pictureUrl").toString();
                        String  departmentID= map.get("departmentID").toString();
                        String roleIDs=map.get("roleIDs").toString();
                        SharedPreferencesUtil.setToken(Token);
                        SharedPreferencesUtil.setmemberID(memberID);
                        SharedPreferencesUtil.setdocName(nickName);
                        SharedPreferencesUtil.setdocPicture(pictureUrl);
                        SharedPreferencesUtil.setdepartmentID(departmentID);
                        SharedPreferencesUtil.setroleIDs(roleIDs);
                        PublicParams.Token=Token;
                        PublicParams.memberID=memberID;
                        PublicParams.docName=nickName;
                        PublicParams.docPicture=pictureUrl;
                        PublicParams.departmentID=departmentID;
                        PublicParams.roleIDs=roleIDs;
                        // Unlike the auto-login path, no CLEAR_TOP flag is set here.
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    }
                    break;
            }
        }
    };
}
