/*
 * Lets the user create, edit or delete one telephone-consultation fee entry, made up of a duration
 * in minutes, a fee and an optional description. When a feeID is supplied, onCreateView shows the
 * delete button and starts a background fetch of the entry's current values; otherwise save sends
 * an add request. Each network call runs on its own Thread, turns the JSON reply into a map and
 * posts it to mhandler with what 1 (detail), 2 (add or edit) or 3 (delete). UI updates therefore
 * happen on the thread that created the fragment. After a successful add, edit or delete, the
 * handler leaves the screen and asks the parent view to reload through getData.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.serversetting;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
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
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TelSetFeeFragment  extends Fragment {

	RelativeLayout titlebar;
	ImageButton back, add;
	TextView title;

	Button save;
	Button delete;
	
	EditText time,fee,notes;
	
	TelConsultationSettingView view;
	
	/**
	 * Null means a new entry, so save calls the add endpoint and delete stays hidden. A non-null
	 * value selects edit, detail loading and delete.
	 */
	String feeID;
	public TelSetFeeFragment() {
	}

	/**
	 * view is the list screen that reloads through getData after a successful save or delete. It
	 * is null with the no-argument constructor, which the handler checks before using it.
	 */
	TelSetFeeFragment(TelConsultationSettingView view){
		this.view=view;
	}
	TelSetFeeFragment(TelConsultationSettingView view,String feeID){
		this.feeID=feeID;
		this.view=view;
	}

	/**
	 * A retCode of 0 shows the server's retMsg and 1 means success. Any other value is ignored.
	 * equals(0) compares against a boxed Integer, so a retCode held as Long or String matches
	 * neither branch.
	 */
	public Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 详情
			case 1:
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(),
							((Map<String, Object>) msg.obj).get("retMsg").toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode").equals(
						1)) {
					// The data entry is a JSON string parsed into its own map. duration, fee and
					// consultDes must all be present, or toString on the missing value throws
					// NullPointerException.
					Map<String, Object> map=JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data").toString());
					time.setText(map.get("duration").toString());
					fee.setText(map.get("fee").toString());
					notes.setText(map.get("consultDes").toString());
				}
				break;
			// 添加、修改
			case 2:
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(),
							((Map<String, Object>) msg.obj).get("retMsg").toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode").equals(
						1)) {
					Utils.showToast(getActivity(), "成功");
					// getActivity is null if the fragment was detached before the reply arrived.
					// In that case both leaving the screen and the list refresh are skipped.
					if (getActivity()!=null){
						getActivity().onBackPressed();
						if (view != null) {
							view.getData();
						}
					}
				}

				break;
			//删除
			case 3:
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(),
							((Map<String, Object>) msg.obj).get("retMsg").toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode").equals(
						1)) {
					Utils.showToast(getActivity(), "删除成功");
					if (getActivity()!=null){
						getActivity().onBackPressed();
						if (view != null) {
							view.getData();
						}
					}
				
				}
				
				
				
				break;
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.tel_set_fee, container, false);

		titlebar = (RelativeLayout) view.findViewById(R.id.titlebar);
		back = (ImageButton) titlebar.findViewById(R.id.title_img);
		add = (ImageButton) titlebar.findViewById(R.id.imgbtn_titlebar_home);
		title = (TextView) titlebar.findViewById(R.id.tv_acitvity_title);

		title.setText("费用设置");
		back.setImageResource(R.drawable.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();

			}
		});
		
		time= (EditText) view.findViewById(R.id.time);
		fee=(EditText) view.findViewById(R.id.fee);
		notes= (EditText) view.findViewById(R.id.notes);
		
		delete=(Button) view.findViewById(R.id.delete);
		// Hidden by default and made visible only when an existing entry is being edited (feeID
		// non-null).
		delete.setVisibility(View.GONE);
		delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The request runs off the main thread because Android forbids network access
				// there. The reply reaches mhandler as what 3.
				new Thread() {
                    @Override
                    public void run() {
                    	HashMap<String, String> param = new HashMap<String, String>();
            			param.put("resultType", "json");
            			param.put("token", PublicParams.Token);
            			param.put("telSEQ",feeID);
            			JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/consult/callFeeDelete?",param, null);
            			Map<String, Object> map = JSONUtil.getMap(json.toString());
            			Message msg = mhandler.obtainMessage();
            			msg.what = 3;
            			msg.obj = map;
            			mhandler.sendMessage(msg);
                    }
                }.start();
				
			}
		});
		
		save=(Button) view.findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// time and fee must be non-empty, while notes is optional. Example: time "30" with
				// fee "12.5" passes. Fee "-1" shows the below-zero message, and time "0" shows the
				// under-one-minute message. Time "1.5" or fee "abc" throws NumberFormatException,
				// which is caught to show the format message.
				if (!time.getText().toString().equals("") && !fee.getText().toString().equals("") ) {
					try {
					if (Double.parseDouble(fee.getText().toString())<0) {
						Utils.showToast(getActivity(), "设置金额不能小于0元");
					} else {
						if (Integer.parseInt(time.getText().toString())<1) {
							Utils.showToast(getActivity(), "设置时间不能小于1分钟");
						} else {
							//添加
							if (feeID==null) {

								new Thread() {
									@Override
									public void run() {
										HashMap<String, String> param = new HashMap<String, String>();
										param.put("resultType", "json");
										param.put("token", PublicParams.Token);
										// The add request sends plain values under
										// cltTelPreferences.-prefixed names. The edit branch sends
										// the same names plus the entry id.
										param.put("cltTelPreferences.duration",time.getText().toString());
										param.put("cltTelPreferences.fee", fee.getText().toString());
										param.put("cltTelPreferences.consultDes",notes.getText().toString());
										
										JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/consult/callFeeAdd?", param, null);
										Map<String, Object> map = JSONUtil.getMap(json.toString());
										Message msg = mhandler.obtainMessage();
										msg.what = 2;
										msg.obj = map;
										mhandler.sendMessage(msg);
									}
								}.start();

							} else {
								//修改
								new Thread() {
					                @Override
					                public void run() {
					                	HashMap<String, String> param = new HashMap<String, String>();
										param.put("resultType", "json");
										param.put("token", PublicParams.Token);
										// Edit sends the id as cltTelPreferences.telSEQ, whereas
										// the detail and delete requests send it as plain telSEQ.
										param.put("cltTelPreferences.telSEQ",feeID);
										param.put("cltTelPreferences.duration",time.getText().toString());
										param.put("cltTelPreferences.fee", fee.getText().toString());
										param.put("cltTelPreferences.consultDes",notes.getText().toString());
										
										JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/consult/callFeeEdit?", param, null);
										Map<String, Object> map = JSONUtil.getMap(json.toString());
										Message msg = mhandler.obtainMessage();
										msg.what = 2;
										msg.obj = map;
										mhandler.sendMessage(msg);
					                }
					            }.start();
							}
						}
					}
					} catch (NumberFormatException e) {
						Utils.showToast(getActivity(), "输入格式不正确");
					}
				} else {
					Utils.showToast(getActivity(), "存在必填项为空");
				}
			}
		});
		// For an existing entry the three fields stay empty until the detail reply (what 1)
		// arrives and the handler fills them.
		if (feeID!=null) {
			delete.setVisibility(View.VISIBLE);
			new Thread() {
                @Override
                public void run() {
                	HashMap<String, String> param = new HashMap<String, String>();
        			param.put("resultType", "json");
        			param.put("token", PublicParams.Token);
        			param.put("telSEQ",feeID);
        			JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/consult/callFeeDetail?",param, null);
        			Map<String, Object> map = JSONUtil.getMap(json.toString());
        			Message msg = mhandler.obtainMessage();
        			msg.what = 1;
        			msg.obj = map;
        			mhandler.sendMessage(msg);
                }
            }.start();
		}

		return view;
	}

}
