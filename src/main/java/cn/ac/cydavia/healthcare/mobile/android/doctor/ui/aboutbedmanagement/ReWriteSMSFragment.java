/*
 * Edits an existing SMS template: the form is filled from the map given to setData, and a
 * background request loads the system templates into two parallel lists of names and objCodes.
 * Picking a name from the popup fetches that template and overwrites the title and content fields.
 * Save sends the edited fields plus the original templateID on a worker thread, then posts the
 * reply with what=1 to the handler of the activity's SMSTemplateList. Every network call runs on a
 * new thread and returns to mhandler, which alone updates the views and the shared lists.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.aboutbedmanagement;

import android.app.Fragment;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 修改系统短信模板页
 */
public class ReWriteSMSFragment extends Fragment{
	LinearLayout addSMS;
	EditText title,notes;
	TextView isEffective,objCode;
	Button save;
	/**
	 * Popup choices for the effective field; the click handler maps index 0 to "是" and any other
	 * index to "否".
	 */
	String[] Effective={"是","否"};
	/**
	 * Sent as comTemplate.isEffective; keeps this default when datamap's isEffective is neither
	 * "true" nor "false".
	 */
	String str_isEffective="是";
	/**
	 * Sent as comTemplate.objCode; starts from datamap and is replaced when a template name is
	 * picked.
	 */
	String str_objCode="";
	/**
	 * Parallel to templateName: index i of both lists comes from the same template row, so a popup
	 * position chosen in the name list indexes this list.
	 */
	List<String> objCodetype=new ArrayList<String>();
	List<String> templateName=new ArrayList<String>();
	/**
	 * Must be set through setData before onCreateView runs, since the view is filled from it
	 * straight away.
	 */
	Map<String, Object> datamap;
	private final int GET_SYSTEM_TEMPLATES_LIST=10000;//短信模板列表
	private final int GET_SYSTEM_TEMPLATE=10001;//单个短信模板
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.add_sms_template, container, false);
		TextView v=(TextView)view.findViewById(R.id.textview);
		v.setVisibility(View.INVISIBLE);
		addSMS=(LinearLayout)view.findViewById(R.id.add);
		title=(EditText)addSMS.findViewById(R.id.title);
		notes=(EditText)addSMS.findViewById(R.id.notes);
		objCode=(TextView)addSMS.findViewById(R.id.objCode);
		isEffective=(TextView)addSMS.findViewById(R.id.isEffective);
		save=(Button)view.findViewById(R.id.save);
		// Each key read here must be present, because toString is called on the value with no null
		// check.
		title.setText(datamap.get("templateName").toString());
		notes.setText(datamap.get("templateContent").toString());
		objCode.setText(datamap.get("objCodeName").toString());
		str_objCode=datamap.get("objCode").toString();
		// Compared as text, so both a Boolean true and the string "true" select "是".
		if(datamap.get("isEffective").toString().equals("true")){
			isEffective.setText("是");
			str_isEffective="是";
		}else if(datamap.get("isEffective").toString().equals("false")){
			isEffective.setText("否");
			str_isEffective="否";
		}
		
		objCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows whatever templateName holds now, which is empty until the template list
				// reply has been handled.
				new MyPopupWindow().show(v, templateName.toArray(new String[templateName.size()]));
			}
		});
		isEffective.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new MyPopupWindow().show(v, Effective);
			}
		});
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read on the UI thread before the worker starts; the cast needs the host to be an
				// AboutBedManagementMainActivity.
				final AboutBedManagementMainActivity activity = (AboutBedManagementMainActivity) getActivity();
				new Thread() {
					@Override
					public void run() {
						HashMap<String, String> param = new HashMap<String, String>();
						param.put("resultType", "json");
						param.put("token", PublicParams.Token);
						param.put("comTemplate.templateName",title.getText().toString());
						param.put("comTemplate.templateContent",notes.getText().toString());
						param.put("comTemplate.isEffective",str_isEffective);
						param.put("comTemplate.objCode",str_objCode);
						// The ID comes from the original datamap, so the update targets the
						// template being edited even after another system template's text was
						// loaded.
						param.put("comTemplate.templateID",datamap.get("templateID").toString());
						JSONObject json = HttpHelper.HttpGetConnHelp(activity,
								"/api/doctor/orderBedManage/smsTemplateUpdate?",
								param, null);
						Map<String, Object> map = JSONUtil
								.getMap(json.toString());
						// The reply goes to the activity's SMSTemplateList handler, not to this
						// fragment's mhandler.
						Message msg = activity.SMSTemplateList.mhandler.obtainMessage();
						msg.what =1;
						msg.obj = map;
						activity.SMSTemplateList.mhandler.sendMessage(msg);
					}
				}.start();
				
			}
		});
		// Runs on each view creation, appending to templateName and objCodetype when the reply
		// arrives.
		getSystemTemplates();
		return view;
	}
	/**
	 * 获取全部模板列表
	 */
	private void getSystemTemplates() {
		new Thread() {
			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/doctor/orderBedManage/getSystemTemplates?",
						param, null);
				Map<String, Object> map = JSONUtil
						.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what =GET_SYSTEM_TEMPLATES_LIST ;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * 获取单个模板
	 */
	private void getSystemTemplate(final String code) {
		new Thread() {
			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("objCode", code);
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/doctor/orderBedManage/getSystemTemplate?",
						param, null);
				Map<String, Object> map = JSONUtil
						.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what =GET_SYSTEM_TEMPLATE ;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_SYSTEM_TEMPLATES_LIST:
				// retCode is compared with boxed Integer 0 and 1; any other value takes neither
				// branch.
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), "获取模板列表失败");
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					List<Map<String, Object>> list= JSONUtil
							.getList(((Map<String, Object>) msg.obj).get("data").toString());
					// Appends in reply order, keeping templateName and objCodetype index-aligned.
					for (int i = 0; i < list.size(); i++) {
						templateName.add(list.get(i).get("templateName").toString());
						objCodetype.add(list.get(i).get("objCode").toString());
					}
					}
				break;
			case GET_SYSTEM_TEMPLATE:
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), "获取模板失败");
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					Map<String, Object> map= JSONUtil
							.getMap(((Map<String, Object>) msg.obj).get("data").toString());
					// Only title and content are replaced; the objCode label and str_objCode were
					// already set by the popup click.
					title.setText(map.get("templateName").toString());
					notes.setText(map.get("templateContent").toString());
					}
				break;
			}
		}
	};
	public void setData(Map<String, Object> map) {
		datamap=map;
	}
/**
 * The subclass itself is never shown; show builds a separate PopupWindow, myPW, as wide as the
 * anchor view and drops it below that view.
 */
private	class MyPopupWindow extends PopupWindow {

		ListView listview;
		PopupWindow myPW;

		public void show(final View v, final String[] list) {
			View layout = LayoutInflater.from(getActivity()).inflate(
					R.layout.list_activity, null);
			myPW = new PopupWindow(layout, v.getWidth(),
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			myPW.setFocusable(true);
			myPW.setBackgroundDrawable(new ColorDrawable(Color.argb(255, 255, 255, 255)));
			myPW.setOutsideTouchable(true);
			listview = (ListView) layout.findViewById(R.id.listView1);
			listview.setAdapter(new ArrayAdapter<String>(getActivity(),
					R.layout.spinner_itme, list));
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					((TextView) v).setText(list[position]);
					// The anchor's id tells which field was picked, and with it which state to
					// update.
					switch (v.getId()) {
					case R.id.objCode:
						str_objCode = objCodetype.get(position);
						// Loads the picked template, whose title and content arrive later through
						// GET_SYSTEM_TEMPLATE.
						getSystemTemplate(objCodetype.get(position));
						break;
					case R.id.isEffective:
						if (position == 0) {
							str_isEffective = "是";
						} else {
							str_isEffective = "否";
						}
						break;
					}
					myPW.dismiss();
				}
			});
			// myPW is new on each call, so this check passes and the popup is shown.
			if (!myPW.isShowing()) {
				myPW.showAsDropDown(v);
			}
		}
	}
}
