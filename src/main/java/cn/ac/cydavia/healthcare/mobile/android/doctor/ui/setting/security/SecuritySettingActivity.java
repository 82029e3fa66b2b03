/*
 * Shows the account's security fields (user name, phone, email, site reservation text,
 * security-question status and masked bank card) from the launching intent's extras, and lets each
 * row open an edit dialog. Each dialog checks its input on the UI thread, then starts a worker
 * thread that sends the request through HttpHelper, turns the JSON reply into a map with JSONUtil
 * and posts it to mhandler with a what code. mhandler hides the progress dialog, branches on the
 * reply's retCode and updates the matching TextView, so views are changed on the handler's thread.
 * Verification-code buttons stay disabled until a failed reply or a 30-second timer message
 * enables them again.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.setting.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.InputUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.SharedPreferencesUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.progressdialog.CustomProgress;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用于修改安全设置
 */
public class SecuritySettingActivity extends Activity  implements View.OnClickListener{

	//用户名
	private RelativeLayout userNameLayout;
	private TextView userNameTextView;
	//手机号码
	private RelativeLayout phoneNumberLayout;
	private TextView phoneNumberTextView;
	//邮箱地址
	private RelativeLayout emailAddressLayout;
	private TextView emailAddressTextView;
	//网站预留信息
	private RelativeLayout webReservationLayout;
	private TextView webReservationTextView;
	//密保问题
	private RelativeLayout questionLayout;
	private TextView questionTextView;
	// 银行卡号
	private RelativeLayout bankCardLayout;
	private TextView bankCardTextView;
	/**
	 * Full card number from the extras or from the last successful save; whether it is empty
	 * decides between the update dialog (old and new number) and the first-time save dialog.
	 */
	private String bankCard;
	/**
	 * Message what codes that link each worker thread to its branch in mhandler; they must stay
	 * distinct from one another.
	 */
	private final int CHANGE_USERNAME = 10001;
	private final int CHANGE_PHONENUMBER = 10002;
	private final int CHANGE_PHONENUMBER_GET_VERIFY_CODE = 10003;
	private final int CHANGE_EMAILADDRESS = 10004;
	private final int CHANGE_EMAILADDRESS_GET_VERIFY_CODE = 10005;
	private final int CHANGE_WEBRESERVATION = 10006;
	private final int SET_QUESTIONS = 10007;
	private final int GET_QUESTIONS = 10008;
	private final int CHANGE_BANK_CARD = 10009;
	private final int TIMER_OUT_PHONE = 100010;
	private final int TIMER_OUT_EMAIL = 10011;
	
	/**
	 * These are fields rather than locals because the Save listener reads them; each opening of
	 * the bank-card dialog reassigns them.
	 */
	EditText changeBankCardEditText;
	EditText changeBankCardEditTextOld;
	/**
	 * Hold the verification button of the most recently opened phone or email dialog, so mhandler
	 * can enable it again when a reply or timer message arrives.
	 */
	private View getVerifyCode_Phone;
	private View getVerifyCode_Email;
	/**
	 * Spinners of the security-question dialog; they are assigned when that dialog opens and must
	 * be set before initQuestions fills them.
	 */
	private Spinner question1;
	private Spinner question2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The intent extras carry the current value shown in every row.
		initView(getIntent().getExtras());
		
	}
	
	//初始化控件
	private void initView(Bundle bundle){
		// This call receives the screen's layout id, and no other call in this class sets the
		// content view, so it runs before the findViewById lookups below.
		CustomTitleBar.beforeupdateTitle(this,R.layout.security_setting);
		CustomTitleBar.updateTitle(this,"安全设置","back","");
		//赋值相应的layout和textview
		userNameLayout = (RelativeLayout) findViewById(R.id.security_setting_nickName_layout);
		phoneNumberLayout = (RelativeLayout) findViewById(R.id.security_setting_phoneNumber_layout);
		emailAddressLayout = (RelativeLayout) findViewById(R.id.security_setting_emailAddress_layout);
		webReservationLayout = (RelativeLayout) findViewById(R.id.security_setting_webReservation_layout);
		questionLayout = (RelativeLayout) findViewById(R.id.security_setting_questions_layout);
		bankCardLayout = (RelativeLayout) findViewById(R.id.security_setting_bank_card_layout);
		
		userNameTextView = (TextView) findViewById(R.id.security_setting_nickName);
		phoneNumberTextView = (TextView) findViewById(R.id.security_setting_phoneNumber);
		emailAddressTextView = (TextView) findViewById(R.id.security_setting_emailAddress);
		webReservationTextView = (TextView) findViewById(R.id.security_setting_webReservation);
		questionTextView = (TextView) findViewById(R.id.security_setting_questions);
		bankCardTextView = (TextView) findViewById(R.id.security_setting_back_card);
		
		//从bundle中初始化数据
		userNameTextView.setText(bundle.getString("userName"));
		phoneNumberTextView.setText(bundle.getString("phoneNumber"));
		emailAddressTextView.setText(bundle.getString("emailAddress"));
		webReservationTextView.setText(bundle.getString("webReservation"));
		questionTextView.setText(bundle.getString("question"));
		// The full number is kept for the bank-card dialog choice, and the form produced by
		// InputUtils.maskString with arguments 4 and 16 is what goes on screen.
		bankCard = bundle.getString("bankCard");
		bankCardTextView.setText(InputUtils.maskString(bankCard, 4, 16));
		
		//设置点击监听器
		userNameLayout.setOnClickListener(this);
		phoneNumberLayout.setOnClickListener(this);
		emailAddressLayout.setOnClickListener(this);
		webReservationLayout.setOnClickListener(this);
		questionLayout.setOnClickListener(this);
		bankCardLayout.setOnClickListener(this);
	}
	

	@Override
	public void onClick(View v) {
		// An id not listed below falls through with no action.
		switch (v.getId()){
		case R.id.security_setting_nickName_layout:
			//弹出修改用户名并提交
			changeUserNameDiaglog();
			break;
		case R.id.security_setting_phoneNumber_layout:
			//弹出修改手机号码并提交
			changePhoneNumberDialog();
			break;
		case R.id.security_setting_emailAddress_layout:
			//弹出修改邮箱并提交
			changeEmailAddressDialog();
			break;
		case R.id.security_setting_bank_card_layout:
			changeBankCardDiaglog();
			break;
		case R.id.security_setting_webReservation_layout:
			//弹出修改网站预留信息并提交
			changeWebReservationDiaglog();
			break;
		case R.id.security_setting_questions_layout:
			//设置密保问题
			setQuestionsDiaglog();
			break;
		}
		
	}
	
	/*
	 * 弹出修改用户名的dialog
	 */
	private void changeUserNameDiaglog(){
		// Builds a dialog with one text field; validation and the network call happen in the Save
		// listener, after the button has already closed the dialog.
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.security_setting_change_username_dialog, null);
		final EditText userName = (EditText) layout.findViewById(R.id.security_setting_change_username_dialog_username);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("更改用户名").setView(layout).setPositiveButton("保存", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String userNameString = userName.getText().toString();
				//判断用户名格式是否正确
				if(InputUtils.isLetterOrDigit(userNameString)&&userNameString.length()>=6&&userNameString.length()<=20&&!userNameString.startsWith("yimi")){
					showProgressDialog("正在保存中……");
					//尝试提交用户名修改，并返回成功与否
					final Thread t = new Thread(){
						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							HashMap<String, String> param = new HashMap<String, String>();
							param.put("resultType", "json");
							param.put("token", PublicParams.Token);
							param.put("userName", userNameString);
							JSONObject json = null;
							// The token, resultType and new name go out as request parameters; the
							// JSON reply is flattened to a map whose retCode decides the outcome
							// in mhandler.
							json = HttpHelper.HttpGetConnHelp(SecuritySettingActivity.this,"/api/common/userSet/updateUserName", param,null);
							Map<String, Object> map = JSONUtil.getMap(json.toString());
							// The typed name is added to the reply map because mhandler takes the
							// value to store and display from the map, not from the dialog.
							map.put("userName", userNameString);
							Message msg = mhandler.obtainMessage();
							msg.obj = map;
							msg.what = CHANGE_USERNAME;
							mhandler.sendMessage(msg);
						}
					};
					t.start();
				}
				else{
					// Bad input shows a toast and sends nothing; the dialog is already closed, so
					// the user taps the row again to retry.
					Utils.showToast(SecuritySettingActivity.this, "用户名格式错误，请检查");
				}
			}
		}).setNegativeButton("取消", null);
		
		builder.show();
	}
	
	/*
	 * 弹出修改电话号码的dialog
	 */
	private void changePhoneNumberDialog(){
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.security_setting_change_phonenumber_dialog, null);
		// Stored in a field so mhandler can toggle the button after the reply and after the
		// timeout.
		getVerifyCode_Phone = (Button) layout.findViewById(R.id.security_setting_change_phonenumber_get_verify_code);
		final EditText phoneNumber = (EditText) layout.findViewById(R.id.security_setting_change_phonenumber_phonenumber);
		final EditText verifyCode = (EditText) layout.findViewById(R.id.security_setting_change_phonenumber_verify_code);
		getVerifyCode_Phone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The code request uses the number typed at the moment of the tap; Save reads the
				// field again later, so the submitted number may differ.
				final String telnum = phoneNumber.getText().toString();
				if(InputUtils.isMobileNO(telnum)){
					// Disabling before the thread starts blocks repeated taps while a code request
					// is in flight.
					getVerifyCode_Phone.setEnabled(false);
					showProgressDialog("正在发送中……");
					final Thread t = new Thread(){
						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							HashMap<String, String> param = new HashMap<String, String>();
							param.put("resultType", "json");
							param.put("token",PublicParams.Token);
							param.put("phone", telnum);
							JSONObject json = null;
							json = HttpHelper.HttpGetConnHelp(SecuritySettingActivity.this,"/api/common/userSet/updatePhoneCodeMsg?", param,null);
							Map<String, Object> map = JSONUtil.getMap(json.toString());
							Message msg = mhandler.obtainMessage();
							msg.obj = map;
							msg.what = CHANGE_PHONENUMBER_GET_VERIFY_CODE;
							mhandler.sendMessage(msg);
							//等待30秒子，设置超时
							try{Thread.sleep(30000);}catch(Exception e){e.printStackTrace();};
							Message msg1 = mhandler.obtainMessage();
							msg1.what = TIMER_OUT_PHONE;
							mhandler.sendMessage(msg1);
						}
					};
					t.start();
				}
				else{
					Utils.showToast(SecuritySettingActivity.this, "手机号码格式不正确，请检查");
				}
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请输入新的手机号码").setView(layout).setPositiveButton("保存", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Save checks the number format here; the verification code is passed to the
				// server as typed, with no length check in this flow.
				final String phoneNumberString = phoneNumber.getText().toString();
				//检测手机号码是否正确
				if(InputUtils.isMobileNO(phoneNumberString)){
					//尝试提交手机号码修改
					showProgressDialog("正在保存中……");
					final Thread t = new Thread(){
						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							HashMap<String, String> param = new HashMap<String, String>();
							param.put("resultType", "json");
							param.put("token",PublicParams.Token);
							param.put("verifyCode", verifyCode.getText().toString());
							param.put("phone", phoneNumberString);
							JSONObject json = null;
							json = HttpHelper.HttpGetConnHelp(SecuritySettingActivity.this,"/api/common/userSet/updatePhone?", param,null);
							Map<String, Object> map = JSONUtil.getMap(json.toString());
							// Putting the number into the map lets the success branch show it
							// without reading the dialog.
							map.put("phoneNumber", phoneNumberString);
							
							Message msg = mhandler.obtainMessage();
							msg.obj = map;
							msg.what = CHANGE_PHONENUMBER;
							mhandler.sendMessage(msg);
						}
					};
					t.start();
				}
				else{
					Utils.showToast(SecuritySettingActivity.this, "手机号码格式不正确，请检查");
				}
			}
		}).setNegativeButton("取消", null);
		
		builder.show();
		
	}
	
	/*
	 * 弹出修改邮箱地址的dialog
	 */
	private void changeEmailAddressDialog(){
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.security_setting_change_emailaddress_dialog, null);
		getVerifyCode_Email = (Button) layout.findViewById(R.id.security_setting_change_emailaddress_get_verify_code);
		final EditText emailAddress = (EditText) layout.findViewById(R.id.security_setting_change_emailaddress_emailaddress);
		final EditText verifyCode = (EditText) layout.findViewById(R.id.security_setting_change_emailaddress_verify_code);
		getVerifyCode_Email.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String emailAddressString = emailAddress.getText().toString();
				if(InputUtils.isEmail(emailAddressString)){
					//尝试发送验证码
					getVerifyCode_Email.setEnabled(false);
					final Thread t = new Thread(){
						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							HashMap<String, String> param = new HashMap<String, String>();
							param.put("resultType", "json");
							param.put("token",PublicParams.Token);
							param.put("userEmail", emailAddressString);
							JSONObject json = null;
							json = HttpHelper.HttpGetConnHelp(SecuritySettingActivity.this,"/api/common/userSet/updateEmailCodeMsg?", param,null);
							Map<String, Object> map = JSONUtil.getMap(json.toString());
							
							Message msg = mhandler.obtainMessage();
							msg.obj = map;
							msg.what = CHANGE_EMAILADDRESS_GET_VERIFY_CODE;
							mhandler.sendMessage(msg);
							
							//等待30秒子，设置超时
							try{Thread.sleep(30000);}catch(Exception e){e.printStackTrace();};
							Message msg1 = mhandler.obtainMessage();
							msg1.what = TIMER_OUT_EMAIL;
							mhandler.sendMessage(msg1);
						}
					};
					t.start();
				}
				else{
					Utils.showToast(SecuritySettingActivity.this, "邮箱格式不正确，请检查");
				}
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请输入新的邮箱地址").setView(layout).setPositiveButton("保存", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String emailAddressString = emailAddress.getText().toString();
				if(InputUtils.isEmail(emailAddressString)){
					// The code must be exactly 6 characters: "123456" proceeds, while "12345" or
					// an empty field shows the verification-code toast and sends no request.
					if(verifyCode.getText().toString().length()==6){
						//尝试提交修改，并返回成功与否
						showProgressDialog("正在保存中……");
						final Thread t = new Thread(){
							@SuppressWarnings("unchecked")
							@Override
							public void run() {
								HashMap<String, String> param = new HashMap<String, String>();
								param.put("resultType", "json");
								param.put("token",PublicParams.Token);
								param.put("verifyCode", verifyCode.getText().toString());
								param.put("userEmail", emailAddressString);
								JSONObject json = null;
								json = HttpHelper.HttpGetConnHelp(SecuritySettingActivity.this,"/api/common/userSet/updateEmail?", param,null);
								Map<String, Object> map = JSONUtil.getMap(json.toString());
								// The address is added so the success branch can show it in the
								// email row.
								map.put("emailAddress", emailAddressString);
								
								Message msg = mhandler.obtainMessage();
								msg.obj = map;
								msg.what = CHANGE_EMAILADDRESS;
								mhandler.sendMessage(msg);
							}
						};
						t.start();
					}
					else{
						Utils.showToast(SecuritySettingActivity.this, "验证码错误，请检查");
					}
					
				}
				else{
					Utils.showToast(SecuritySettingActivity.this, "邮箱格式不正确，请检查");
				}
			}
		}).setNegativeButton("取消", null);
		
		builder.show();
		
	}
	
	/*
	 * 弹出修改网站预留信息的dialog
	 */
	private void changeWebReservationDiaglog(){
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.security_setting_change_webreservation_dialog, null);
		final EditText webReservation = (EditText) layout.findViewById(R.id.security_setting_change_webreservation_dialog_webreservation);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("更改网站预留信息").setView(layout).setPositiveButton("保存", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Empty input is sent as well; the server reply alone decides success.
				final String webReservationString = webReservation.getText().toString();
				//尝试提交网站预留信息，并返回成功与否 无法检测格式
				showProgressDialog("正在保存中……");
				final Thread t = new Thread(){
					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						HashMap<String, String> param = new HashMap<String, String>();
						param.put("resultType", "json");
						param.put("token", PublicParams.Token);
						param.put("reservation", webReservationString);
						JSONObject json = null;
						json = HttpHelper.HttpGetConnHelp(SecuritySettingActivity.this,"/api/common/userSet/nickNameUpdate", param,null);
						Map<String, Object> map = JSONUtil.getMap(json.toString());
						// Stored in the map so the success branch can put the sent text on the
						// row.
						map.put("webReservation", webReservationString);
						Message msg = mhandler.obtainMessage();
						msg.obj = map;
						msg.what = CHANGE_WEBRESERVATION;
						mhandler.sendMessage(msg);
					}
				};
				t.start();
			}
		}).setNegativeButton("取消", null);
		
		builder.show();
	}
	
	
	private void changeBankCardDiaglog() {
		LayoutInflater inflater = getLayoutInflater();
		// A non-empty stored card leads to the update dialog, which asks for the old and new
		// numbers and calls updateCreditCard; otherwise the save dialog asks for one number and
		// calls saveCreditCard.
		if (bankCard != null && bankCard.length() > 0) {
			View layout = inflater.inflate(
					R.layout.security_setting_change_bank_card_update_dialog,
					null);
			changeBankCardEditText = (EditText) layout
					.findViewById(R.id.security_setting_change_bank_card_edit);
			changeBankCardEditTextOld = (EditText) layout
					.findViewById(R.id.security_setting_change_bank_card_edit_old);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("设置银行卡号")
					.setView(layout)
					.setPositiveButton("保存",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									final String bankCardString = changeBankCardEditText
											.getText().toString();

									final String bankCardStringOld = changeBankCardEditTextOld
											.getText().toString();
									// The old number is checked first, so when both fields are
									// wrong the user sees the old-number toast; return leaves the
									// dialog closed with nothing sent.
									if (!InputUtils.isLenNumeric(
											bankCardStringOld, 19)) {
										Utils.showToast(SecuritySettingActivity.this,
												"请输入19位原银行卡号");
										return;
									}

									if (!InputUtils.isLenNumeric(bankCardString,
											19)) {
										Utils.showToast(SecuritySettingActivity.this,
												"请输入19位银行卡号");
										return;
									}
									showProgressDialog("正在保存中……");
									final Thread t = new Thread() {
										@SuppressWarnings("unchecked")
										@Override
										public void run() {
											HashMap<String, String> param = new HashMap<String, String>();
											param.put("resultType", "json");
											param.put("token",
													PublicParams.Token);
											param.put("bankCard", bankCardString);
											// The old number is sent as typed; it is not compared
											// with the bankCard field held here.
											param.put("oldBankCard",
													bankCardStringOld);
											JSONObject json = null;
											json = HttpHelper
													.HttpGetConnHelp(
															SecuritySettingActivity.this,
															"/api/common/userSet/updateCreditCard",
															param, null);
											Map<String, Object> map = JSONUtil
													.getMap(json.toString());
											// Both branches post CHANGE_BANK_CARD with the new
											// number in the map, so one handler branch updates
											// bankCard and the masked view for either endpoint.
											map.put("bankCard", bankCardString);
											Message msg = mhandler
													.obtainMessage();
											msg.obj = map;
											msg.what = CHANGE_BANK_CARD;
											mhandler.sendMessage(msg);
										}
									};
									t.start();
								}
							}).setNegativeButton("取消", null);

			builder.show();
		} else {
			View layout = inflater.inflate(
					R.layout.security_setting_change_bank_card_dialog, null);
			changeBankCardEditText = (EditText) layout
					.findViewById(R.id.security_setting_change_bank_card_edit);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("设置银行卡号")
					.setView(layout)
					.setPositiveButton("保存",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									final String bankCardString = changeBankCardEditText
											.getText().toString();
									// The same 19-digit check as the update branch, applied to the
									// single field.
									if (!InputUtils.isLenNumeric(bankCardString,
											19)) {
										Utils.showToast(SecuritySettingActivity.this,
												"请输入19位银行卡号");
										return;
									}
									showProgressDialog("正在保存中……");
									final Thread t = new Thread() {
										@SuppressWarnings("unchecked")
										@Override
										public void run() {
											HashMap<String, String> param = new HashMap<String, String>();
											param.put("resultType", "json");
											param.put("token",
													PublicParams.Token);
											param.put("bankCard", bankCardString);
											JSONObject json = null;
											json = HttpHelper
													.HttpGetConnHelp(
															SecuritySettingActivity.this,
															"/api/common/userSet/saveCreditCard",
															param, null);
											Map<String, Object> map = JSONUtil
													.getMap(json.toString());
											map.put("bankCard", bankCardString);
											Message msg = mhandler
													.obtainMessage();
											msg.obj = map;
											msg.what = CHANGE_BANK_CARD;
											mhandler.sendMessage(msg);
										}
									};
									t.start();
								}
							}).setNegativeButton("取消", null);

			builder.show();
		}
	}
	
	
	/**
	 * Cache of question texts filled by the GET_QUESTIONS branch; once it is set, later dialogs
	 * reuse it without another request.
	 */
	private List<String> questionList = null;
	private void getQuestionList(){
		// With a cached list the spinners are filled at once; otherwise the fetch thread's reply
		// reaches mhandler, which builds the list and then calls initQuestions.
		if(questionList!=null){
			initQuestions();
		}
		else{
			final Thread t = new Thread(){
				@SuppressWarnings("unchecked")
				@Override
				public void run() {
					HashMap<String, String> param = new HashMap<String, String>();
					param.put("resultType", "json");
					param.put("token", PublicParams.Token);
					JSONObject json = HttpHelper.HttpGetConnHelp(SecuritySettingActivity.this,"/api/member/info/questionList?",param,null);
					Map<String, Object> map = JSONUtil.getMap(json.toString());
					Message msg = mhandler.obtainMessage();
					msg.obj = map;
					msg.what = GET_QUESTIONS;
					mhandler.sendMessage(msg);
				}
			};
			t.start();
		}
	}
	private void initQuestions(){
		// A null list, before the first successful fetch, leaves the spinners empty, and the Save
		// listener detects this through a null selection.
		if(questionList!=null){
			// One adapter backs both spinners, so both offer the same questions and nothing here
			// stops the same question from being picked twice.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_spinner,questionList);
			adapter.setDropDownViewResource(R.layout.simple_spinner);
			question1.setAdapter(adapter);
			question1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The listener restyles the selected item's view; the cast requires that
					// simple_spinner's root be a TextView.
					TextView tv = (TextView) view;
					tv.setTextColor(getResources().getColor(R.color.black));   // 设置颜色
		            tv.setTextSize(12.0f);    // 设置大小
		            tv.setGravity(Gravity.CENTER_HORIZONTAL);   // 设置居中
				}
				public void onNothingSelected(AdapterView<?> parent) {
				}		
			});
			question2.setAdapter(adapter);
			question2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					TextView tv = (TextView) view;
					tv.setTextColor(getResources().getColor(R.color.black));   // 设置颜色
		            tv.setTextSize(12.0f);    // 设置大小
		            tv.setGravity(Gravity.CENTER_HORIZONTAL);   // 设置居中
				}
				public void onNothingSelected(AdapterView<?> parent) {
				}		
			});
		}
	}
	//设置密保问题
	private void setQuestionsDiaglog(){
		// Answers are locals captured by the Save listener; the spinners are fields because
		// initQuestions, possibly called later from mhandler, fills them.
		final EditText answer1;
		final EditText answer2;
		// The row's text decides the branch: "未设置" opens the setup dialog, "已设置" shows a notice,
		// and any other text does nothing.
		if(questionTextView.getText().toString().equals("未设置")){
			final LayoutInflater inflater = getLayoutInflater();
			final View layout = inflater.inflate(R.layout.security_setting_set_questions_dialog, null);
			question1 = (Spinner) layout.findViewById(R.id.security_setting_set_questions_question1);
			question2 = (Spinner) layout.findViewById(R.id.security_setting_set_questions_question2);
			answer1 = (EditText) layout.findViewById(R.id.security_setting_set_questions_answer1);
			answer2 = (EditText) layout.findViewById(R.id.security_setting_set_questions_answer2);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请设置密保问题").setView(layout).setPositiveButton("保存", new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final Object selected1 = question1.getSelectedItem();
						final Object selected2 = question2.getSelectedItem();
						// A null selection means the questions have not reached the spinners yet,
						// for example when Save is tapped before the GET_QUESTIONS reply arrives.
						if(selected1==null||selected2==null){
							Utils.showToast(SecuritySettingActivity.this, "密保问题尚未加载，请稍后重试");
							return;
						}
						
						//尝试提交密保问题
						showProgressDialog("正在保存中……");
						final Thread t = new Thread(){
							@SuppressWarnings("unchecked")
							@Override
							public void run() {
								HashMap<String, String> param = new HashMap<String, String>();
								param.put("resultType", "json");
								param.put("token", PublicParams.Token);
								// Question texts, not positions, are sent, taken from the items
								// selected at the moment Save is tapped.
								param.put("question1",selected1.toString());
								param.put("answer1",answer1.getText().toString());
								param.put("question2",selected2.toString());
								param.put("answer2",answer2.getText().toString());
								// The one request in this class sent with HttpPostConnHelp; every
								// other request uses HttpGetConnHelp.
								JSONObject json = HttpHelper.HttpPostConnHelp(SecuritySettingActivity.this,"/api/member/info/questionAnswerSet",param,null);
								Map<String, Object> map = JSONUtil.getMap(json.toString());
								Message msg = mhandler.obtainMessage();
								msg.obj = map;
								msg.what = SET_QUESTIONS;
								mhandler.sendMessage(msg);
							}
						};
						t.start();
					}
				}).setNegativeButton("取消", null);
			builder.show();
			// The list is requested after the spinners are assigned above, because initQuestions
			// dereferences question1 and question2.
			getQuestionList();//设置下拉框选项的动作
		}
		else if(questionTextView.getText().toString().equals("已设置")){
			//提示已经设置了密保
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示").setMessage("您已经设置了密保问题").setPositiveButton("确定", null);
			builder.show();
		}
		
	}

	/**
	 * As a field initializer, this Handler binds to the looper of the thread that constructs the
	 * activity, so handleMessage runs there and can touch views.
	 */
	private Handler mhandler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Every message, the timer ones included, first stops the progress dialog created
			// last.
			hideProgressDialog();
			switch (msg.what) {
			
				case CHANGE_USERNAME://修改用户名
					// retCode is compared with the boxed values 0 and 1; a reply with any other
					// code matches neither branch and shows nothing beyond hiding the progress
					// dialog.
					if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
						// On failure the server's retMsg is shown as it is, and the row keeps its
						// old name.
						Utils.showToast(SecuritySettingActivity.this, ((Map<String, Object>) msg.obj).get("retMsg").toString());
					} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
						String userName = ((Map<String, Object>) msg.obj).get("userName").toString();
						// Besides updating the row, the new name is written through
						// SharedPreferencesUtil.
						SharedPreferencesUtil.setuserName(userName);
						userNameTextView.setText(userName);
						Utils.showToast(SecuritySettingActivity.this, "修改用户名成功");
					} 
					break;
	
				case CHANGE_PHONENUMBER:
					if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
						Utils.showToast(SecuritySettingActivity.this, "修改手机号码失败");
					} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
						phoneNumberTextView.setText(((Map<String, Object>) msg.obj).get("phoneNumber").toString());
						Utils.showToast(SecuritySettingActivity.this, "保存成功");
					}
					break;
	
				case CHANGE_EMAILADDRESS:
					if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
						Utils.showToast(SecuritySettingActivity.this, "修改邮箱地址失败");
					} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
						emailAddressTextView.setText(((Map<String, Object>) msg.obj).get("emailAddress").toString());
						Utils.showToast(SecuritySettingActivity.this, "保存成功");
					}
					break;
	
				case CHANGE_WEBRESERVATION:
					if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
						Utils.showToast(SecuritySettingActivity.this, "修改网站预留信息失败");
					} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
						webReservationTextView.setText(((Map<String, Object>) msg.obj).get("webReservation").toString());
						Utils.showToast(SecuritySettingActivity.this, "保存成功");
					}
					break;
	
				case CHANGE_PHONENUMBER_GET_VERIFY_CODE:
					if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
						Utils.showToast(SecuritySettingActivity.this, "获取验证码失败");
						// A failed code request enables the button again at once; on success it
						// stays disabled until TIMER_OUT_PHONE arrives, about 30 s after the
						// reply.
						getVerifyCode_Phone.setEnabled(true);
					} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
						Utils.showToast(SecuritySettingActivity.this, "发送验证码成功，请注意查收");
						getVerifyCode_Phone.setEnabled(false);
					}
					break;
	
				case CHANGE_EMAILADDRESS_GET_VERIFY_CODE:
					if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
						Utils.showToast(SecuritySettingActivity.this, "获取验证码失败");
						// Mirrors the phone branch for the email button and TIMER_OUT_EMAIL.
						getVerifyCode_Email.setEnabled(true);
					} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
						Utils.showToast(SecuritySettingActivity.this, "发送验证码成功，请注意查收");
						getVerifyCode_Email.setEnabled(false);
					}
					break;
				case SET_QUESTIONS:
					if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
						Utils.showToast(SecuritySettingActivity.this, "设置密保问题失败");
					} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
						// After a successful save the row shows "已设置", which makes later taps open
						// the notice instead of the setup dialog.
						questionTextView.setText("已设置");
						Utils.showToast(SecuritySettingActivity.this, "保存成功");
					}
					break;
				case GET_QUESTIONS:
					if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
						Utils.showToast(SecuritySettingActivity.this, ((Map<String, Object>) msg.obj).get("retMsg").toString());
					} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
						// data is read as a list of objects, each giving its question field; the
						// texts fill questionList in the list's order.
						List<Map<String, Object>> data = JSONUtil.getList(((Map<String, Object>) msg.obj).get("data").toString());
						questionList = new ArrayList<String>();
						for(Map<String, Object> map : data){
							questionList.add(map.get("question").toString());
						}
						initQuestions();
					}
					break;
				case CHANGE_BANK_CARD:
					if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
						Utils.showToast(SecuritySettingActivity.this, ((Map<String, Object>) msg.obj).get("retMsg").toString());
					} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
						// Both the stored number and the masked view are updated, so the next tap
						// on the row takes the update branch of changeBankCardDiaglog.
						bankCardTextView.setText(InputUtils.maskString(((Map<String, Object>) msg.obj).get("bankCard").toString(), 4, 16));
						bankCard = ((Map<String, Object>) msg.obj).get("bankCard").toString();
						Utils.showToast(SecuritySettingActivity.this, "保存成功");
					}
					break;
			
				// Timer messages carry no map and skip the retCode checks; they enable the button
				// of the most recently opened dialog of that kind.
				case TIMER_OUT_PHONE:
					getVerifyCode_Phone.setEnabled(true);
					break;
				case TIMER_OUT_EMAIL:
					getVerifyCode_Email.setEnabled(true);
					break;
				} 
			}
	};
	
     /**
      * Holds the progress dialog created by the latest showProgressDialog call; hideProgressDialog
      * acts on that one.
      */
     CustomProgress progressDialog = null;

	private void showProgressDialog(String text) {
		// Each call builds a new CustomProgress with the given message and replaces the reference.
		progressDialog = new CustomProgress(this, text, true);
		progressDialog.startProgressDialog();
	}

	private void hideProgressDialog() {
		// The null check covers replies that arrive before any progress dialog has been shown,
		// such as the email code reply.
		if (progressDialog != null) {
			progressDialog.stopProgressDialog();
		}
	}
}
