/*
 * Supplies the picture-text consultation tab: a list of the doctor's online consultation offers
 * fetched from the server, plus an Add button. getData performs the request on a worker thread and
 * sends the parsed reply to mhandler, which swaps in a new dataList on the main thread and
 * notifies listAdapter. Tapping Add opens an empty SetPicConsultationFragment, and tapping a row
 * opens one with that row's map. In both cases the editor is placed in the main container while
 * the settings fragment is hidden, and a back-stack entry restores it on Back.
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
import android.widget.ListView;
import android.widget.TabHost;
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

public class PicConsultationSettingView implements TabHost.TabContentFactory {
	ConsultationServerSettingMainFargment consultationServerSettingMainFargment;
	ListView listView1;
	Button add;
	/**
	 * The adapter reads the dataList field on every call, so replacing the list reference and
	 * calling notifyDataSetChanged refreshes the rows.
	 */
	listAdapter adapter = new listAdapter();
	List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
	/**
	 * The suppression covers the unchecked casts of msg.obj to Map inside handleMessage.
	 */
	@SuppressWarnings("unchecked")
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// A retCode of 0 shows retMsg as a toast, and 1 unwraps data then its list into
				// dataList. Because equals(0) compares against an Integer, a Long or String
				// retCode matches neither branch.
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(
							consultationServerSettingMainFargment.getActivity(),
							((Map<String, Object>) msg.obj).get("retMsg")
									.toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					Map<String, Object> map = JSONUtil
							.getMap(((Map<String, Object>) msg.obj).get("data")
									.toString());
					dataList = JSONUtil.getList(map.get("list").toString());
					adapter.notifyDataSetChanged();
				}
				break;
			case 2:
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(
							consultationServerSettingMainFargment.getActivity(),
							((Map<String, Object>) msg.obj).get("retMsg")
							.toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data")
							.toString());

				}
				break;

			default:
				break;
			}
		};
	};

	public PicConsultationSettingView(
			ConsultationServerSettingMainFargment consultationServerSettingMainFargment) {
		this.consultationServerSettingMainFargment = consultationServerSettingMainFargment;
	}

	@Override
	public View createTabContent(String tag) {
		// A null parent is used because TabHost attaches the returned view itself.
		View view = LayoutInflater.from(
				consultationServerSettingMainFargment.getActivity()).inflate(
				R.layout.pic_consultation_setting_view, null);

		add = (Button) view.findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentManager fm = consultationServerSettingMainFargment
						.getFragmentManager();
				// Adding the editor and hiding this tab's host fragment in one transaction, with
				// addToBackStack, means a single Back undoes both.
				FragmentTransaction transaction1 = fm.beginTransaction();
				SetPicConsultationFragment setPicConsultationFragment = new SetPicConsultationFragment(
						PicConsultationSettingView.this);
				transaction1.add(R.id.server_setting_main_fragment,
						setPicConsultationFragment);
				transaction1
						.hide(consultationServerSettingMainFargment);
				transaction1.addToBackStack(null);
				transaction1.commit();
				
			}
		});
		listView1 = (ListView) view.findViewById(R.id.listView1);
		listView1.setAdapter(adapter);
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FragmentManager fm = consultationServerSettingMainFargment
						.getFragmentManager();
				FragmentTransaction transaction1 = fm.beginTransaction();
				// The tapped row's map goes to the editor so that it can show the existing offer;
				// position maps straight into dataList.
				SetPicConsultationFragment setPicConsultationFragment = new SetPicConsultationFragment(
						PicConsultationSettingView.this,dataList.get(position));
				transaction1.add(R.id.server_setting_main_fragment,
						setPicConsultationFragment);
				transaction1
						.hide(consultationServerSettingMainFargment);
				transaction1.addToBackStack(null);
				transaction1.commit();

			}

		});
		// Every creation of the tab content starts a fresh fetch, and the list is empty until it
		// returns.
		getData();
		return view;
	}

	public void getData() {
		new Thread() {
			public void run() {
				HashMap<String, String> parass = new HashMap<String, String>();
				parass.put("resultType", "json");
				parass.put("token", PublicParams.Token);
				// The token from PublicParams authenticates the request, and resultType asks for a
				// JSON reply.
				JSONObject obj = HttpHelper.HttpGetConnHelp(
						consultationServerSettingMainFargment.getActivity(),
						"/api/doctor/consult/onlineList?", parass, null);
				Map<String, Object> map = JSONUtil.getMap(obj.toString());
				// obtainMessage gives a Message already targeted at mhandler, so sendMessage
				// delivers it on the main thread.
				Message msg = mhandler.obtainMessage();
				msg.what = 1;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}

	private class listAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row is inflated fresh from setting_list_adapter and filled from the map at that
			// position.
			View v = LayoutInflater.from(
					consultationServerSettingMainFargment.getActivity())
					.inflate(R.layout.setting_list_adapter, null);
			TextView id = (TextView) v.findViewById(R.id.id);
			TextView textView = (TextView) v.findViewById(R.id.textView);
			TextView time = (TextView) v.findViewById(R.id.time);
			// Numbering starts at 1 from the position, so the third row reads "图文咨询服务-3".
			id.setText("图文咨询服务-" + (position + 1));
			// With times 5 and fee 30, the middle line reads "5次\t30元", and createTime is shown as
			// given.
			textView.setText(dataList.get(position).get("times").toString()+"次"
					+ "\t"
					+ dataList.get(position).get("fee").toString()
					+"元");

			time.setText(dataList.get(position).get("createTime").toString());
			return v;
		}
	}
}
