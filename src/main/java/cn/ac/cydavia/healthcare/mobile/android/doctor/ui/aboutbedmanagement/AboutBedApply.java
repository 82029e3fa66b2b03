/*
 * Builds the bed-booking form shown as a tab content and sends the filled form to the server.
 * createTabContent inflates the layout, binds the widgets, wires click, checkbox and text
 * listeners, resets the form through initView and starts a background request for the doctor's
 * departments. Network calls run on plain threads and pass their parsed maps to mhandler, which
 * fills shared fields such as httpresultlist, departmentID and cur_httpresultlist_item. Two popup
 * lists feed the form: My2PopupWindow picks a department and reloads its extra checkbox rows
 * through updateView, while MyPopupWindow stores the room type or sex index. The listeners re-run
 * essentialCheck so the book button's enabled state tracks whether the required fields are valid.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.aboutbedmanagement;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.agreement.AgreementDetailActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.DateUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.GetTxtDate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AboutBedApply implements TabHost.TabContentFactory, View.OnClickListener {

	Button save;
	private TextView bookbed_medicalteam;
	private TextView bookbed_department, bookbed_inpatientarea;
	private EditText edt_bookbed_name, edt_bookbed_age, edt_bookbed_idnum,
			edt_bookbed_phonenum1, edt_bookbed_phonenum2,
			edt_bookbed_diseasedescription, edt_bookbed_remarks,
			edt_bookbed_reason;
	TextView bookbed_Occupy, bed_type;
	private TextView bookbed_gender, bookbed_bed,
			bookbed_operation, bookbed_localtreatment;
	private TextView bookbed_checkintime, bookbed_dischargedtime;
	private EditText verification_code;
	private Button get_verification_code;
	private Button book_button;
	private LinearLayout ly_bookbed_addition1,ly_bookbed_addition2,ly_bookbed_addition3,ly_bookbed_addition4,ly_bookbed_addition5;
	private TextView title_bookbed_addition1,title_bookbed_addition2,title_bookbed_addition3,title_bookbed_addition4,title_bookbed_addition5;
	private CheckBox checkBox_bookbed_addition1,checkBox_bookbed_addition2,checkBox_bookbed_addition3,checkBox_bookbed_addition4,checkBox_bookbed_addition5;
	private CheckBox checkBox1;
	private Button user_license_agreement;
	/**
	 * Supplied by the constructor and used for inflating layouts, HTTP calls, toasts and starting
	 * the agreement activity.
	 */
	private Context context;

	public AboutBedApply(Context context) {
		super();
		this.context = context;
	}

	@Override
	public View createTabContent(String tag) {
		View view = LayoutInflater.from(context).inflate(R.layout.lay_bookbed,	null);
		bookbed_department = (TextView) view
				.findViewById(R.id.bookbed_department);
		bookbed_inpatientarea = (TextView) view
				.findViewById(R.id.bookbed_inpatientarea);
		bookbed_medicalteam = (TextView) view
				.findViewById(R.id.bookbed_medicalteam);
		bookbed_bed = (TextView) view.findViewById(R.id.bookbed_bed);
		bookbed_gender = (TextView) view.findViewById(R.id.bookbed_gender);
		bookbed_operation = (TextView) view.findViewById(R.id.bookbed_operation);
		bookbed_checkintime = (TextView) view
				.findViewById(R.id.bookbed_checkintime);
		bookbed_localtreatment = (TextView) view
				.findViewById(R.id.bookbed_localtreatment);
		bookbed_dischargedtime = (TextView) view
				.findViewById(R.id.bookbed_dischargedtime);
		edt_bookbed_name = (EditText) view.findViewById(R.id.edt_bookbed_name);
		edt_bookbed_age = (EditText) view.findViewById(R.id.edt_bookbed_age);
		edt_bookbed_idnum = (EditText) view.findViewById(R.id.edt_bookbed_idnum);
		edt_bookbed_reason = (EditText) view
				.findViewById(R.id.edt_bookbed_reason);
		edt_bookbed_phonenum1 = (EditText) view
				.findViewById(R.id.edt_bookbed_phonenum1);
		edt_bookbed_phonenum2 = (EditText) view
				.findViewById(R.id.edt_bookbed_phonenum2);
		edt_bookbed_diseasedescription = (EditText) view
				.findViewById(R.id.edt_bookbed_diseasedescription);
		edt_bookbed_remarks = (EditText) view
				.findViewById(R.id.edt_bookbed_remarks);

		verification_code = (EditText) view.findViewById(R.id.verification_code);
		get_verification_code = (Button) view.findViewById(R.id.get_verification_code);
		book_button = (Button) view.findViewById(R.id.book_button);
		
		ly_bookbed_addition1=(LinearLayout) view.findViewById(R.id.ly_bookbed_addition1);
		title_bookbed_addition1=(TextView) view.findViewById(R.id.title_bookbed_addition1);
		checkBox_bookbed_addition1=(CheckBox) view.findViewById(R.id.checkBox_bookbed_addition1);
		ly_bookbed_addition2=(LinearLayout) view.findViewById(R.id.ly_bookbed_addition2);
		title_bookbed_addition2=(TextView) view.findViewById(R.id.title_bookbed_addition2);
		checkBox_bookbed_addition2=(CheckBox) view.findViewById(R.id.checkBox_bookbed_addition2);
		ly_bookbed_addition3=(LinearLayout) view.findViewById(R.id.ly_bookbed_addition3);
		title_bookbed_addition3=(TextView) view.findViewById(R.id.title_bookbed_addition3);
		checkBox_bookbed_addition3=(CheckBox) view.findViewById(R.id.checkBox_bookbed_addition3);
		ly_bookbed_addition4=(LinearLayout) view.findViewById(R.id.ly_bookbed_addition4);
		title_bookbed_addition4=(TextView) view.findViewById(R.id.title_bookbed_addition4);
		checkBox_bookbed_addition4=(CheckBox) view.findViewById(R.id.checkBox_bookbed_addition4);
		ly_bookbed_addition5=(LinearLayout) view.findViewById(R.id.ly_bookbed_addition5);
		title_bookbed_addition5=(TextView) view.findViewById(R.id.title_bookbed_addition5);
		checkBox_bookbed_addition5=(CheckBox) view.findViewById(R.id.checkBox_bookbed_addition5);
		
		checkBox1 = (CheckBox) view.findViewById(R.id.checkBox1);
		
		// Ticking or unticking the agreement box re-runs the required-field check; an exception
		// from the date check disables the button.
		checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					if(essentialCheck()){								
						book_button.setEnabled(true);						
					}else{
						book_button.setEnabled(false);							
					}
				} catch (Exception e) {
					book_button.setEnabled(false);
					e.printStackTrace();
				}
			}
		});
		
		user_license_agreement=(Button) view.findViewById(R.id.user_license_agreement);
		user_license_agreement.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// Passes the fixed integer extra "item" to AgreementDetailActivity.
				bundle.putInt("item", 192);
				context.startActivity(new Intent(context,AgreementDetailActivity.class).putExtras(bundle));
			}
		});
		
		// onClick has cases only for department, bed, gender, check-in time and the book button;
		// the other views registered here reach its default branch and do nothing.
		bookbed_department.setOnClickListener(this);
		bookbed_inpatientarea.setOnClickListener(this);
		bookbed_medicalteam.setOnClickListener(this);
		bookbed_bed.setOnClickListener(this);
		bookbed_gender.setOnClickListener(this);
		bookbed_operation.setOnClickListener(this);
		bookbed_checkintime.setOnClickListener(this);
		bookbed_localtreatment.setOnClickListener(this);
		bookbed_dischargedtime.setOnClickListener(this);
		get_verification_code.setOnClickListener(this);
		book_button.setOnClickListener(this);
		// The watchers are attached before initView, so each reset there already runs
		// essentialCheck; with allLevelID empty it returns false and the button starts disabled.
		bookbed_department.addTextChangedListener(textWatcher);		
		verification_code.addTextChangedListener(textWatcher);
		edt_bookbed_name.addTextChangedListener(textWatcher);
		edt_bookbed_age.addTextChangedListener(textWatcher);
		edt_bookbed_idnum.addTextChangedListener(textWatcher);
		edt_bookbed_phonenum1.addTextChangedListener(textWatcher);		
		edt_bookbed_diseasedescription.addTextChangedListener(textWatcher);	
		
		bookbed_checkintime.addTextChangedListener(textWatcher);	
		bookbed_gender.addTextChangedListener(textWatcher);	
		bookbed_bed.addTextChangedListener(textWatcher);	
		
		/* 初始化 */
		initView();
		// The department request runs on a worker thread and its reply is processed by mhandler;
		// the department popup opens only after that reply has refilled pop2list.
		getDoctorBedApplyDepartment();
		pop2list.clear();
		return view;
	}

	/**
	 * Resets the form: the department id and name are emptied, and sex and room type go back to
	 * -1, the "not chosen" value essentialCheck tests. Text fields are cleared, the five extra
	 * rows are hidden and unticked, and the agreement box is ticked. Each setText or setChecked
	 * here can fire textWatcher or the agreement listener.
	 */
	private void initView() {		
		allLevelName="";
		allLevelID = "";
		userSEX=-1;
		applyRoomType=-1;
		bookbed_department.setText("选择科室");
		bookbed_bed.setText("选择床位");
		edt_bookbed_name.setText("");
		bookbed_gender.setText("");
		edt_bookbed_age.setText("");
		edt_bookbed_idnum.setText("");
		bookbed_checkintime.setText("");
		edt_bookbed_phonenum1.setText("");
		edt_bookbed_phonenum2.setText("");
		edt_bookbed_diseasedescription.setText("");
		verification_code.setText("");
		edt_bookbed_remarks.setText("");
		get_verification_code.setEnabled(true);
		ly_bookbed_addition1.setVisibility(View.GONE);
		ly_bookbed_addition2.setVisibility(View.GONE);
		ly_bookbed_addition3.setVisibility(View.GONE);
		ly_bookbed_addition4.setVisibility(View.GONE);
		ly_bookbed_addition5.setVisibility(View.GONE);
		checkBox_bookbed_addition1.setChecked(false);
		checkBox_bookbed_addition2.setChecked(false);
		checkBox_bookbed_addition3.setChecked(false);
		checkBox_bookbed_addition4.setChecked(false);
		checkBox_bookbed_addition5.setChecked(false);
		checkBox1.setChecked(true);
	}

	/**
	 * 获取当前医生病床申请科室
	 */
	private void getDoctorBedApplyDepartment() {
		// Runs the GET off the UI thread and posts the parsed reply map to mhandler as
		// GetDoctorBedApplyDepartment; all view updates happen in the handler.
		new Thread() {
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				JSONObject json = HttpHelper.HttpGetConnHelp(context,
						"/api/doctor/orderBedManage/getDoctorBedApplyDepartment?",
						param, null);

				Map<String, Object> map = JSONUtil
						.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = GetDoctorBedApplyDepartment;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Distinct what codes keep the reply types apart in mhandler, e.g. BOOK_BED_MESSAGE is
	 * 1000*10+6 = 10006 and GetDoctorBedApplyDepartment is 10001.
	 */
	private final int SAVE_APPLY = 1000 * 10 + 2;
	private final int DepartmentsAllCanBedApply = 1000 * 10 + 0;
	private final int GetDoctorBedApplyDepartment = 1000 * 10 + 1;
	private final int BOOK_BED_MESSAGE = 1000 * 10 + 6;

	@Override
	public void onClick(View v) {
		// Bed and gender open MyPopupWindow with fixed arrays; the chosen index is stored there
		// rather than read back from the shown text.
		switch (v.getId()) {
		case R.id.bookbed_department:
			// pop2list is empty until the department reply arrives, and stays empty when the
			// server returned no departments, so the tap is ignored then.
			if (pop2list.size() > 0)
				myPW2.show(v, pop2list);
			break;
		case R.id.bookbed_bed:			
			MyPW.show(v, RoomType);
			break;
		case R.id.bookbed_gender:
			MyPW.show(v, sex);
			break;
		case R.id.bookbed_checkintime:
			// GetTxtDate is given the tapped TextView; any text it writes there passes through
			// textWatcher, which re-runs the date check.
			new GetTxtDate(context, (TextView) v);
			break;
		case R.id.book_button:
			// bedApply is reached only through this button, which the listeners disable while
			// essentialCheck fails.
			bedApply();
			break;
		default:
			break;
		}
	}

	/**
	 * 检查必填项是否已填写，且入院时间不早于当前日期
	 */
	private boolean essentialCheck() throws Exception {
		// Required are a department, name, age, sex, ID number, first phone number, room type,
		// disease description, a check-in date, and the ticked agreement box; the second phone
		// number, remarks and verification code are not checked.
		boolean flag = false;
		//查看必须填写的项是否已经填写
		
		String name = edt_bookbed_name.getText().toString();
		String age = edt_bookbed_age.getText().toString();
		String idnum = edt_bookbed_idnum.getText().toString();
		String phonenum1 = edt_bookbed_phonenum1.getText().toString();
		String diseasedescription = edt_bookbed_diseasedescription.getText().toString();
		String time = bookbed_checkintime.getText().toString();
		// Both strings go through DateUtils; any exception from it propagates out of this method,
		// and each caller catches it.
		String currentDate=DateUtils.CurrentDate();
		boolean timeValidity;
		if(time.isEmpty()){
			timeValidity=false;
		}else {
			if(DateUtils.DateCompare(currentDate, time)>0){
				//入院时间小于当前时间
				timeValidity=false;
			}else {
				if(DateUtils.DateCompare(currentDate, time)==0){
					//入院时间等于当前时间；
					timeValidity=true;
				}else
					//入院时间大于当前时间；
					timeValidity=true;
			}
		}
		// Example: with every field filled, sex chosen (userSEX 52) and room type 0 ("不限"), the
		// room type still passes since only -1 fails, but an unticked agreement box makes flag
		// false.
		flag= !allLevelID.isEmpty() && !name.isEmpty() && !age.isEmpty() && userSEX!=-1 && !idnum.isEmpty() && !phonenum1.isEmpty() && applyRoomType!=-1 &&	timeValidity && !diseasedescription.isEmpty() && checkBox1.isChecked();	
		
		
		return flag;
	}

	/**
	 * Builds the request from current widget values and the indexes stored by the popups, then
	 * sends it on a worker thread; the reply reaches mhandler as BOOK_BED_MESSAGE. The form is not
	 * reset after a reply.
	 */
	private void bedApply() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("resultType", "json");
		param.put("token", PublicParams.Token);
		// "true" when the selected entry's departmentID equals the doctor's own departmentID from
		// the first reply. cur_httpresultlist_item is set just before every updateView call, and
		// the button needs a non-empty allLevelID that only updateView sets, so an entry is
		// selected here.
		param.put("selfDepartmentSelect", Boolean.toString(departmentID.equals(cur_httpresultlist_item.get("departmentID").toString())));
		param.put("departmentID", allLevelID);
		param.put("bedApply.userName", edt_bookbed_name.getText().toString());
		param.put("bedApply.userAge", edt_bookbed_age.getText().toString());
		// userSEX is sent as its stored number (52 or 53) and applyRoomType as the array index 0
		// to 3.
		param.put("bedApply.userSEX", userSEX+"");
		param.put("bedApply.userNumber", edt_bookbed_idnum.getText().toString());
		param.put("bedApply.usualContact", edt_bookbed_phonenum1.getText().toString());
		param.put("bedApply.prepareContact", edt_bookbed_phonenum2.getText().toString());
		param.put("bedApply.applyRoomType", applyRoomType+"");
		param.put("bedApply.applyInTime", bookbed_checkintime.getText().toString());
		param.put("bedApply.applyReason", edt_bookbed_diseasedescription.getText().toString());
		param.put("bedApply.notes", edt_bookbed_remarks.getText().toString());
		// Each paramsN is the tick state of the matching extra row; rows left hidden were unticked
		// by initView, so they send "false".
		param.put("params1", Boolean.toString(checkBox_bookbed_addition1.isChecked()));
		param.put("params2", Boolean.toString(checkBox_bookbed_addition2.isChecked()));
		param.put("params3", Boolean.toString(checkBox_bookbed_addition3.isChecked()));
		param.put("params4", Boolean.toString(checkBox_bookbed_addition4.isChecked()));
		param.put("params5", Boolean.toString(checkBox_bookbed_addition5.isChecked()));
			
		
		new Thread() {			
			public void run() {
				// param is fully built before the thread starts and is only read by it.
				JSONObject json = HttpHelper.HttpGetConnHelp(context,
						"/api/doctor/orderBedManage/apply?",
						param, null);
				
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = BOOK_BED_MESSAGE;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * A no-argument Handler runs on the looper of the thread that created this object. Both
	 * replies use retCode 1 for success and 0 for failure, whose retMsg is shown; equals(0) and
	 * equals(1) match only Integer values, so a retCode of another type falls through both
	 * branches.
	 */
	private Handler mhandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BOOK_BED_MESSAGE:// 病床预约
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(context, ((Map<String, Object>) msg.obj)
							.get("retMsg").toString());

				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					Utils.showToast(context, "申请成功");					
				}
				break;
			
			case GetDoctorBedApplyDepartment:// 获取当前医生病床申请科室		
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(context, ((Map<String, Object>) msg.obj)
							.get("retMsg").toString());

				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					// data is parsed again into map_obj, which holds the doctor's own hospital and
					// department plus bedApplyOrgDepartments, the list whose deptName values fill
					// the department popup.
					map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj)
							.get("data").toString());
					
					hosID = map_obj.get("hosID")
							.toString();
					hosName = map_obj.get("hosName")
					.toString();
					departmentID = map_obj.get("departmentID")
					.toString();
					departmentName = map_obj.get("departmentName")
					.toString();
					
					httpresultlist = JSONUtil.getList(map_obj.get("bedApplyOrgDepartments")
							.toString());
					pop2list.clear();
					// Labels are added in reply order, so a popup position indexes the same entry
					// in httpresultlist. defaultPositon ends at the last entry whose departmentID
					// equals the doctor's own; with no match it keeps its previous value, 0 at
					// first. Example: entries with ids 5 and 7 and a doctor id of 7 give
					// defaultPositon 1.
					for (int i = 0; i < httpresultlist.size(); i++) {
						pop2list.add(httpresultlist.get(i).get("deptName")
								.toString());
						if (departmentID.equals(httpresultlist.get(i).get("departmentID").toString()))
							defaultPositon=i;
					}
					
					// With a non-empty list the form opens on the doctor's own department; with an
					// empty one a toast is shown and no department is set.
					if(httpresultlist.size()>0){
						cur_httpresultlist_item = httpresultlist.get(defaultPositon);
						updateView(cur_httpresultlist_item);
					}else {
						Utils.showToast(context, "科室数据为空");
					}					
				}
				break;
				

			default:
				super.dispatchMessage(msg);
				break;
			}
		}
	};
	
	private Map<String, Object> map_obj = new HashMap<String, Object>();
	private List<Map<String, Object>> httpresultlist = new ArrayList<Map<String, Object>>();
	/**
	 * The department entry currently chosen; bedApply reads its departmentID.
	 */
	private Map<String, Object> cur_httpresultlist_item = null;
	private My2PopupWindow myPW2 = new My2PopupWindow();
	private List<String> pop2list = new ArrayList<String>();
	private String hosName = "";
	private String hosID = "";
	private String departmentName;
	private String telphone;
	/**
	 * The doctor's own department id from the first reply, compared against the chosen entry in
	 * bedApply.
	 */
	public String departmentID = "";
	public String allLevelName = "";
	/**
	 * The chosen department's id, sent as departmentID; empty means none chosen, which
	 * essentialCheck rejects.
	 */
	public String allLevelID = "";
	private int defaultPositon=0;

	/**
	 * Drop-down of department labels placed under the tapped view and as wide as it. A new
	 * PopupWindow is built on each show; the outer PopupWindow object itself is not displayed.
	 */
	public class My2PopupWindow extends PopupWindow {
		PopupWindow myPW;
		ListView listview;

		My2PopupWindow() {
		}

		public void show(View view, final List<String> list) {
			View layout = LayoutInflater.from(context).inflate(
					R.layout.list_activity, null);
			myPW = new PopupWindow(layout, view.getWidth(),
					LayoutParams.WRAP_CONTENT, true);
			myPW.setFocusable(true);
			myPW.setBackgroundDrawable(new ColorDrawable(Color.argb(255, 255,
					255, 255)));
			// Focusable with a background set and outside touches enabled, so a tap outside the
			// list dismisses it.
			myPW.setOutsideTouchable(true);
			listview = (ListView) layout.findViewById(R.id.listView1);
			listview.setAdapter(new ArrayAdapter<String>(context,
					R.layout.spinner_itme, list));
			final View v = view;
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View v1,
						int position, long arg3) {
					if (httpresultlist != null) {
						// initView runs first because it resets the department text and all extra
						// rows; then the anchor gets the label, and updateView loads the entry at
						// the same position and overwrites that label with its allLevelName.
						// Picking a department therefore clears everything already typed.
						initView();					
						((TextView) v).setText(list.get(position).toString());						
						cur_httpresultlist_item = httpresultlist.get(position);
						updateView(cur_httpresultlist_item);
					}
					myPW.dismiss();
				}
			});
			if (!myPW.isShowing())
				myPW.showAsDropDown(view);
		}
	}

	/**
	 * Copies the entry's allLevelName and departmentID into the form, reveals a titled extra row
	 * for each non-empty params1 to params5, then re-evaluates the book button. It never hides
	 * rows, so a switch of department relies on initView having hidden them first.
	 */
	private void updateView(Map<String, Object> map) {
		allLevelName = map.get("allLevelName")
				.toString();
		allLevelID = map.get("departmentID").toString();
		bookbed_department.setText(allLevelName);
		String deposits=map.get("deposits").toString();
		Double deposits2=Double.valueOf(deposits);
		// The deposit is truncated toward zero to two decimals, e.g. "12.349" gives 12.34, and
		// result2 holds its Double.compare result against 0.0, which is 1 for a positive deposit.
		Double deposits3=new BigDecimal(deposits2).setScale(2,BigDecimal.ROUND_DOWN).doubleValue();
		int result2 = Double.compare(deposits3,0.0);
		String params1=map.get("params1").toString()+"";
		String params2=map.get("params2").toString()+"";
		String params3=map.get("params3").toString()+"";
		String params4=map.get("params4").toString()+"";
		String params5=map.get("params5").toString()+"";
		// A row is shown only when its label is non-empty; otherwise it keeps the hidden state
		// initView gave it.
		if(!params1.isEmpty()){
			ly_bookbed_addition1.setVisibility(View.VISIBLE);
			title_bookbed_addition1.setText(params1);
		}
		if(!params2.isEmpty()){
			ly_bookbed_addition2.setVisibility(View.VISIBLE);
			title_bookbed_addition2.setText(params2);
		}
		if(!params3.isEmpty()){
			ly_bookbed_addition3.setVisibility(View.VISIBLE);
			title_bookbed_addition3.setText(params3);
		}
		if(!params4.isEmpty()){
			ly_bookbed_addition4.setVisibility(View.VISIBLE);
			title_bookbed_addition4.setText(params4);
		}
		if(!params5.isEmpty()){
			ly_bookbed_addition5.setVisibility(View.VISIBLE);
			title_bookbed_addition5.setText(params5);
		}
		
		// Same enabling rule as the other listeners, so a newly loaded department can enable the
		// button when the rest is already filled.
		try {
			if(essentialCheck()){								
				book_button.setEnabled(true);						
			}else{
				book_button.setEnabled(false);							
			}
		} catch (Exception e) {
			book_button.setEnabled(false);
			e.printStackTrace();
		}
	}
	
	private MyPopupWindow MyPW = new MyPopupWindow();

	/** 申请住院**/
	private int isOperation;  //是否手术
	private int isOccupyBed;  //是否占用病床
	private int applyRoomType;    //病房类型
	private int userSEX; //性别
	/**
	 * Positions in RoomType are sent as applyRoomType and positions in sex decide userSEX, so
	 * reordering either array changes the request.
	 */
	String[] RoomType = new String[] { "不限", "单人间", "非单人间", "双人双人间" };
	String RoomName="";
	String[] sex = new String[] { "男", "女" };
	String[] istrue = new String[] { "是", "否" };
	String[] LocalInsurance_strs = new String[] { "本地医保", "异地医保", "商业保险",
			"自费", "其他" };
	String LocalInsurance = "399|本地医保";
	/**
	 * Single-choice list for the room type and sex fields; the anchor's id decides which index
	 * field receives the chosen position.
	 */
	private class MyPopupWindow extends PopupWindow {
		PopupWindow myPW;
		ListView listview;

		MyPopupWindow() {
		}

		public void show(View view, final String[] list) {
			View layout = LayoutInflater.from(context).inflate(
					R.layout.list_activity, null);
			myPW = new PopupWindow(layout, view.getWidth(),
					LayoutParams.WRAP_CONTENT, true);
			myPW.setFocusable(true);
			myPW.setBackgroundDrawable(new ColorDrawable(Color.argb(255, 255,
					255, 255)));
			myPW.setOutsideTouchable(true);
			listview = (ListView) layout.findViewById(R.id.listView1);
			listview.setAdapter(new ArrayAdapter<String>(context,
					R.layout.spinner_itme, list));
			final View v = view;
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View v1,
						final int position, long arg3) {
					switch (v.getId()) {
					case R.id.bookbed_bed:
						// The room type is the array index itself: 0 for "不限" up to 3 for the last
						// entry.
						applyRoomType=position;
						RoomName=list[position];
						break;
					case R.id.bookbed_gender:
						// Sex is stored offset by 52, so "男" gives 52 and "女" gives 53, keeping -1
						// as the only "not chosen" value.
						userSEX=position+52;
						break;
					default:
						break;
					}
					// after the index is stored: setText fires textWatcher, whose essentialCheck reads it
					((TextView) v).setText(list[position]);
					myPW.dismiss();
				}
			});
			if (!myPW.isShowing())
				myPW.showAsDropDown(view);
		}
	}

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			try {
				// The button is made visible on every change; unlike the other listeners, an
				// exception here leaves its enabled state unchanged.
				book_button.setVisibility(View.VISIBLE);
				if(essentialCheck()){								
					book_button.setEnabled(true);						
				}else{
					book_button.setEnabled(false);							
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
