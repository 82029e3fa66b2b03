/*
 * Lets a doctor create, edit or delete one work-experience entry (hospital, department, start and
 * end dates, notes) through a form backed by HTTP GET calls. When an expID is supplied,
 * onCreateView shows the delete button and fetches the existing entry on a background thread; save
 * calls the edit endpoint with expID, or the add endpoint without it. Each worker thread posts the
 * parsed JSON map to mhandler tagged GET_DATA, SAVE or DELETE, and the handler, running on the
 * main thread, hides the progress dialog and then fills the form or reports the result. After a
 * successful save or delete it goes back and asks the owning MainFragment to reload its work list.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.doctormainpage;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.TimeCompareUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.progressdialog.CustomProgress;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.GetTxtDate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddWorkExpFragment extends Fragment{

	ImageButton back,add;
	TextView title;
	RelativeLayout titlebar;
	EditText hos_name,dept_name,notes;
	TextView start_time,end_time;
	Button save,delete;
	/**
	 * Null means a new entry; a non-null value puts the form in edit mode, enabling delete and the
	 * detail fetch, and is sent to the edit and delete endpoints.
	 */
	String expID;
	/**
	 * Told to reload its work list after a successful save or delete; stays null with the
	 * no-argument constructor, which the handler checks for.
	 */
	MainFragment frag;
	/**
	 * Holds only the most recently shown dialog, because each showProgressDialog call replaces the
	 * reference, so hideProgressDialog stops only that one.
	 */
	CustomProgress progressDialog = null;
	
	public AddWorkExpFragment() {
	}

	AddWorkExpFragment(MainFragment frag){
		this.frag = frag;
	}
	
	AddWorkExpFragment(String expID,MainFragment frag){
		this.expID = expID;
		this.frag = frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.add_work_experience, container, false);
		
		titlebar = (RelativeLayout) view.findViewById(R.id.titlebar);
		back = (ImageButton) titlebar.findViewById(R.id.title_img);
		add = (ImageButton) titlebar.findViewById(R.id.imgbtn_titlebar_home);
		title = (TextView) titlebar.findViewById(R.id.tv_acitvity_title);
		title.setText("工作简介");
		back.setImageResource(R.drawable.back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		
		hos_name = (EditText) view.findViewById(R.id.hos_name);
		dept_name = (EditText) view.findViewById(R.id.dept_name);
		notes = (EditText) view.findViewById(R.id.notes);
		start_time = (TextView) view.findViewById(R.id.start_time);
		end_time = (TextView) view.findViewById(R.id.end_time);
		save = (Button) view.findViewById(R.id.save);
		delete = (Button) view.findViewById(R.id.delete);
		// Hidden by default and made visible again further down only when expID is set.
		delete.setVisibility(View.GONE);
		
		start_time.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The clicked TextView is passed to GetTxtDate; whatever text it ends up holding
				// is sent verbatim as the date parameter and checked by TimeCompareUtil.
				new GetTxtDate(getActivity(), (TextView) v);
			}
		});
		
		end_time.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new GetTxtDate(getActivity(), (TextView) v);
			}
		});
		
		delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showProgressDialog("正在删除中……");
				// The request runs off the main thread, and its result goes back through mhandler
				// so the UI is updated only on the main thread.
				new Thread(){
					
					public void run() {
						HashMap<String, String> param = new HashMap<String, String>();
						param.put("resultType", "json");
						param.put("token", PublicParams.Token);
						param.put("expID", expID);
						JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/my/docIntro/workDelete?", param, null);
						Map<String, Object> map = JSONUtil.getMap(json.toString());
						Message msg = mhandler.obtainMessage();
						msg.what = DELETE;
						msg.obj = map;
						mhandler.sendMessage(msg);
					};
				}.start();
			}
		});
		
		save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both dates, hospital and department are required; notes may be empty and are
				// still sent.
				if(!start_time.getText().toString().equals("") && !end_time.getText().toString().equals("") && !hos_name.getText().toString().equals("") && !dept_name.getText().toString().equals("")){
				// When CompareData rejects the start and end pair, a toast is shown and no request
				// is made.
				if(!TimeCompareUtil.CompareData(start_time.getText().toString(), end_time.getText().toString())){
					Utils.showToast(getActivity(), "您选择的时间不满足条件");
				}else{
					// Both branches send the same form fields; edit adds expID and uses the
					// workEdit endpoint, add uses workAdd, and both reply with SAVE.
					if(expID != null){
						showProgressDialog("正在保存中……");
						new Thread(){
							
							public void run() {
								HashMap<String, String> param = new HashMap<String, String>();
								param.put("resultType", "json");
								param.put("token", PublicParams.Token);
								param.put("docWorkExperience.expStartTime", start_time.getText().toString());
								param.put("docWorkExperience.expEndTime", end_time.getText().toString());
								param.put("docWorkExperience.hospitalName", hos_name.getText().toString());
								param.put("docWorkExperience.departmentName", dept_name.getText().toString());
								param.put("docWorkExperience.expContent", notes.getText().toString());
								param.put("expID", expID);
								JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/my/docIntro/workEdit?", param, null);
								Map<String, Object> map = JSONUtil.getMap(json.toString());
								Message msg = mhandler.obtainMessage();
								msg.what = SAVE;
								msg.obj = map;
								mhandler.sendMessage(msg);
							};
						}.start();
					}else{
						showProgressDialog("正在保存中……");
						new Thread(){
							
							public void run() {
								HashMap<String, String> param = new HashMap<String, String>();
								param.put("resultType", "json");
								param.put("token", PublicParams.Token);
								param.put("docWorkExperience.expStartTime", start_time.getText().toString());
								param.put("docWorkExperience.expEndTime", end_time.getText().toString());
								param.put("docWorkExperience.hospitalName", hos_name.getText().toString());
								param.put("docWorkExperience.departmentName", dept_name.getText().toString());
								param.put("docWorkExperience.expContent", notes.getText().toString());
								JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/my/docIntro/workAdd?", param, null);
								Map<String, Object> map = JSONUtil.getMap(json.toString());
								Message msg = mhandler.obtainMessage();
								msg.what = SAVE;
								msg.obj = map;
								mhandler.sendMessage(msg);
							};
						}.start();
					}	
				}
				}else{
					Utils.showToast(getActivity(), "请输入您的信息");
				}
			}
		});
		// Edit mode: load the stored entry so the form starts filled in.
		if(expID != null){
			delete.setVisibility(View.VISIBLE);
			new Thread(){
			
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("expID", expID);
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/my/docIntro/workDetail?", param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = GET_DATA;
				msg.obj = map;
				mhandler.sendMessage(msg);
			};
			}.start();
		}
		return view;
	}
	
	/**
	 * Tell apart which of the three requests finished, since all of them report through the same
	 * handler.
	 */
	private final int GET_DATA = 10000;
	private final int SAVE = 10001;
	private final int DELETE = 10002;
	/**
	 * Parsed "data" object of the detail reply, kept after the form is filled.
	 */
	Map<String,Object> datamap;
	public Handler mhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Runs for every reply, including GET_DATA, which showed no dialog; the null check
			// covers the case where no dialog was ever created.
			hideProgressDialog();
			switch (msg.what) {
			case GET_DATA:
				// equals(0) and equals(1) match only when the parsed retCode is an Integer; any
				// other value only hides the dialog and changes nothing else.
				if (((Map<String,Object>)msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), ((Map<String,Object>)msg.obj).get("retMsg").toString());
				}else if (((Map<String,Object>)msg.obj).get("retCode").equals(1)) {
					// The "data" value is turned back into a string and parsed again to get a map,
					// and each field's toString fills the matching view.
					datamap = JSONUtil.getMap(((Map<String,Object>)msg.obj).get("data").toString());
					hos_name.setText(datamap.get("hospitalName").toString());
					dept_name.setText(datamap.get("departmentName").toString());
					notes.setText(datamap.get("expContent").toString());
					start_time.setText(datamap.get("expStartTime").toString());
					end_time.setText(datamap.get("expEndTime").toString());
				}
				break;
			case SAVE:
				if (((Map<String,Object>)msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), ((Map<String,Object>)msg.obj).get("retMsg").toString());
				}else if (((Map<String,Object>)msg.obj).get("retCode").equals(1)) {
					Utils.showToast(getActivity(), "保存成功");
					// The fragment may already be detached when the reply arrives, so going back
					// and refreshing happen only while an activity is attached.
					if (getActivity() != null) {
						getActivity().onBackPressed();
						if (frag != null) {
							frag.getWorkList();
						}
					}
				}
				break;
			case DELETE:
				if (((Map<String,Object>)msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), ((Map<String,Object>)msg.obj).get("retMsg").toString());
				}else if (((Map<String,Object>)msg.obj).get("retCode").equals(1)) {
					Utils.showToast(getActivity(), "删除成功");
					if (getActivity() != null) {
						getActivity().onBackPressed();
						if (frag != null) {
							frag.getWorkList();
						}
					}
				}
				break;
			}
		}
	};
	
	/**
	 * Builds a new dialog on each call instead of reusing the previous one.
	 */
	private void showProgressDialog(String title) {
		progressDialog = new CustomProgress(getActivity(), title, true);
		progressDialog.startProgressDialog();
	}

	private void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.stopProgressDialog();
		}
	}
}
