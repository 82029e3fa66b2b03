/*
 * Shows the doctor's consultation phone and two alternate phones, fetched from the server when the
 * view is created, and lets the user change them through dialogs. Every network call runs on a new
 * background thread, turns the JSON reply into a map and posts it to mhandler with a `what` code.
 * handleMessage then updates the Phone fields and the TextViews on the handler's thread. Changing
 * the main phone needs a verification code requested from a separate endpoint first. An alternate
 * phone is changed with one request after a local format check. The `item` argument decides
 * whether the help-detail row is shown.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.serversetting;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.helpcenter.HelpCenterDetailActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.InputUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SetTelFragment extends Fragment{

	EditText editphone;
	RelativeLayout phone,phone1,phone2;
	TextView telphone,telphone1,telphone2;
	String Phone = "";
	String Phone1 = "";
	String Phone2 = "";
	private Bundle bundle;
	private RelativeLayout ry_service_detail;
	/**
	 * Message codes for mhandler; alternate-phone replies are posted as CHANGE_AFTER_TEL plus the
	 * phone index 1 or 2, which is why the handler switches on those sums.
	 */
	private final int GET_TEL_INFO = 10000;
	private final int GET_VERIFY_CODE = 10001;
	private final int CHANGE_TEL_NUM = 10002;
	private final int CHANGE_AFTER_TEL = 10003;

								
	/**
	 * Created in a field initializer, so it binds to the looper of the thread that constructs the
	 * fragment. Each case reads retCode from the posted map: 0 shows a failure toast, 1 applies
	 * the result, and any other value is ignored. Because equals(0) compares against an Integer, a
	 * retCode stored as another numeric type or as a string matches neither branch.
	 */
	private Handler mhandler=new Handler(){

				//消息处理
				public void handleMessage(android.os.Message msg) {
					switch (msg.what) {
					case GET_TEL_INFO:
						if(((Map<String, Object>)msg.obj).get("retCode").equals(0))
						{
							Utils.showToast(getActivity(), "获取电话信息失败");
						}
						else if(((Map<String, Object>)msg.obj).get("retCode").equals(1))
						{
							// The "data" entry is itself parsed again as a JSON map; phone, phone1
							// and phone2 must all be present, since toString is called on each
							// lookup.
							Map<String,Object> map = JSONUtil.getMap(((Map<String, Object>)msg.obj).get("data").toString());
							Phone =  map.get("phone").toString(); 
							Phone1 =  map.get("phone1").toString();
							Phone2 =  map.get("phone2").toString();
							telphone.setText("接受咨询的电话："+Phone);
							telphone1.setText("备选电话1："+Phone1);
							telphone2.setText("备选电话："+Phone2);
							telphone1.setText("接受咨询的电话："+Phone1);
						}
						break;
					case GET_VERIFY_CODE:
						if(((Map<String, Object>)msg.obj).get("retCode").equals(0))
							Utils.showToast(getActivity(), "获取验证码失败");
						else if(((Map<String, Object>)msg.obj).get("retCode").equals(1))
							Utils.showToast(getActivity(), "请稍后");
						break;
					case CHANGE_TEL_NUM:
						if(((Map<String, Object>)msg.obj).get("retCode").equals(0))
						{
							Utils.showToast(getActivity(), "修改电话信息失败");
						}
						else if(((Map<String, Object>)msg.obj).get("retCode").equals(1))
						{
							// "phone" here is not from the server: the sending thread put the
							// number the user typed into the reply map, so the label shows that
							// number once the server reports success.
							Phone =  (((Map<String, Object>)msg.obj).get("phone").toString());
							telphone.setText("接受咨询的电话："+Phone);
						}
						break;
					case CHANGE_AFTER_TEL + 1:
						if(((Map<String, Object>)msg.obj).get("retCode").equals(0))
						{
							Utils.showToast(getActivity(), "修改电话信息失败");
						}
						else if(((Map<String, Object>)msg.obj).get("retCode").equals(1))
						{
							// Same pattern as the main phone: the number typed into the dialog is
							// read back from the map the sending thread filled in.
							Phone1 =  (((Map<String, Object>)msg.obj).get("phone").toString());
							telphone1.setText("接受咨询的电话："+Phone1);
						}
						break;
					case CHANGE_AFTER_TEL + 2:
						if(((Map<String, Object>)msg.obj).get("retCode").equals(0))
						{
							Utils.showToast(getActivity(), "修改电话信息失败");
						}
						else if(((Map<String, Object>)msg.obj).get("retCode").equals(1))
						{
							Phone2 =  (((Map<String, Object>)msg.obj).get("phone").toString());
							telphone2.setText("备选电话："+Phone2);
						}
						break;
					}
				};
				};
	
				@Override
				public void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
					// Arguments are kept so onCreateView can read "item" from them.
					bundle = getArguments();
				}
			/**
			 * Defaults to 0 when no arguments were given; it decides the help row's visibility and
			 * is passed on to HelpCenterDetailActivity.
			 */
			private int item = 0;
				@Override
				public View onCreateView(LayoutInflater inflater, ViewGroup container,
						Bundle savedInstanceState) {
					View view = inflater.inflate(R.layout.change_phone, container, false);
					telphone = (TextView)view.findViewById(R.id.telphone);
					telphone1 = (TextView)view.findViewById(R.id.telphone1);
					telphone2 = (TextView)view.findViewById(R.id.telphone2);
					phone = (RelativeLayout)view.findViewById(R.id.phone);
					ry_service_detail = (RelativeLayout)view.findViewById(R.id.ry_service_detail);
					phone1 = (RelativeLayout)view.findViewById(R.id.phone1);
					phone2 = (RelativeLayout)view.findViewById(R.id.phone2);
					// The main-phone and second-alternate rows start hidden; their click listeners
					// are still attached below.
					phone.setVisibility(View.GONE);
					phone2.setVisibility(View.GONE);
					if(bundle!=null)
					{
						item = bundle.getInt("item", 0);
					}
					// Only the value 44 makes the help-detail row visible; other values leave it
					// as the layout defines it.
					if(item==44)
					{
						ry_service_detail.setVisibility(View.VISIBLE);
					}
					phone.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ChangePhoneDialog();
						}
					});
					phone1.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ChangeAlterPhone(1);
						}
					});
					ry_service_detail.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// A fresh local Bundle that shadows the field, carrying only "item" to
							// the detail activity.
							Bundle bundle = new Bundle();
							bundle.putInt("item", item);
							startActivity(new Intent(getActivity(),HelpCenterDetailActivity.class).putExtras(bundle));
						}
					});
					phone2.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ChangeAlterPhone(2);
						}
					});
					// The phone data is requested again every time the view is created.
					GetTelInfo();
					return view;
				}

				//获取电话信息
				public void GetTelInfo() {
					new Thread(){

						@Override
						public void run() {
							
							HashMap<String, String> param = new HashMap<String, String>();
							param.put("resultType", "json");
							param.put("token", PublicParams.Token);
							JSONObject json =HttpHelper.HttpGetConnHelp(getActivity(),"/api/doctor/consult/showPhone?", param, null);
							// The reply JSONObject is turned into a map through its string form so
							// the handler can work with plain map lookups.
							Map<String, Object> map = JSONUtil.getMap(json.toString());
							Message msg = mhandler.obtainMessage();
							msg.obj = map;
							msg.what = GET_TEL_INFO;
							mhandler.sendMessage(msg);
						}}.start();
				}


				/**
				 * A new EditText is built for each dialog because a view can have only one parent,
				 * and each dialog calls setView on it.
				 */
				private void initPhoneEditText() {
					editphone = new EditText(getActivity());
					editphone.setBackgroundResource(R.drawable.bg_edittext);
					editphone.setHint("请输入您的手机号码");
					editphone.setPadding(10, 10, 10, 10);
				}
				/**
				 * i is 1 or 2 and selects both the request key and the reply code. For example, i
				 * = 2 sends "capDoctor.alterPhone2" and posts what = 10003 + 2 = 10005, which the
				 * handler uses to update Phone2 and telphone2.
				 */
				private void ChangeAlterPhone(final int i) {
					initPhoneEditText();
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("请输入新的手机号码").setView(editphone)
							.setPositiveButton("保存", new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									final String phone = editphone.getText().toString();
									// Only numbers accepted by InputUtils.isMobileNO are sent;
									// otherwise a toast asks for a correct number and no request
									// is made.
									if (InputUtils.isMobileNO(phone)) {
										// 手机号码合法

										new Thread(){

											@Override
											public void run() {
												HashMap<String, String> param = new HashMap<String, String>();
												param.put("resultType", "json");
												param.put("token", PublicParams.Token);
												param.put("capDoctor.alterPhone"+i, phone);
												
												JSONObject json =HttpHelper.HttpGetConnHelp(getActivity(),"/api/doctor/consult/alterPhoneUpdate?", param, null);
												Map<String, Object> map = JSONUtil.getMap(json.toString());
												// Adds the submitted number to the reply so the
												// handler can display it without another fetch.
												map.put("phone", phone);
												Message msg = mhandler.obtainMessage();
												msg.obj = map;
												//备选电话1对应10004，备选电话2对应10005
												msg.what = CHANGE_AFTER_TEL + i;
												mhandler.sendMessage(msg);
											}}.start();
										dialog.dismiss();
									} else {
										Utils.showToast(getActivity(), "请输入正确的手机号码");
									}

								}
							}).setNegativeButton("取消", null).show();

				}
				/**
				 * Two-step flow inside one dialog. The "get code" button sends the typed number to
				 * updatePhoneCodeMsg, and "save" sends the number together with the entered code
				 * to updatePhone. The number is read again at each click, so an edit between the
				 * two steps is sent as it stands, and no local format check is made here.
				 */
				private void ChangePhoneDialog() {
					View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_phone, null);
					Button get_verify_code = (Button)layout.findViewById(R.id.get_verify_code);
					final EditText tel_num =(EditText)layout.findViewById(R.id.tel_num);
					final EditText verify_code=(EditText)layout.findViewById(R.id.verify_code);
					get_verify_code.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The number is captured on the UI thread into a final local before
							// the worker thread starts.
							final String telnum = tel_num.getText().toString();
							new Thread(){

								@Override
								public void run() {
									HashMap<String, String> param = new HashMap<String, String>();
									param.put("resultType", "json");
									param.put("token", PublicParams.Token);
									param.put("phone", telnum);
									JSONObject json =HttpHelper.HttpGetConnHelp(getActivity(),"/api/common/userSet/updatePhoneCodeMsg?", param, null);
									Map<String, Object> map = JSONUtil.getMap(json.toString());
									Message msg = mhandler.obtainMessage();
									msg.obj = map;
									msg.what = GET_VERIFY_CODE;
									mhandler.sendMessage(msg);
								}
								
							}.start();
						}
					});
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("请输入新的手机号码").setView(layout)
							.setPositiveButton("保存", new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									
									final String telnum = tel_num.getText().toString();
									new Thread(){

										@Override
										public void run() {
											HashMap<String, String> param = new HashMap<String, String>();
											param.put("resultType", "json");
											param.put("token", PublicParams.Token);
											// Unlike the number, the verification code text is
											// read when the worker thread runs.
											param.put("verifyCode", verify_code.getText().toString());
											param.put("phone", telnum);
											
											JSONObject json =HttpHelper.HttpGetConnHelp(getActivity(),"/api/common/userSet/updatePhone?", param, null);
											Map<String, Object> map = JSONUtil.getMap(json.toString());
											// Stores the submitted number in the reply for the
											// CHANGE_TEL_NUM case, which shows it on success.
											map.put("phone", telnum);
											Message msg = mhandler.obtainMessage();
											msg.obj = map;
											msg.what = CHANGE_TEL_NUM;
											mhandler.sendMessage(msg);
										}}.start();

								}
							}).setNegativeButton("取消", null).show();
				}
			}
