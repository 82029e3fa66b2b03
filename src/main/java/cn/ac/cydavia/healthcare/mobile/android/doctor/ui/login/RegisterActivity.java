/*
 * Collects a doctor's sign-up details, checks them on the device, and hands them to the
 * certificate-upload screen. The verification-code button and the two list loaders run HTTP calls
 * on short-lived worker threads. Each thread posts the parsed JSON map to mhandler, which updates
 * widgets on the main thread. Hospital and department are picked in ChooseListActivity under
 * request codes 10003 and 10004, and the picks come back through onActivityResult. The fields
 * mhandler, hospital_map, department_map and hosID are shared by the click handlers, the worker
 * threads and the result callback.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.CustomParcelable2;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.InputUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.WebViewActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.chooselistactivity.ChooseListActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener
{
  /**
   * Assigned at the end of onCreate. Worker threads only start from clicks, which can't arrive
   * before onCreate returns, so they find it set.
   */
  private Handler mhandler ;
  private EditText  edt_username,edt_password,edt_passwordagain,edt_telphone,edt_verificationcode,edt_invitationcode;
  private String   username,password,passwordagain,telphone,verificationcode,invitationcode;
  private Button reg,get_verification_code;
  private EditText user_id;
  private EditText hospital_name,department_name;
  private List<Map<String, Object>> hospital_list = new ArrayList<Map<String, Object>>();
  /**
   * hospital_map and department_map hold the entries returned by the choosers. They stay null
   * until a pick is made, and the register button then sends empty IDs for them.
   */
  private Map<String, Object> map_obj;
  private List<Map<String, Object>> department_list;
  private HashMap<String, Object> department_map;
  private Map<String, Object> hospital_map;
  /**
   * Updated on each hospital pick and passed to every chooser launch, so the department chooser
   * gets the hospital chosen earlier, or an empty string if none was chosen.
   */
  private String hosID = "";
  private EditText email_address;
  protected String str_user_id,email;
  private Spinner title,sp_sex;
  private String titleID,sex;
  private boolean isProcessingHos = false,isProcessingDep=false;
  private LinearLayout ly_no_hospital_department;
  /**
   * These are message codes for mhandler. The hospital and department flows use the literals 10003
   * and 10004 both as message codes and as request codes.
   */
  private final int GRT_VERIFICATION_CODE = 10000,REGISTER_MSG = 10001,TIMER_OUT = 10002;
  
  @Override 
  public void onCreate(Bundle savedInstanceState) 
  {
    	  
    super.onCreate(savedInstanceState);
    CustomTitleBar.initTitle(RegisterActivity.this, R.layout.register,"注册", "back", "");
    // Pans the window so the focused field stays visible above the keyboard, instead of resizing
    // the layout.
    getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    
    edt_username = (EditText) findViewById(R.id.user_name);
    edt_password = (EditText) findViewById(R.id. register_password);
    edt_passwordagain = (EditText) findViewById(R.id.register_password_again);
    edt_telphone = (EditText) findViewById(R.id.register_phone_number);
    edt_verificationcode = (EditText) findViewById(R.id.register_verification_code);
    edt_invitationcode = (EditText) findViewById(R.id.register_invitation_code);
    user_id = (EditText) findViewById(R.id.user_id);
    hospital_name = (EditText) findViewById(R.id.hospital_name);
    department_name = (EditText) findViewById(R.id.department_name);
    ly_no_hospital_department = (LinearLayout) findViewById(R.id.ly_no_hospital_department);
    hospital_name.setOnClickListener(this);
    // Without focus, a tap fires onClick instead of opening the keyboard, so these fields only get
    // text from a chooser result.
    hospital_name.setFocusable(false);
    department_name.setOnClickListener(this);
    department_name.setFocusable(false);
    ly_no_hospital_department.setOnClickListener(this);
    email_address = (EditText) findViewById(R.id.email_address);
    sp_sex = (Spinner) findViewById(R.id.spinner1);
    List<String> splist =  new ArrayList<String>();
    splist.add("男");
    splist.add("女");
     // Set before the listener is attached so it matches spinner position 0 even if no selection
     // event arrives.
     sex="52";
    ArrayAdapter<String> adapter =new ArrayAdapter<String>(RegisterActivity.this, R.layout.spinner_itme,splist);
    sp_sex.setAdapter(adapter);
    sp_sex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Position 0 maps to "52" and position 1 to "53". Any other position leaves the
			// previous value in place.
			switch (position) {
			case 0:
				sex="52";
				break;
			case 1:
				sex="53";
				break;		
			default:
				break;

			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	});
    title = (Spinner) findViewById(R.id.title);
    List<String> titlelist =  new ArrayList<String>();
    titlelist.add("主任医师");
    titlelist.add("副主任医师");
    titlelist.add("主治医师");
    titlelist.add("住院医师");
    titlelist.add("实习医师");
	titlelist.add("主任护师");
	titlelist.add("副主任护师");
	titlelist.add("主管护师");
	titlelist.add("护师");
	titlelist.add("护士");
	titlelist.add("主任技师");
	titlelist.add("副主任技师");
	titlelist.add("主任药师");
	titlelist.add("副主任药师");
	titlelist.add("主任检验师");
	titlelist.add("副主任检验师");
	titlelist.add("主管技师");
	titlelist.add("其他");
	ArrayAdapter<String> titleadapter =new ArrayAdapter<String>(RegisterActivity.this, R.layout.spinner_itme,titlelist);
    title.setAdapter(titleadapter);
    title.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// The value is the 1-based list index as text. For example, the first entry gives "1"
			// and the last (index 17) gives "18".
			titleID=(position+1)+"";
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	});
    reg = (Button) findViewById(R.id.register_reg);
    get_verification_code = (Button) findViewById(R.id.register_get_verification_code);
    get_verification_code.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			telphone = edt_telphone.getText().toString();
			// The phone number is validated before any thread starts, so an empty or malformed
			// number makes no request.
			if(telphone.equals(""))
			{
				Utils.showToast(RegisterActivity.this,"请输入您的手机号码");	
			}
			else if(!InputUtils.isMobileNO(telphone))
			{
				Utils.showToast(RegisterActivity.this,"请输入有效的手机号码");	
			}
			else
			{
		      // Network I/O runs off the main thread, and results reach the UI only through
		      // mhandler.
		      new Thread(){
			   @Override
			public void run() 
			{

				final HashMap<String,String> PropertyMap;
				
				PropertyMap = new HashMap<String,String>();
				PropertyMap.put("resultType", "json");
				PropertyMap.put("clientID", "YOUR_CLIENT_ID");
				PropertyMap.put("clientSecret", "YOUR_CLIENT_SECRET");
				PropertyMap.put("phone", telphone);
				JSONObject json = HttpHelper.HttpGetConnHelp(RegisterActivity.this,"/api/doctor/user/registerCodeMsg?", PropertyMap,null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = GRT_VERIFICATION_CODE;
				msg.obj = map;
				mhandler.sendMessage(msg);
				// Re-enable the button after 60 seconds
				try {
					 // The thread stays alive for 60 seconds after posting the result, then sends
					 // TIMER_OUT to re-enable the button. The button is disabled only when retCode
					 // is 1.
					 Thread.sleep(60000);
					 }
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				 Message msg1 = mhandler.obtainMessage();
				 msg1.what = TIMER_OUT;
				 mhandler.sendMessage(msg1);
			  }
		     }.start();
			}
		}
	});
    reg.setOnClickListener(new View.OnClickListener() 
    {
	    
	   @Override
	   public void onClick(View v) 
	   {
		    username = edt_username.getText().toString();
		    password = edt_password.getText().toString();
		    passwordagain = edt_passwordagain.getText().toString();
		    str_user_id = user_id.getText().toString();
		    telphone = edt_telphone.getText().toString();
		    verificationcode = edt_verificationcode.getText().toString();
		    invitationcode = edt_invitationcode.getText().toString();
		    email = email_address.getText().toString();
		    // An unpicked hospital or department gives an empty ID, which makes the required-field
		    // check below fail.
		    String diagnoseHospital = "";
		     if(hospital_map == null)
		     {
		    	 diagnoseHospital = "";
		     }
		     else
		     {
		    	 diagnoseHospital = hospital_map.get("hosID").toString();
		     }
		     String department = "";
		     if(department_map == null)
		     {
		    	 department = "";
		     }
		     else
		     {
		    	 department = department_map.get("departmentID").toString();
		     }

			// Email and invitation code are the only optional inputs. Every other field must be
			// non-empty before any finer check runs.
			if (!username.equals("") && !password.equals("") && !passwordagain.equals("") && !str_user_id.equals("")&& !diagnoseHospital.isEmpty() && !department.isEmpty() && !telphone.equals("") && !verificationcode.equals(""))
			{

			    // Checks run in order and only the first failure is shown. For example, "abc12"
			    // (length 5) reports too short before the mismatch with the confirmation is
			    // checked.
			    if (password.length() < 6) 
			    {
					Utils.showToast(RegisterActivity.this,"输入密码长度过短");
				} 
			    else if (password.length() > 24) 
			    {
					Utils.showToast(RegisterActivity.this,"输入密码长度过长");
				}
				else if (!password.equals(passwordagain)) 
				{
					Utils.showToast(RegisterActivity.this,"两次所输入的密码不一致");
				}
				else if (!InputUtils.loginPwdMatches(password)) {
					Utils.showToast(RegisterActivity.this,  getString(R.string.input_passwrod_hint) + getString(R.string.set_passwrod_hint));
				}
				else
				{
					try
					{
						// A non-empty returned string means the ID number is rejected. A
						// ParseException is also treated as a rejection, and its message is shown
						// instead.
						String errorInfo = InputUtils.IDCardValidate(str_user_id);
						if(!errorInfo.isEmpty()) 
						{
							Utils.showToast(RegisterActivity.this,errorInfo);
							return;
						} 
						
					}
					catch(ParseException e)
					{
						Utils.showToast(RegisterActivity.this,e.getMessage());
						return;
					}
					// Email is checked only when something was typed.
					if(!(email.isEmpty())&&!(InputUtils.isEmail(email)))
					{
						Utils.showToast(RegisterActivity.this,"请输入有效的邮箱");
					}
					else if(!InputUtils.isMobileNO(telphone))
					{
						Utils.showToast(RegisterActivity.this,"请输入有效的手机号码");
					}
					else if(!InputUtils.isLenNumeric(verificationcode, 6))
					{
						Utils.showToast(RegisterActivity.this,"请输入6位数字的验证码");
					}
					else {
						// Nothing is sent from this screen. The assembled fields travel in the
						// Intent to Uploadcertificate under the key "param".
						final HashMap<String,String> PropertyMap;
						PropertyMap = new HashMap<String,String>();
							PropertyMap.put("resultType", "json");
							PropertyMap.put("clientID", "YOUR_CLIENT_ID");
							PropertyMap.put("clientSecret", "YOUR_CLIENT_SECRET");
							PropertyMap.put("verifyCode", verificationcode);
							PropertyMap.put("inviteID", invitationcode);
							PropertyMap.put("capDoctor.name", username);
							PropertyMap.put("capUser.userPassword", password);
							PropertyMap.put("capUserPersonal.sex", sex);
							PropertyMap.put("capUser.userPhone", telphone);
							PropertyMap.put("capUser.userEmail", email);
							PropertyMap.put("capUserPersonal.personalID", str_user_id);
							PropertyMap.put("capDoctor.name", username);
							PropertyMap.put("capDoctor.allifiatedHoppital", diagnoseHospital);
							PropertyMap.put("capDoctor.allifiatedDepartment", department);
							PropertyMap.put("capDoctor.titleID", titleID);

						Bundle bundle = new Bundle();
						// This works because HashMap is Serializable.
						bundle.putSerializable("param", PropertyMap);

						startActivity(new Intent(RegisterActivity.this,
								Uploadcertificate.class).putExtras(bundle));
				}
			}
		}
		else 
		{
		    Utils.showToast(RegisterActivity.this,"请输入必填信息");
		}
	   }
	  });
    // Built on the main thread, so handleMessage runs there and may touch views.
    mhandler = new Handler(){

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
				case GRT_VERIFICATION_CODE:
				// The retCode value is compared with boxed Integers. A 0 shows the server's
				// retMsg, a 1 counts as success, and any other value shows nothing.
				if(((Map<String, Object>)msg.obj).get("retCode").equals(0))
				{
					Utils.showToast(RegisterActivity.this, ((Map<String, Object>)msg.obj).get("retMsg").toString());
				}
				else if(((Map<String, Object>)msg.obj).get("retCode").equals(1))
				{
					 Utils.showToast(RegisterActivity.this, "获取成功，请稍后");
					 get_verification_code.setEnabled(false);
				}
				break;
				case REGISTER_MSG:
					if(((Map<String, Object>)msg.obj).get("retCode").equals(0))
					{
						Utils.showToast(RegisterActivity.this, ((Map<String, Object>)msg.obj).get("retMsg").toString());
					}
					else if(((Map<String, Object>)msg.obj).get("retCode").equals(1))
					{
						Utils.showToast(RegisterActivity.this, "注册成功");
					 
					}
					break;
				case TIMER_OUT:
					get_verification_code.setEnabled(true);
					break;
				case 10003:
					// The flag is cleared first so that a later tap can start another load
					// whatever this result was. On success, the "data" string is parsed into a
					// list and the chooser opens.
					isProcessingHos = false;
					if(((Map<String, Object>)msg.obj).get("retCode").equals(0))
					{
						Utils.showToast(RegisterActivity.this, ((Map<String, Object>)msg.obj).get("retMsg").toString());
					}
					else if(((Map<String, Object>)msg.obj).get("retCode").equals(1))
					{
						hospital_list = JSONUtil.getList(((Map<String, Object>)msg.obj).get("data").toString());
						gotoChooseListActivity(hospital_list, 10003);
					 
					}
					break;
				case 10004:
					isProcessingDep = false;
					if(((Map<String, Object>)msg.obj).get("retCode").equals(0))
					{
						Utils.showToast(RegisterActivity.this,((Map<String, Object>)msg.obj).get("retMsg").toString());
					}
					else if(((Map<String, Object>)msg.obj).get("retCode").equals(1))
					{
							department_list = JSONUtil.getList(((Map<String, Object>)msg.obj).get("data").toString());
							gotoChooseListActivity(department_list, 10004);
					    
					}
					break;
					
				default:
					super.handleMessage(msg);
					break;
			}
		}
	};
  }
  
  /**
   * Packs the request code, the current hosID and the list (wrapped in CustomParcelable2 under
   * "list"). The same requestCode is passed to startActivityForResult, so onActivityResult can
   * tell hospital picks from department picks.
   */
  private void gotoChooseListActivity(List<Map<String, Object>> hospital_list,int requestCode) 
  {
	 Intent intent = new Intent();
	 Bundle bundle = new Bundle();
	 bundle.putInt("requestCode", requestCode);
	 bundle.putString("hosID", hosID);
	 CustomParcelable2 list = new CustomParcelable2(hospital_list);
	 intent.setClass(this, ChooseListActivity.class);
	 intent.putExtras(bundle);
	 intent.putExtra("list", list);
	 this.startActivityForResult(intent, requestCode);
  }
  @Deprecated
  private void getDefaultHospital() 
  {
    new Thread()
    {

			@Override
			public void run() {
				HashMap<String,String> param = new HashMap<String,String>();
                param.put("num", "100");
				// Sends num=100 together with the token from PublicParams and posts the result as
				// message 10003, which opens the hospital chooser.
				JSONObject json = HttpHelper.HttpGetConnHelp(RegisterActivity.this, "/api/common/hospital/all?resultType=json&token="+ PublicParams.Token, param,null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());

				Message msg = mhandler.obtainMessage();
				msg.what=10003;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
    	
    }.start();
   }
  @Deprecated
  private void getDefaultDepartment() 
  {
	    new Thread()
	    {
			@Override
			public void run()
	    	{
	        	// hosID is recomputed from the current hospital pick before the department
	        	// request. It stays empty if no hospital has been chosen.
	        	hosID="";
		        if(hospital_map!=null)
		        {
		        	hosID=hospital_map.get("hosID").toString();
		        }
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("hosID", hosID);
				param.put("parentsID", "0");
				JSONObject json = HttpHelper.HttpGetConnHelp(RegisterActivity.this,"/api/common/hospital/departmentsAll?resultType=json&token="+ PublicParams.Token, param,null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what=10004;
				msg.obj=map;
				mhandler.sendMessage(msg);
			}
				      	
	    }.start();
  }
  @Override
  public void onClick(View v) 
  {
	  switch (v.getId()) 
	  {
	      // The tap flag is set and cleared straight away, and the chooser opens with an empty
	      // list and the current hosID rather than waiting for a server load.
	      case R.id.department_name:
	    	  if(isProcessingDep)
	    	  {
	    		  Utils.showToast(RegisterActivity.this,  getString(R.string.loaddinginfo_waitplease));
	    		  break;
	    	  }
	    	  isProcessingDep = true;
	    	     isProcessingDep = false;
	    	  	 department_list = new ArrayList<Map<String,Object>>();
	    		 gotoChooseListActivity(department_list, 10004);
	    		 break;
	      case R.id.hospital_name:
	       if(isProcessingHos)
	       {
	    	   Utils.showToast(RegisterActivity.this,  getString(R.string.loaddinginfo_waitplease));
	    	   break;
	       }
	       isProcessingHos = true;
		        isProcessingHos = false;
		        hospital_list = new ArrayList<Map<String,Object>>();
	    		gotoChooseListActivity(hospital_list, 10003);
	    	    break;
	      // Tapping the no-hospital/department row opens a web form instead of a chooser.
	      case R.id.ly_no_hospital_department:
	    	  gotoAddHospitalSuggestionActivity();
	    	  break;
	      default:
	   }
  }
  
  private void gotoAddHospitalSuggestionActivity() 
  {
	  // The full page address is HttpHelper.SURL followed by the fixed admin path. It opens in
	  // WebViewActivity with a fixed title.
	  String URL = new String(HttpHelper.SURL + "/admin/comMessage/addHospitalSuggestion");
	  startActivity(new Intent(this, WebViewActivity.class).
				putExtra("URL", URL).
				putExtra("Title", "增加医院科室建议"));
 }
  
 @SuppressWarnings("unchecked")
 @Override
 protected void onActivityResult(int requestCode, int resultCode, Intent data) 
 {

      super.onActivityResult(requestCode, resultCode, data);
      // Any other result code, such as a cancel, leaves the previous selection and field text
      // unchanged.
      if(resultCode==RESULT_OK)
      {
    	  switch (requestCode) 
    	  {
    	  case 10003:
    		  // The returned map is kept whole so that the register button can later read "hosID".
    		  // hosID is refreshed as well, so the next department chooser is scoped to this
    		  // hospital.
    		  hospital_map=(HashMap<String, Object>) data.getSerializableExtra("map");
    		  hospital_name.setText(hospital_map.get("hosName").toString());
    		  hosID = hospital_map.get("hosID").toString();
    		  break;
    	  case 10004:
    		  // The map is stored so that the register button can read "departmentID". Only
    		  // "deptName" is shown in the field.
    		  department_map=(HashMap<String, Object>) data.getSerializableExtra("map");
    		  department_name.setText(department_map.get("deptName").toString());
    		  break;
    	  }

	   }
   }
}
