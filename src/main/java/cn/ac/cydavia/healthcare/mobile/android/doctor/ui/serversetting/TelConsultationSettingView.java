/*
 * Builds the content of a TabHost tab for phone consultation settings. It embeds SetTelFragment
 * for the phone numbers and shows two server-loaded lists: fee entries with duration and fee, and
 * time slots with week, start and end. Tapping a row or an add button opens TelSetFeeFragment or
 * TelSetTimeFragment in the main container. The owning fragment is hidden and the transaction goes
 * on the back stack, so Back returns to the settings. getData loads both lists on parallel
 * threads, and mhandler replaces each list and refreshes its adapter.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.serversetting;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.NoScrollListview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TelConsultationSettingView implements TabHost.TabContentFactory,View.OnClickListener
{

	private TextView telphone,telphone1,telphone2;
	private RelativeLayout set_telphone,rl_button2,rl_button3;
	private Button button1,button2,button3;
	private NoScrollListview noScrollListview1,noScrollListview2;
	/**
	 * Both lists are replaced wholesale by the handler; the adapters read these fields on every
	 * call, so swapping the reference and notifying is enough to refresh them.
	 */
	private List<Map<String, Object>> feeList = new ArrayList<Map<String,Object>>();
	private List<Map<String, Object>> timeList = new ArrayList<Map<String,Object>>();
	private FeeListAdapter feeadapter = new FeeListAdapter();
	private TimeListAdapter timeadapter = new TimeListAdapter();
	private ConsultationServerSettingMainFargment consultationServerSettingMainFargment;
	/**
	 * The owning fragment supplies the activity, the fragment manager and the fragment that is
	 * hidden whenever an edit screen opens.
	 */
	public TelConsultationSettingView(
			ConsultationServerSettingMainFargment consultationServerSettingMainFargment) {
		this.consultationServerSettingMainFargment = consultationServerSettingMainFargment;
	}

	@Override
	public View createTabContent(String tab) {
		View view = LayoutInflater.from(consultationServerSettingMainFargment.getActivity()).inflate(R.layout.tel_consultation_setting_view, null);
		FragmentManager fm = consultationServerSettingMainFargment.getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// A new SetTelFragment is added under tag "tel" each time the tab content is created.
		// commit only schedules the transaction, so the fragment is attached after this view has
		// been returned.
		transaction.add(R.id.tel_set_phone, new SetTelFragment(), "tel");
		transaction.commit();
		button1 = (Button)view.findViewById(R.id.button1);
		button2 = (Button)view.findViewById(R.id.button2);
		button3 = (Button)view.findViewById(R.id.button3);
		rl_button2 = (RelativeLayout)view.findViewById(R.id.rl_button2);
		rl_button3 = (RelativeLayout)view.findViewById(R.id.rl_button3);
		button2.setOnClickListener(this);
		rl_button2.setOnClickListener(this);
		button3.setOnClickListener(this);
		rl_button3.setOnClickListener(this);
		noScrollListview1 = (NoScrollListview)view.findViewById(R.id.noScrollListview1);
		noScrollListview2 = (NoScrollListview)view.findViewById(R.id.noScrollListview2);
		noScrollListview1.setAdapter(feeadapter);
		noScrollListview2.setAdapter(timeadapter);
		noScrollListview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FragmentManager fm = consultationServerSettingMainFargment.getFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				// The tapped row's telSEQ is passed as a string so the fee screen edits that
				// entry; the add button uses the constructor without it.
				transaction.add(R.id.server_setting_main_fragment,new TelSetFeeFragment(TelConsultationSettingView.this,feeList.get(position).get("telSEQ").toString()));
				// Hiding the owner and adding to the back stack means popping the stack removes
				// the edit screen and shows the settings again.
				transaction.hide(consultationServerSettingMainFargment);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});
		
		noScrollListview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FragmentManager fm = consultationServerSettingMainFargment.getFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				// The whole row map for the tapped time slot is handed to the edit screen.
				transaction.add(R.id.server_setting_main_fragment,new TelSetTimeFragment(TelConsultationSettingView.this,timeList.get(position)));
				transaction.hide(consultationServerSettingMainFargment);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});
		getData();
		return view;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Falls through, so button2 and its surrounding row both open a new fee entry.
		case R.id.button2:
			
		case R.id.rl_button2:
			FragmentManager fm = consultationServerSettingMainFargment.getFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(R.id.server_setting_main_fragment,new TelSetFeeFragment(TelConsultationSettingView.this));
			transaction.hide(consultationServerSettingMainFargment);
			transaction.addToBackStack(null);
			transaction.commit();
			break;
			
		// The row and the button share one case and both open a new time-slot entry.
		case R.id.rl_button3:
		case R.id.button3:
			FragmentManager fm5 = consultationServerSettingMainFargment.getFragmentManager();
			FragmentTransaction transaction5 = fm5.beginTransaction();
			transaction5.add(R.id.server_setting_main_fragment,new TelSetTimeFragment(TelConsultationSettingView.this));
			transaction5.hide(consultationServerSettingMainFargment);
			transaction5.addToBackStack(null);
			transaction5.commit();
			break;
		}
	}
	/**
	 * Starts two independent requests, callFeeList and callTimeList. Their replies may arrive in
	 * either order, and each updates only its own list. It can be called again to reload both
	 * lists.
	 */
	public void getData()
	{
		new Thread()
		{
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				JSONObject json =HttpHelper.HttpGetConnHelp(consultationServerSettingMainFargment.getActivity(),"/api/doctor/consult/callFeeList?", param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				// Codes 1 and 2 are local to this object's handler and select which list the reply
				// fills.
				msg.what  = 1;
				msg.obj = map;
				mhandler.sendMessage(msg);
			};
		}.start();
		new Thread()
		{
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				JSONObject json =HttpHelper.HttpGetConnHelp(consultationServerSettingMainFargment.getActivity(),"/api/doctor/consult/callTimeList?", param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what  = 2;
				msg.obj = map;
				mhandler.sendMessage(msg);
			};
		}.start();
	}
	/**
	 * A retCode of 0 shows the server's retMsg as a toast. A retCode of 1 parses "data" as a map
	 * and its "list" entry as the new rows. Any other retCode is ignored.
	 */
	private Handler mhandler = new Handler()
	{
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if(((Map<String, Object>)msg.obj).get("retCode").equals(0))
					Utils.showToast(consultationServerSettingMainFargment.getActivity(), ((Map<String, Object>)msg.obj).get("retMsg").toString());
				else if(((Map<String, Object>)msg.obj).get("retCode").equals(1))
				{
					Map<String, Object> map = JSONUtil.getMap(((Map<String, Object>)msg.obj).get("data").toString());
					feeList = JSONUtil.getList(map.get("list").toString());
					feeadapter.notifyDataSetChanged();
				}
				break;
			case 2:
				if(((Map<String, Object>)msg.obj).get("retCode").equals(0))
					Utils.showToast(consultationServerSettingMainFargment.getActivity(), ((Map<String, Object>)msg.obj).get("retMsg").toString());
				else if(((Map<String, Object>)msg.obj).get("retCode").equals(1))
				{
					Map<String, Object> map = JSONUtil.getMap(((Map<String, Object>)msg.obj).get("data").toString());
					timeList = JSONUtil.getList(map.get("list").toString());
					timeadapter.notifyDataSetChanged();
				}
				break;
			}
		};
	};
	/**
	 * Inflates a new row on every getView call without reusing convertView. The row shows the
	 * duration with a minutes suffix and the fee with a yuan suffix; for example, duration 15 and
	 * fee 20 give "15分钟" and "20元".
	 */
	private class FeeListAdapter extends BaseAdapter
	{

		@Override
		public int getCount() {
			return feeList.size();
		}

		@Override
		public Object getItem(int position) {
			return feeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(consultationServerSettingMainFargment.getActivity()).inflate(R.layout.list_click_adapter, null);
			TextView textView1 = (TextView)view.findViewById(R.id.textView1);
			TextView textView2 = (TextView)view.findViewById(R.id.textView2);
			textView1.setText(feeList.get(index).get("duration").toString()+"分钟");
			textView2.setText(feeList.get(index).get("fee").toString()+"元");
			return view;
		}
		
	}
	/**
	 * Each row shows the "week" value, then startTime and endTime joined by a long dash; every row
	 * must carry all three keys, because toString is called on each lookup.
	 */
	private class TimeListAdapter extends BaseAdapter
	{

		@Override
		public int getCount() {
			return timeList.size();
		}

		@Override
		public Object getItem(int position) {
			return timeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(consultationServerSettingMainFargment.getActivity()).inflate(R.layout.list_click_adapter, null);
			TextView textView1 = (TextView)view.findViewById(R.id.textView1);
			TextView textView2 = (TextView)view.findViewById(R.id.textView2);
			textView1.setText(timeList.get(index).get("week").toString());
			textView2.setText(timeList.get(index).get("startTime").toString()+"——"+timeList.get(index).get("endTime").toString());
			return view;
		}
		
	}
}
