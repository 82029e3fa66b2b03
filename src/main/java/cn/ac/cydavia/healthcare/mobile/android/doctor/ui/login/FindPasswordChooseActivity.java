/*
 * Lets a user pick how to reset a forgotten login password. onCreate reads a serialized map and
 * the login name from the starting intent's extras. Each reset option (phone, email, security
 * question) is shown as a row plus its matching layout only when that option's flag in the map is
 * the string "1". onClick passes only the login name on to the chosen reset screen; the map itself
 * is not forwarded.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

import java.util.Map;

/**
 * 
 *        找回登录密码选择activity
 * 
 */

public class FindPasswordChooseActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Clickable rows, one per reset method; each is shown or hidden together with the ly_ layout
	 * of the same suffix.
	 */
	private RelativeLayout rl_reset_by_phone;
	private RelativeLayout rl_reset_by_email;
	private RelativeLayout rl_reset_by_question;
	
	private LinearLayout ly_reset_by_phone;
	private LinearLayout ly_reset_by_email;
	private LinearLayout ly_reset_by_question;
	
	
	
	/**
	 * Holds flags under the keys existedPhone, existedEmail and existedQuestion; each value is
	 * turned into a string with toString before it is compared with "1".
	 */
	protected Map<String, Object> map_obj;
	private String existedPhone;
	private String existedEmail;
	private String existedQuestion;
	
	
	private String loginName;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载用户信息
		map_obj = (Map<String, Object>) getIntent().getExtras().getSerializable(
				"map");
		loginName = (String) getIntent().getExtras().getString("loginName");
		if (map_obj.get("existedPhone")!=null) {
			existedPhone = 	map_obj.get("existedPhone").toString();
		}
		if (map_obj.get("existedEmail")!=null) {
			existedEmail = 	map_obj.get("existedEmail").toString();
		}
		if (map_obj.get("existedQuestion")!=null) {
			existedQuestion = map_obj.get("existedQuestion").toString();
		}
		CustomTitleBar.initTitle(FindPasswordChooseActivity.this,
				R.layout.find_passwrod_choose_activity, getString(R.string.choose_reset_passwrod_method), "back",
				"");
		rl_reset_by_phone = (RelativeLayout)findViewById(R.id.rl_reset_by_phone);
		rl_reset_by_email = (RelativeLayout)findViewById(R.id.rl_reset_by_email);
		rl_reset_by_question = (RelativeLayout)findViewById(R.id.rl_reset_by_question);

		
		ly_reset_by_phone = (LinearLayout)findViewById(R.id.ly_reset_by_phone);
		ly_reset_by_email = (LinearLayout)findViewById(R.id.ly_reset_by_email);
		ly_reset_by_question = (LinearLayout)findViewById(R.id.ly_reset_by_question);
		// A missing flag stays null, and any value other than "1", such as "0" or "true", hides
		// the option, so every option is GONE unless it is explicitly enabled.
		if (existedPhone!=null && existedPhone.equals("1")) {
			rl_reset_by_phone.setVisibility(View.VISIBLE);
			ly_reset_by_phone.setVisibility(View.VISIBLE);
		}else {
			rl_reset_by_phone.setVisibility(View.GONE);
			ly_reset_by_phone.setVisibility(View.GONE);
		}
		if (existedEmail!=null && existedEmail.equals("1")) {
			rl_reset_by_email.setVisibility(View.VISIBLE);
			ly_reset_by_email.setVisibility(View.VISIBLE);
		}else {
			rl_reset_by_email.setVisibility(View.GONE);
			ly_reset_by_email.setVisibility(View.GONE);
		}
		if (existedQuestion!=null && existedQuestion.equals("1")) {
			rl_reset_by_question.setVisibility(View.VISIBLE);
			ly_reset_by_question.setVisibility(View.VISIBLE);
		}else {
			rl_reset_by_question.setVisibility(View.GONE);
			ly_reset_by_question.setVisibility(View.GONE);
		}
		// Listeners are attached to all three rows whatever their visibility; a GONE row receives
		// no touches, so only the options that are shown can reach onClick.
		rl_reset_by_phone.setOnClickListener(this);
		rl_reset_by_email.setOnClickListener(this);
		rl_reset_by_question.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// The same one-entry bundle holding loginName goes to whichever reset screen is chosen;
		// with FLAG_ACTIVITY_CLEAR_TOP, if that screen is already in the task, the activities
		// above it are closed rather than another copy being stacked.
		Bundle bundle=new Bundle();
		bundle.putString("loginName", loginName);
		switch (v.getId()) {
		case R.id.rl_reset_by_phone:
			intent = new Intent(FindPasswordChooseActivity.this, FindPasswordByPhoneActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.rl_reset_by_email:
			intent = new Intent(FindPasswordChooseActivity.this, FindPasswordByEmailActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.rl_reset_by_question:
			intent = new Intent(FindPasswordChooseActivity.this, FindPasswordByQuestionActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		// Clicks from any other view id are ignored.
		default:
			break;
		}
	}

	

}
