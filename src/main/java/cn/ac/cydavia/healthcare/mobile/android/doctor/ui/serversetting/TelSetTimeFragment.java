/*
 * Lets the user add, edit or delete one weekly consultation time slot: a start and end time from
 * two 24-hour TimePickers and a set of weekdays from seven check boxes. When built with an
 * existing slot map, onCreateView prefills the pickers and boxes from its startTime, endTime and
 * week entries and shows delete. The slot's calltimeID then makes save use the edit endpoint. Save
 * builds "HH:mm" strings and a comma-joined weekday list, checks them with TimeCompareUtil and
 * requires at least one day, then sends the request on a background thread. Replies come back to
 * mhandler as maps: errors show retMsg, and success leaves the screen and refreshes the parent
 * list.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.TimeCompareUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 时间设置
 *
 */
public class TelSetTimeFragment extends Fragment {

	RelativeLayout titlebar;
	ImageButton back, add;
	TextView title;

	Button save;
	Button delete;
	//开始时间
	TimePicker timePicker1;
	//结束时间
	TimePicker timePicker2;
	
	CheckBox checkBox1,checkBox2,checkBox3,checkBox4,checkBox5,checkBox6,checkBox7;
	
	TelConsultationSettingView view;
	//已有的时间设置及其ID
	Map<String,Object> data;
	String callTimeID;
	public TelSetTimeFragment() {
	}

	public TelSetTimeFragment(TelConsultationSettingView view){
		this.view=view;
	}
	/**
	 * data must be non-null and contain calltimeID, or this constructor throws
	 * NullPointerException. A non-null callTimeID later switches save to the edit endpoint and
	 * enables delete.
	 */
	public TelSetTimeFragment(TelConsultationSettingView view,Map<String,Object> data){
		this.data=data;
		this.view=view;
		callTimeID=data.get("calltimeID").toString();
	}

	/**
	 * The same retCode rule is used throughout: 0 shows the server's retMsg, 1 is success, and
	 * other values are ignored. Save posts what 2 and delete posts what 3.
	 */
	public Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// 详情
			case 1:
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(),
							((Map<String, Object>) msg.obj).get("retMsg")
									.toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data")
							.toString());
				}
				break;
			//添加、修改
			case 2:
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(),
							((Map<String, Object>) msg.obj).get("retMsg")
									.toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					Utils.showToast(getActivity(), "成功");
					// getActivity is null once the fragment is detached. In that case leaving the
					// screen and refreshing the list through view.getData are both skipped.
					if (getActivity()!=null){
						getActivity().onBackPressed();
						if (view != null) {
							view.getData();
						}
					}
				}
				break;
			// 删除
			case 3:
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(),
							((Map<String, Object>) msg.obj).get("retMsg")
									.toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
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

		View view = inflater.inflate(R.layout.tel_set_time, container, false);

		titlebar = (RelativeLayout) view.findViewById(R.id.titlebar);
		back = (ImageButton) titlebar.findViewById(R.id.title_img);
		add = (ImageButton) titlebar.findViewById(R.id.imgbtn_titlebar_home);
		title = (TextView) titlebar.findViewById(R.id.tv_acitvity_title);

		title.setText("时间设置");
		back.setImageResource(R.drawable.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		
		timePicker1=(TimePicker) view.findViewById(R.id.timePicker1);
		// Both pickers display a 24-hour clock, so what the user sees matches the "HH:mm" values
		// that are saved and prefilled.
		timePicker1.setIs24HourView(true);
		timePicker2=(TimePicker) view.findViewById(R.id.timePicker2);
		timePicker2.setIs24HourView(true);
		
		checkBox1=(CheckBox) view.findViewById(R.id.checkBox1);
		checkBox2=(CheckBox) view.findViewById(R.id.checkBox2);
		checkBox3=(CheckBox) view.findViewById(R.id.checkBox3);
		checkBox4=(CheckBox) view.findViewById(R.id.checkBox4);
		checkBox5=(CheckBox) view.findViewById(R.id.checkBox5);
		checkBox6=(CheckBox) view.findViewById(R.id.checkBox6);
		checkBox7=(CheckBox) view.findViewById(R.id.checkBox7);
		
		checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});

		delete=(Button) view.findViewById(R.id.delete);
		delete.setVisibility(View.GONE);
		delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Delete sends the id as plain calltimeID, whereas edit sends it as
				// cltCallTime.calltimeID. The reply reaches mhandler as what 3.
				new Thread() {
                    @Override
                    public void run() {
                    	HashMap<String, String> param = new HashMap<String, String>();
            			param.put("resultType", "json");
            			param.put("token", PublicParams.Token);
            			param.put("calltimeID",callTimeID);
            			JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/consult/callTimeDelete?",param, null);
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
				// Hour and minute are zero-padded to two digits, so 9:05 becomes "09:05". Both
				// strings therefore always have the fixed "HH:mm" form that the prefill below
				// splits on ":".
				final String starttime=String.format("%02d", timePicker1.getCurrentHour())+":"+String.format("%02d", timePicker1.getCurrentMinute());
				final String endtime=String.format("%02d", timePicker2.getCurrentHour())+":"+String.format("%02d", timePicker2.getCurrentMinute());
				// Each checked box adds its label followed by a comma, in box order 1 to 7. With
				// boxes 1 and 3 checked the buffer becomes "<label1>,<label3>,". The prefill below
				// maps 周一 to 周日 onto boxes 1 to 7, so a saved week only reloads correctly when the
				// box labels are those day names.
				StringBuffer sb = new StringBuffer();
				if (checkBox1.isChecked()) {
					sb.append(checkBox1.getText().toString()).append(",");
				}
				if (checkBox2.isChecked()) {
					sb.append(checkBox2.getText().toString()).append(",");
				}
				if (checkBox3.isChecked()) {
					sb.append(checkBox3.getText().toString()).append(",");
				}
				if (checkBox4.isChecked()) {
					sb.append(checkBox4.getText().toString()).append(",");
				}
				if (checkBox5.isChecked()) {
					sb.append(checkBox5.getText().toString()).append(",");
				}
				if (checkBox6.isChecked()) {
					sb.append(checkBox6.getText().toString()).append(",");
				}
				if (checkBox7.isChecked()) {
					sb.append(checkBox7.getText().toString()).append(",");
				}
				// The request is sent only when TimeCompareUtil.CompareTime(starttime, endtime)
				// returns true. Otherwise the time-condition message is shown and nothing is sent.
				if (TimeCompareUtil.CompareTime(starttime, endtime)) {
					if (sb.toString().equals("")) {
						Utils.showToast(getActivity(), "您需要至少选择一天");
					} else {
						// Drops the trailing comma, so "a,b," becomes "a,b". The second empty
						// check catches the case where the only checked box has an empty label,
						// which leaves the buffer as a single comma.
						final String week=sb.toString().substring(0, sb.length()-1);
						if (week.equals("")) {
							Utils.showToast(getActivity(), "您需要至少选择一天");
						} else {
							//添加
							if (callTimeID==null) {
								new Thread() {
									@Override
									public void run() {
										HashMap<String, String> param = new HashMap<String, String>();
										param.put("resultType", "json");
										param.put("token", PublicParams.Token);
										param.put("startTime", starttime);
										param.put("endTime", endtime);
										param.put("week",week);
										
										JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/consult/callTimeAdd?", param, null);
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
										param.put("cltCallTime.calltimeID", callTimeID);
										param.put("cltCallTime.startTime", starttime);
										param.put("cltCallTime.endTime", endtime);
										param.put("cltCallTime.week",week);
										
										JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/consult/callTimeEdit?", param, null);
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
				} else {
					Utils.showToast(getActivity(), "您选择的时间不满足条件");
				}
			}
		});
		//修改设置
		if (data!=null) {
			delete.setVisibility(View.VISIBLE);
			String[] time = data.get("startTime").toString().split(":");
			timePicker1.setCurrentHour(Integer.valueOf(time[0]));
			timePicker1.setCurrentMinute(Integer.valueOf(time[1]));
			String[] time2 = data.get("endTime").toString().split(":");
			timePicker2.setCurrentHour(Integer.valueOf(time2[0]));
			timePicker2.setCurrentMinute(Integer.valueOf(time2[1]));
			String[] week = data.get("week").toString().split(",");
			for (int i = 0; i < week.length; i++) {
				if (week[i].equals("周一")) {
					checkBox1.setChecked(true);
				} else if (week[i].equals("周二")) {
					checkBox2.setChecked(true);
				} else if (week[i].equals("周三")) {
					checkBox3.setChecked(true);
				} else if (week[i].equals("周四")) {
					checkBox4.setChecked(true);
				} else if (week[i].equals("周五")) {
					checkBox5.setChecked(true);
				} else if (week[i].equals("周六")) {
					checkBox6.setChecked(true);
				} else if (week[i].equals("周日")) {
					checkBox7.setChecked(true);
				}
			}
		}

		return view;
	}

}
