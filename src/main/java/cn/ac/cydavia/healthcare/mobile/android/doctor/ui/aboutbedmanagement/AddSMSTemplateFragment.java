/*
 * Shows a form for creating an SMS template: a title, the content, a template category picked from
 * a popup, and a yes/no effective flag. When the view is created it fetches the system template
 * list on a background thread, and mhandler fills the parallel templateName and objCodetype lists
 * from the reply. Picking a category stores its objCode and fetches that template, whose name and
 * content then overwrite the two text fields. Save sends the form to the smsTemplateSave endpoint
 * and posts the parsed reply as message 1 to the activity's SMSTemplateList handler, so the result
 * is handled there, not in this fragment.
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

public class AddSMSTemplateFragment extends Fragment{
	LinearLayout addSMS;
	EditText title;
	EditText notes;
	TextView objCode;
	TextView isEffective;
	Button save;
	/**
	 * Options for the effective popup. str_isEffective holds the value sent on save and starts as
	 * the first option.
	 */
	String[] Effective = { "是", "否" };
	String str_isEffective = "是";
	String str_objCode = "";
	/**
	 * Index-aligned with templateName: the popup shows templateName entries, and the clicked
	 * position picks the objCode at the same index.
	 */
	List<String> objCodetype = new ArrayList<String>();
	List<String> templateName = new ArrayList<String>();
	
	private final int GET_SYSTEM_TEMPLATES_LIST = 10000;
	private final int GET_SYSTEM_TEMPLATE = 10001;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.add_sms_template, container, false);
		addSMS = (LinearLayout) view.findViewById(R.id.add);
		title = (EditText) addSMS.findViewById(R.id.title);
		notes = (EditText) addSMS.findViewById(R.id.notes);
		objCode = (TextView) addSMS.findViewById(R.id.objCode);
		isEffective = (TextView) addSMS.findViewById(R.id.isEffective);
		save= (Button) view.findViewById(R.id.save);
		objCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				MyPopupWindow popupWindow = new AddSMSTemplateFragment.MyPopupWindow();												
				// The names are copied into an array each time the popup opens, so opening it
				// before the template list arrives shows no entries.
				popupWindow.show(v,templateName.toArray(new String[templateName.size()]));
			}
		});
		isEffective.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyPopupWindow popupWindow = new AddSMSTemplateFragment.MyPopupWindow();
				popupWindow.show(v, Effective);
			}
		});
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read on the main thread because the save thread needs the activity both for the
				// request and to reach SMSTemplateList.
				final AboutBedManagementMainActivity activity = (AboutBedManagementMainActivity) getActivity();
				new Thread(){
					public void run(){
						HashMap<String, String> param=new HashMap<String, String>();
						param.put("resultType", "json");
						param.put("token", PublicParams.Token);
						// The comTemplate-prefixed keys are the form fields sent to the endpoint.
						// str_objCode stays empty if no category was picked.
						param.put("comTemplate.templateName", title.getText().toString());
						param.put("comTemplate.templateContent", notes.getText().toString());
						param.put("comTemplate.isEffective", str_isEffective);
						param.put("comTemplate.objCode", str_objCode);
						JSONObject json=HttpHelper.HttpGetConnHelp(activity, "/api/doctor/orderBedManage/smsTemplateSave?",param, null);
						Map<String, Object> map=JSONUtil.getMap(json.toString());
				        // Sending through that handler delivers the reply on the thread that
				        // created it; what=1 is the only code this fragment sends there.
				        Message msg=activity.SMSTemplateList.mhandler.obtainMessage();
				        msg.what=1;
				        msg.obj=map;
				        activity.SMSTemplateList.mhandler.sendMessage(msg);
					}
				}.start();
			}
		});
		getSystemTemplates();
		return view;
	}
	
	/**
	 * Uses the same retCode convention as the log screen: 0 shows a fixed failure toast, 1 parses
	 * data, and any other value is ignored.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GET_SYSTEM_TEMPLATES_LIST:
				if(((Map<String, Object>) msg.obj).get("retCode").equals(0)){
					  Utils.showToast(getActivity(),"获取模板列表失败");
				}else if(((Map<String, Object>) msg.obj).get("retCode").equals(1)){
					// Here data is a JSON array of templates, and each entry must hold
					// templateName and objCode.
					List<Map<String, Object>> list = JSONUtil.getList(((Map<String, Object>) msg.obj)
							.get("data").toString());
					  for(int i=0;i<list.size();i++){
						  templateName.add(list.get(i).get("templateName").toString());
						  objCodetype.add(list.get(i).get("objCode").toString());
					  } 
				}
				break;
			case GET_SYSTEM_TEMPLATE:
				if(((Map<String, Object>) msg.obj).get("retCode").equals(0)){
					  Utils.showToast(getActivity(),"获取模板失败");
				}else if(((Map<String, Object>) msg.obj).get("retCode").equals(1)){
					// For a single template, data is an object; its name and content replace
					// whatever the user typed.
					Map<String, Object> map = JSONUtil.getMap(((Map<String, Object>) msg.obj)
							.get("data").toString());	
					title.setText(map.get("templateName").toString());
					notes.setText(map.get("templateContent").toString());
				}
				break;
			
			}
		};
	};
	
	/**
	 * 获取模板分类
	 */
	private void getSystemTemplates(){
		new Thread(){
			public void run(){
				HashMap<String,String> param =new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				JSONObject json=HttpHelper.HttpGetConnHelp(getActivity(), 
						"/api/doctor/orderBedManage/getSystemTemplates?", param, null);
				Map<String,Object> map=JSONUtil.getMap(json.toString());
		        Message msg=mhandler.obtainMessage();
		        msg.what=GET_SYSTEM_TEMPLATES_LIST;
		        msg.obj=map;
		        mhandler.sendMessage(msg);
				}
		}.start();
	}

	/**
	 * code is an entry of objCodetype; the reply comes back to mhandler as GET_SYSTEM_TEMPLATE.
	 */
	private void getSystemTemplate(final String code){
		new Thread(){
			public void run(){
				HashMap<String,String> param =new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("objCode", code);
				JSONObject json=HttpHelper.HttpGetConnHelp(getActivity(), 
						"/api/doctor/orderBedManage/getSystemTemplate?", param, null);
				Map<String,Object> map=JSONUtil.getMap(json.toString());
		        Message msg=mhandler.obtainMessage();
		        msg.what=GET_SYSTEM_TEMPLATE;
		        msg.obj=map;
		        mhandler.sendMessage(msg);
				}
		}.start();
	}
	/**
	 * Drop-down chooser shared by the category and effective fields. What a pick does depends on
	 * the id of the view the popup is shown under.
	 */
	private class MyPopupWindow extends PopupWindow {
		PopupWindow myPW;
		ListView listview;

		public void show(final View v, final String[] list) {

			View layout = LayoutInflater.from(getActivity()).inflate(
					R.layout.list_activity, null);
			// The width matches the anchor view so the list lines up under it. The final true
			// makes the window focusable, and with outside touch enabled, a tap outside it
			// dismisses it.
			myPW = new PopupWindow(layout, v.getWidth(),
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			myPW.setFocusable(true);
			ColorDrawable dw = new ColorDrawable(Color.argb(255, 255, 255, 255));
			myPW.setBackgroundDrawable(dw);
			myPW.setOutsideTouchable(true);
			listview = (ListView) layout.findViewById(R.id.listView1);
			listview.setAdapter(new ArrayAdapter(getActivity(),
					R.layout.spinner_itme, list));
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					((TextView) v).setText(list[position]);
					  
					 // The anchor's text is set first, then its id decides which state field
					 // changes. For example, picking position 1 under isEffective sets
					 // str_isEffective to "否".
					 switch (v.getId()) {
						case R.id.objCode:
						    str_objCode=(String) objCodetype.get(position);
							getSystemTemplate((String) objCodetype.get(position));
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

			if (!myPW.isShowing()) {
				myPW.showAsDropDown(v);
			}
		}
	}
}
