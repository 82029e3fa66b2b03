/*
 * Lets a user whose login name arrives in the launching Intent reset the payment password by
 * answering a security question. onCreate starts a background fetch of that user's questions, and
 * the handler, on the main thread, stores the reply as list_obj plus the display strings in
 * list_str. Tapping the question field opens a dropdown over list_str, and choosing an entry
 * records the passwordQuestionIndex from list_obj at the same position. The submit button checks
 * the inputs and then posts the index, answer and new password from another thread. On success it
 * shows a toast and returns to AccountPasswordActivity.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.forgetpaypwd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.AccountPasswordActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.InputUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.Log;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 通过密保问题找回支付密码
 */
public class FindPayPasswordByQuestionActivity extends Activity implements View.OnClickListener {

	/**
	 * The question field is made non-focusable in onCreate, so a tap opens the popup list instead
	 * of the keyboard.
	 */
	private EditText edt_find_password_by_question_quesiton, edt_find_password_by_question_answer;
	private EditText edt_password;
	private EditText edt_passwordagain;
	private Button reg;
	private Button get_verification_code;
	
	private String loginName ;  	//登陆账号
	private String password ; 		//新密码
	private String passwordagain ;	//确认密码
	private String passwordAnswer ; //密保答案
	
	/**
	 * Stays null until a question is picked in the popup, and onClick refuses to submit while it
	 * is null.
	 */
	private String passwordQuestionIndex;
	
	private CustomListPopupWindow customListPopupWindow = new CustomListPopupWindow();
	/**
	 * These codes tag the messages sent to mhandler, which switches on them, so each must be
	 * distinct.
	 */
	private final int SendVerifyToEmail = 10000;
	private final int FindPasswordByQuestion = 10005;
	private final int GetPasswordQuestion = 10006;
	/**
	 * Parsed question records in the same order as list_str, so one popup position indexes both
	 * lists.
	 */
	protected List<Map<String, Object>> list_obj;

	/**
	 * Starts empty and is filled by the handler once the question reply arrives, so a popup opened
	 * before then lists nothing.
	 */
	private List<String> list_str = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The launching Intent must carry extras with loginName, because every request on this
		// screen sends it.
		loginName = getIntent().getExtras().getString("loginName");
		
		CustomTitleBar.initTitle(this, R.layout.find_pay_password_by_question, getString(R.string.reset_login_passwrod),
				"back","");

		edt_find_password_by_question_quesiton = (EditText) findViewById(R.id.edt_find_password_by_question_quesiton);

		edt_find_password_by_question_quesiton.setFocusable(false);
		edt_find_password_by_question_quesiton.setOnClickListener(this);
		edt_find_password_by_question_answer = (EditText) findViewById(R.id.edt_find_password_by_question_answer);
		

		edt_password = (EditText) findViewById(R.id.register_password);
		edt_passwordagain = (EditText) findViewById(R.id.register_password_again);


		reg = (Button) findViewById(R.id.register_reg);
		reg.setOnClickListener(this);
		
		// Must run after the views are bound, since the reply is handled on the main thread and
		// fills the list used by the question field.
		getPasswordQuestion();
	}

	@SuppressLint("HandlerLeak")
	private Handler mhandler = new Handler() {

		// Runs on the main thread because the handler is created while the activity is built. For
		// every code, retCode 0 means the server refused and its retMsg is shown, and 1 means
		// success. Any other value is ignored without feedback.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GetPasswordQuestion:
				if (((Map<?, ?>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(FindPayPasswordByQuestionActivity.this, ((Map<?, ?>) msg.obj).get("retMsg").toString());
				} else if (((Map<?, ?>) msg.obj).get("retCode").equals(1)) {

					// The data value is parsed as a JSON list of maps. The "" + concatenation
					// turns a missing passwordQuestion into the text "null" rather than throwing.
					list_obj = JSONUtil.getList(((Map<?, ?>) msg.obj).get("data").toString());
					Log.i("list_obj", list_obj.toString());
					for(int i = 0;i < list_obj.size();i++){
						list_str.add(""+list_obj.get(i).get("passwordQuestion"));
					}

				}

				break;

			case FindPasswordByQuestion:
				if (((Map<?, ?>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(FindPayPasswordByQuestionActivity.this, ((Map<?, ?>) msg.obj).get("retMsg").toString());
				} else if (((Map<?, ?>) msg.obj).get("retCode").equals(1)) {

					Utils.showToast(FindPayPasswordByQuestionActivity.this, PublicParams.SetSucceed);
					// With FLAG_ACTIVITY_CLEAR_TOP, if AccountPasswordActivity is already in the
					// back stack, the activities above it, this one included, are closed.
					FindPayPasswordByQuestionActivity.this.startActivity(new Intent(FindPayPasswordByQuestionActivity.this,AccountPasswordActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}

				break;

			case SendVerifyToEmail:
				if (((Map<?, ?>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(FindPayPasswordByQuestionActivity.this, ((Map<?, ?>) msg.obj).get("retMsg").toString());
				} else if (((Map<?, ?>) msg.obj).get("retCode").equals(1)) {
					Utils.showToast(FindPayPasswordByQuestionActivity.this, "获取成功，请稍后");
					get_verification_code.setEnabled(false);

				}

				break;

			default:
				break;
			}

		}

	};

	/**
	 * 获取密保问题
	 */
	protected void getPasswordQuestion() {

		new Thread() {
			@Override
			public void run() {
				
				HashMap<String, String> PropertyMap = new HashMap<String, String>();
				PropertyMap.put("resultType", "json");
				PropertyMap.put("loginName", loginName);
				
				// Network I/O runs on this worker thread, and the result reaches the UI only
				// through the message to mhandler.
				JSONObject json = HttpHelper.HttpGetConnHelp(FindPayPasswordByQuestionActivity.this, "/api/common/userSet/getPasswordQuestion?",PropertyMap, null);
				// 返回JSON格式字符串
				Map<String, Object> map = JSONUtil.getMap(json.toString());

				Message msg = mhandler.obtainMessage();
				msg.what = GetPasswordQuestion;
				msg.obj = map;
				mhandler.sendMessage(msg);

			}
		}.start();
	}

    /**
     * 通过密保问题找回支付密码
     */
    protected void findPasswordByQuestion() {

        new Thread() {
            @Override
            public void run() {

                HashMap<String, String> PropertyMap = new HashMap<String, String>();
                PropertyMap.put("resultType", "json");
                // The fixed client fields and passwordType are sent together with the user's
                // chosen index, answer and new password.
                PropertyMap.put("clientID", "8");
                PropertyMap.put("clientSecret", "YOUR_CLIENT_SECRET");
                PropertyMap.put("loginName", loginName);
                PropertyMap.put("passwordQuestionIndex", passwordQuestionIndex);
                PropertyMap.put("passwordAnswer", passwordAnswer);
                PropertyMap.put("userPassword", password);
                PropertyMap.put("passwordType", "2");

                JSONObject json = HttpHelper.HttpPostConnHelp(FindPayPasswordByQuestionActivity.this,
                        "/api/common/userSet/findPasswordByQuestion?", PropertyMap,
                        null);

                Map<String, Object> map = JSONUtil.getMap(json.toString());

                Message msg = mhandler.obtainMessage();
                msg.what = FindPasswordByQuestion;
                msg.obj = map;
                mhandler.sendMessage(msg);

            }
        }.start();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edt_find_password_by_question_quesiton:
			customListPopupWindow.show(v,list_str);
			break;

		case R.id.register_reg:
			
			// The checks run in this order: a question is chosen, the answer is non-empty, the two
			// entries match, and both pass isLenNumeric with 6. For example, "123456" against
			// "123465" stops at the mismatch toast and sends nothing.
			passwordAnswer = edt_find_password_by_question_answer.getText().toString();
			password = edt_password.getText().toString();
			passwordagain = edt_passwordagain.getText().toString();

			if (passwordQuestionIndex == null) {
				Utils.showToast(this, "请选择密保问题");
				return;
			}
			// getText().toString() returns a string, so in practice only the empty check matters
			// here.
			if(passwordAnswer == null ||"".equals(passwordAnswer)){
				Utils.showToast(this, "请填写密保答案");
				return;
			}
			if (!password.equals(passwordagain)) {
				Utils.showToast(this, "两次所输入的密码不一致");
				return;
			}
			if(InputUtils.isLenNumeric(password,6)&&InputUtils.isLenNumeric(passwordagain,6)){
				findPasswordByQuestion();
			}else{
				Utils.showToast(this, getString(R.string.notice_pay_pwd));
			}
			
			
			break;
		}

	}
	
	
	/**
     * 
     * 自定义的list类型的PopupWindow
     * 
     */
    private class CustomListPopupWindow extends PopupWindow {
    	protected PopupWindow popupWindow;
        protected ListView listview;

		/**
		 * Each call builds a new window as wide as the anchor field. It is focusable and touchable
		 * outside, and the background drawable lets a touch outside dismiss it.
		 */
		public void show(final View v,List<String> list) {
    		
			LayoutInflater inflater = LayoutInflater.from(FindPayPasswordByQuestionActivity.this);
			View layout = inflater.inflate(R.layout.list_activity, null);
			popupWindow = new PopupWindow(layout,v.getWidth() , ViewGroup.LayoutParams.WRAP_CONTENT, true);
			popupWindow.setFocusable(true);
			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(255,
					255, 255, 255)));
			popupWindow.setOutsideTouchable(true);

			listview = (ListView) layout.findViewById(R.id.listView1);

			// The adapter wraps the list passed in, so items that arrive after the popup opens are
			// not shown until it is reopened.
			listview.setAdapter(new ArrayAdapter<String>(FindPayPasswordByQuestionActivity.this,
					R.layout.spinner_itme, list));

			listview.setOnItemClickListener(new  AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							((TextView) v).setText(list.get(position));
							// The clicked position is used to index list_obj, which relies on
							// list_str being filled in the same order by the handler loop.
							passwordQuestionIndex = list_obj.get(position).get("passwordQuestionIndex").toString();
							
							popupWindow.dismiss();

						}
					});
			// 显示
			if (!popupWindow.isShowing()) {
				popupWindow.showAsDropDown(v);
			}

		}
    }
}
