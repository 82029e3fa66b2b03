/*
 * Shows the pay-password recovery methods the account has set up and opens the chosen one. The
 * starting intent supplies a "map" of flags and a "loginName". The phone, email and question rows
 * are each shown only when their flag reads "1", and hidden otherwise. Tapping a visible row
 * starts the matching activity and passes only loginName on to it.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.forgetpaypwd;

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
 * 选择找回密码方式
 */
public class FindPayPasswordChooseActivity extends Activity implements View.OnClickListener{
	
	//手机号找回支付密码 RelativeLayout
	private RelativeLayout rl_reset_by_phone;
	//邮箱找回支付密码 RelativeLayout
	private RelativeLayout rl_reset_by_email;
	//密保问题找回支付密码 RelativeLayout
	private RelativeLayout rl_reset_by_question;
	//手机号找回支付密码 LinearLayout
	private LinearLayout ly_reset_by_phone;
	//邮箱找回支付密码  LinearLayout 
	private LinearLayout ly_reset_by_email;
	//密保找回支付密码   LinearLayout 
	private LinearLayout ly_reset_by_question;
	
	//登录帐号
	private String loginName;
	//手机是否设置标识
	private String existedPhone;
	//邮箱标识
	private String existedEmail; 
	//密保问题
	private String existedQuestion;
	
	/**
	 * Holds the existedPhone, existedEmail and existedQuestion flags; the intent must carry it as
	 * a Serializable Map under "map", or the cast and lookups fail.
	 */
	protected Map<String, Object> map_obj;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is an unchecked cast; the keys are read below as plain Objects and turned into
		// text.
		map_obj = (Map<String, Object>) getIntent().getExtras().getSerializable("map");
		loginName = getIntent().getExtras().getString("loginName");
		
		// A missing key leaves the flag null, which hides that option below; toString lets an
		// Integer 1 and a String "1" both count as set.
		if(map_obj.get("existedPhone")!=null){
			existedPhone = map_obj.get("existedPhone").toString();
		}
		if(map_obj.get("existedEmail")!=null){
			existedEmail = map_obj.get("existedEmail").toString();
		}
		if(map_obj.get("existedQuestion")!=null){
			existedQuestion = map_obj.get("existedQuestion").toString();
		}
		
		CustomTitleBar.initTitle(this, R.layout.find_passwrod_choose_activity, getString(R.string.choose_reset_passwrod_method), "back", "");
		rl_reset_by_phone = (RelativeLayout)findViewById(R.id.rl_reset_by_phone);
		rl_reset_by_email = (RelativeLayout)findViewById(R.id.rl_reset_by_email);
		rl_reset_by_question = (RelativeLayout)findViewById(R.id.rl_reset_by_question);
		ly_reset_by_phone = (LinearLayout)findViewById(R.id.ly_reset_by_phone);
		ly_reset_by_email = (LinearLayout)findViewById(R.id.ly_reset_by_email);
		ly_reset_by_question = (LinearLayout)findViewById(R.id.ly_reset_by_question);
		
		//如果value为1显示 否则不显示
		if(existedPhone!=null && existedPhone.equals("1")){
			rl_reset_by_phone.setVisibility(View.VISIBLE);
			ly_reset_by_phone.setVisibility(View.VISIBLE);
		}else{
			rl_reset_by_phone.setVisibility(View.GONE);
			ly_reset_by_phone.setVisibility(View.GONE);
		}
		if(existedEmail !=null && existedEmail.equals("1")){
			rl_reset_by_email.setVisibility(View.VISIBLE);
			ly_reset_by_email.setVisibility(View.VISIBLE);
		}else{
			rl_reset_by_email.setVisibility(View.GONE);
			ly_reset_by_email.setVisibility(View.GONE);
		}
		if(existedQuestion !=null && existedQuestion.equals("1")){
			rl_reset_by_question.setVisibility(View.VISIBLE);
			ly_reset_by_question.setVisibility(View.VISIBLE);
		}else{
			rl_reset_by_question.setVisibility(View.GONE);
			ly_reset_by_question.setVisibility(View.GONE);
		}
		
		// Listeners are attached even to rows set to GONE, which take no taps, so only the visible
		// methods can be opened.
		rl_reset_by_phone.setOnClickListener(this);
		rl_reset_by_email.setOnClickListener(this);
		rl_reset_by_question.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// One Bundle, carrying only loginName, serves all three branches; each target activity
		// reads that extra in onCreate.
		Bundle bundle = new Bundle();
		bundle.putString("loginName", loginName);
		switch (v.getId()) {
		case R.id.rl_reset_by_phone:
			Intent find_password_by_phone_intent = new Intent(this,FindPayPasswordByPhoneActivity.class);
			//关闭栈中目标 activity 之上的所有 activity
			find_password_by_phone_intent.setFlags( Intent. FLAG_ACTIVITY_CLEAR_TOP ); 
			find_password_by_phone_intent.putExtras(bundle);
			startActivity(find_password_by_phone_intent);
			break;
		case R.id.rl_reset_by_email:
			Intent find_password_by_email_intent = new Intent(this,FindPayPasswordByEmailActivity.class);
			//关闭栈中目标 activity 之上的所有 activity
			find_password_by_email_intent.setFlags( Intent. FLAG_ACTIVITY_CLEAR_TOP );
			find_password_by_email_intent.putExtras(bundle);
			startActivity(find_password_by_email_intent);
			break;
		case R.id.rl_reset_by_question:
			Intent find_password_by_question_intent = new Intent(this,FindPayPasswordByQuestionActivity.class);
			//关闭栈中目标 activity 之上的所有 activity
			find_password_by_question_intent.setFlags( Intent. FLAG_ACTIVITY_CLEAR_TOP );
			find_password_by_question_intent.putExtras(bundle);
			startActivity(find_password_by_question_intent);
			break;

		default:
			break;
		}
		
	}
}
