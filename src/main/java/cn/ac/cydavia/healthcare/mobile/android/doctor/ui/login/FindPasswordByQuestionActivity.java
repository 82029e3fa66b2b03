/*
 * Resets a login password by answering a security question for a login name passed in the
 * launching intent. onCreate fetches the account's questions on a background thread. mhandler
 * stores the parsed entries in list_obj and their texts, in the same order, in list_str. Tapping
 * the question field opens a drop-down of those texts, and choosing one records the matching
 * passwordQuestionIndex. Tapping submit validates the inputs and calls findPasswordByQuestion,
 * whose reply mhandler turns into a toast or, on success, a return to LoginActivity with login
 * state cleared.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.login;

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
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.InputUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.Log;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.SharedPreferencesUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One onClick method below serves both the question field and the submit button, told apart by
 * view id.
 */
public class FindPasswordByQuestionActivity extends Activity implements View.OnClickListener
{

	private EditText edt_find_password_by_question_quesiton;
	private EditText edt_find_password_by_question_answer;
	private EditText edt_password;
	private EditText edt_passwordagain;
	private Button reg;
	private Button get_verification_code;
	/**
	 * Comes from the "loginName" extra; the launching intent must carry extras, since getExtras()
	 * returns null otherwise and onCreate fails.
	 */
	private String loginName;
	/**
	 * Stays null until a question is chosen in the popup, which is what the submit check tests.
	 */
	private String passwordQuestionIndex;
	private String passwordAnswer;
	private String password;
	private String passwordagain; 
	/**
	 * A single instance is reused, but each show call builds a new popup inside it.
	 */
	private CustomListPopupWindow customListPopupWindow = new CustomListPopupWindow();
	/**
	 * Raw question entries from the server; entry i matches list_str entry i and popup row i.
	 */
	protected List<Map<String, Object>> list_obj;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		loginName = this.getIntent().getExtras().getString("loginName");
		CustomTitleBar.initTitle(this, R.layout.find_password_by_question, getString(R.string.reset_login_passwrod),
				"back", "");
		edt_find_password_by_question_quesiton = (EditText) findViewById(R.id.edt_find_password_by_question_quesiton);
		// Made non-focusable so a tap opens the question list instead of the keyboard.
		edt_find_password_by_question_quesiton.setFocusable(false);
		edt_find_password_by_question_quesiton.setOnClickListener(this);
		edt_find_password_by_question_answer = (EditText) findViewById(R.id.edt_find_password_by_question_answer);
		edt_password = (EditText) findViewById(R.id.register_password);
		edt_passwordagain = (EditText) findViewById(R.id.register_password_again);
		reg = (Button) findViewById(R.id.register_reg);
		reg.setOnClickListener(this);
		// Questions are requested once per creation; until the reply arrives list_str is empty, so
		// an early tap shows an empty drop-down.
		getPasswordQuestion();
	}
	
	protected void getPasswordQuestion()
	{
		new Thread(){

			@Override
			public void run()
			{
				Map<String, String> PropertyMap = new HashMap<String, String>();
				// Here resultType is sent as a parameter rather than in the path, and no client
				// credentials are included.
				PropertyMap.put("resultType","json");
				PropertyMap.put("loginName", loginName);
				JSONObject json = HttpHelper.HttpGetConnHelp(FindPasswordByQuestionActivity.this, "/api/common/userSet/getPasswordQuestion?", PropertyMap,
						null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = GetPasswordQuestion;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
			
		}.start();
	}
	
	protected void findPasswordByQuestion()
	{
		new Thread(){

			@Override
			public void run()
			{
				Map<String, String> PropertyMap = new HashMap<String, String>();
				PropertyMap.put("clientID", "YOUR_CLIENT_ID");
				PropertyMap.put("clientSecret", "YOUR_CLIENT_SECRET");
				PropertyMap.put("loginName", loginName);
				// The answer is sent together with the server's index for the chosen question, not
				// the question text.
				PropertyMap.put("passwordQuestionIndex", passwordQuestionIndex);
				PropertyMap.put("passwordAnswer", passwordAnswer);
				PropertyMap.put("userPassword", password);
				PropertyMap.put("passwordType","1");
				JSONObject json = HttpHelper.HttpPostConnHelp(FindPasswordByQuestionActivity.this, "/api/common/userSet/findPasswordByQuestion?resultType=json", PropertyMap,
						null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = FindPasswordByQuestion;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
			
		}.start();
	}

	private final int SendVerifyToEmail = 10000;
	private final int FindPasswordByQuestion = 10005;
	private final int GetPasswordQuestion = 10006;
	/**
	 * Filled only by the GetPasswordQuestion reply; entries are appended and the list is never
	 * cleared.
	 */
	private List<String> list_str = new ArrayList<String>();

	private Handler mhandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case SendVerifyToEmail:
				if (((Map) msg.obj).get("retCode").equals(0))
				{
					Utils.showToast(FindPasswordByQuestionActivity.this, ((Map) msg.obj).get("retMsg").toString());
				}
				else if (((Map) msg.obj).get("retCode").equals(1))
				{
					Utils.showToast(FindPasswordByQuestionActivity.this, "获取成功，请稍后");
					get_verification_code.setEnabled(false);
				}
				break;
			case FindPasswordByQuestion:
				if (((Map) msg.obj).get("retCode").equals(0))
				{
					Utils.showToast(FindPasswordByQuestionActivity.this, ((Map) msg.obj).get("retMsg").toString());
				}
				else if (((Map) msg.obj).get("retCode").equals(1))
				{
					Utils.showToast(FindPasswordByQuestionActivity.this, PublicParams.SetSucceed);
					//清除登陆缓存
					HttpHelper.clearLoggedInfo();
					//缓存账户
					SharedPreferencesUtil.setuserName(loginName);
					//回到登陆界面
					Intent intent = new Intent(FindPasswordByQuestionActivity.this,LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				break;
			case GetPasswordQuestion:
				if (((Map) msg.obj).get("retCode").equals(0))
				{
					Utils.showToast(FindPasswordByQuestionActivity.this, ((Map) msg.obj).get("retMsg").toString());
				}
				else if (((Map) msg.obj).get("retCode").equals(1))
				{
					// data holds the question entries; each is read for passwordQuestion here and
					// for passwordQuestionIndex when a row is picked.
					list_obj = JSONUtil.getList(((Map) msg.obj).get("data").toString());
					Log.i("list_obj",list_obj.toString());
					for(int i =0; i<list_obj.size();i++)
					{
						// Concatenating with "" turns a missing passwordQuestion into the text
						// "null" instead of throwing.
						list_str.add(list_obj.get(i).get("passwordQuestion")+"");
					}
				}
				break;
			}
		}
	};

	/**
	 * Extends PopupWindow but shows a separate popupWindow built anew on every show call.
	 */
	private class CustomListPopupWindow extends PopupWindow
	{

		protected ListView listview;
		protected PopupWindow popupWindow;

		CustomListPopupWindow()
		{

		}

		public void show(final View v, final List<String> list)
		{

			View layout = LayoutInflater.from(FindPasswordByQuestionActivity.this).inflate(R.layout.list_activity, null);
			// Width equals the anchor's, so the list lines up under the question field; passing
			// true makes the popup focusable.
			popupWindow = new PopupWindow(layout, v.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
			popupWindow.setFocusable(true);
			// Setting a background drawable together with outside-touchable lets a tap outside the
			// popup close it.
			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(255, 255, 255, 255)));
			popupWindow.setOutsideTouchable(true);

			listview = (ListView) layout.findViewById(R.id.listView1);
			listview.setAdapter(new ArrayAdapter<String>(FindPasswordByQuestionActivity.this, R.layout.spinner_itme, list));
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					((TextView) v).setText(list.get(position));
					// position indexes list_obj directly, which holds because list_str was built
					// from list_obj in the same order. Example: picking row 2 writes list_str[2]
					// into the field and stores list_obj[2]'s passwordQuestionIndex.
					passwordQuestionIndex = list_obj.get(position).get("passwordQuestionIndex").toString();
					popupWindow.dismiss();
				}
			});
			if (!popupWindow.isShowing())
			{
				popupWindow.showAsDropDown(v);

			}
		}
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.edt_find_password_by_question_quesiton:
			customListPopupWindow.show(v,list_str);
			break;
		case R.id.register_reg:
			passwordAnswer = edt_find_password_by_question_answer.getText().toString();
			password = edt_password.getText().toString();
			passwordagain = edt_passwordagain.getText().toString(); // 获取再次输入密码
			// Checks run in order and stop at the first failure; a null index means no question
			// has been chosen yet.
			if(passwordQuestionIndex ==null)
			{
				Utils.showToast(FindPasswordByQuestionActivity.this, "请选择密保问题");
			}
			else if(passwordAnswer==null||passwordAnswer.isEmpty())
			{
				Utils.showToast(FindPasswordByQuestionActivity.this, "请填写密保答案");
			}
			else if(password.equals("") || passwordAnswer.equals(""))
			{
				Utils.showToast(FindPasswordByQuestionActivity.this, "请输入您的有效信息");
			}
			else if (password.length() < 6)
			{
				Utils.showToast(FindPasswordByQuestionActivity.this, "输入密码长度过短");
			}
			else if (password.length() > 24)
			{
				Utils.showToast(FindPasswordByQuestionActivity.this, "输入密码长度过长");
			}
			else if (!password.equals(passwordagain))
			{
				Utils.showToast(FindPasswordByQuestionActivity.this, "两次所输入的密码不一致");
			}
			else if (!InputUtils.loginPwdMatches(password)) // 判断密码
			{
				Utils.showToast(FindPasswordByQuestionActivity.this, getString(R.string.input_passwrod_hint)
						+ getString(R.string.set_passwrod_hint));
			}
			else
			{
				// Only reached when every check above passes; the result comes back to mhandler as
				// FindPasswordByQuestion.
				findPasswordByQuestion();
			}
			
			break;
		}
		
	}
}
