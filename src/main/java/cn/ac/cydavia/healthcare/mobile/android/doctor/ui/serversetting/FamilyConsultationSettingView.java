/*
 * Supplies the family-doctor tab: it inflates the tab layout, embeds a SetTelFragment for the
 * phone setting, and lists the family-doctor service packages fetched from the server. getData
 * runs the request on a worker thread and posts the parsed reply to mhandler, which replaces
 * dataList on the main thread and tells listAdapter to redraw. The Add button and row taps both
 * open SetFimConsultationFragment in the main container over the hidden settings fragment; a row
 * tap passes that row's map. The back-stack entry brings the settings screen back on Back.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.serversetting;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

public class FamilyConsultationSettingView implements TabHost.TabContentFactory {
	TextView telphone, telphone1, telphone2;
	RelativeLayout set_telphone;
	Button add;
	ListView listView1;
	/**
	 * listAdapter reads the dataList field on every call, so reassigning dataList and then calling
	 * notifyDataSetChanged is enough to show new rows.
	 */
	listAdapter adapter = new listAdapter();
	List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
	ConsultationServerSettingMainFargment consultationServerSettingMainFargment;
	public FamilyConsultationSettingView(
			ConsultationServerSettingMainFargment consultationServerSettingMainFargment) {
		super();
		this.consultationServerSettingMainFargment = consultationServerSettingMainFargment;
	}
	@Override
	public View createTabContent(String tag) {
		// Inflated with a null parent because TabHost attaches the returned view to its content
		// frame itself.
		View view = LayoutInflater.from(
				consultationServerSettingMainFargment.getActivity()).inflate(
				R.layout.family_consultation_setting_view, null);
		FragmentManager fm = consultationServerSettingMainFargment
				.getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Bundle bundle = new Bundle();
		// The "fam_tel" tag is what the main fragment's tab listener uses to find this
		// SetTelFragment; "item" is read by SetTelFragment.
		bundle.putInt("item", 44);
		SetTelFragment setTelFragment = new SetTelFragment();
		setTelFragment.setArguments(bundle);
		transaction.add(R.id.fam_set_phone, setTelFragment,
				"fam_tel");
		// commit only schedules the transaction, so the fragment is not findable by tag until the
		// main thread runs it.
		transaction.commit();
		add = (Button) view.findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentManager fm = consultationServerSettingMainFargment
						.getFragmentManager();
				FragmentTransaction transaction1 = fm.beginTransaction();
				// Adding to server_setting_main_fragment while hiding the settings fragment,
				// inside one back-stack transaction, lets Back remove the editor and re-show
				// settings together.
				SetFimConsultationFragment setFimConsultationFragment = new SetFimConsultationFragment(
						FamilyConsultationSettingView.this);
				transaction1.add(R.id.server_setting_main_fragment,
						setFimConsultationFragment);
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
				// Position indexes dataList directly, matching getItemId, so the editor receives
				// the map of the row that was tapped.
				SetFimConsultationFragment setFimConsultationFragment = new SetFimConsultationFragment(
						FamilyConsultationSettingView.this,
						dataList.get(position));
				transaction1.add(R.id.server_setting_main_fragment,
						setFimConsultationFragment);
				transaction1
						.hide(consultationServerSettingMainFargment);
				transaction1.addToBackStack(null);
				transaction1.commit();

			}

		});
		// Loading starts each time this content is created, and the list stays empty until the
		// reply arrives.
		getData();
		return view;
	}
	/**
	 * A Handler built with no looper argument binds to the thread that constructs this object;
	 * that is the main thread during onCreateView, so handleMessage may touch views.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// A retCode of 0 shows the server's retMsg as a toast, and 1 parses data and takes
				// its list array as the new rows. equals(0) matches only an Integer, so a retCode
				// of another type or value is ignored.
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

	public void getData() {
		// The request runs off the main thread, and only the finished reply map crosses back
		// through mhandler with what = 1.
		new Thread() {
			public void run() {
				HashMap<String, String> parass = new HashMap<String, String>();
				parass.put("resultType", "json");
				parass.put("token", PublicParams.Token);
				JSONObject obj = HttpHelper.HttpGetConnHelp(
						consultationServerSettingMainFargment.getActivity(),
						"/api/doctor/consult/famList?", parass, null);
				Map<String, Object> map = JSONUtil.getMap(obj.toString());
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
			View v = LayoutInflater.from(
					consultationServerSettingMainFargment.getActivity())
					.inflate(R.layout.setting_list_adapter, null);
			TextView id = (TextView) v.findViewById(R.id.id);
			TextView textView = (TextView) v.findViewById(R.id.textView);
			TextView time = (TextView) v.findViewById(R.id.time);
			// For serviceNum 3, serviceDuration 6 and serviceFee 200, the row reads
			// "3人\t6个月\t200元", and the label for position 0 is "家庭医生服务-1".
			id.setText("家庭医生服务-" + (position + 1));
			textView.setText(dataList.get(position).get("serviceNum")
					.toString() +"人"+"\t"
					+ dataList.get(position).get("serviceDuration").toString()+"个月"
					+"\t"+dataList.get(position).get("serviceFee").toString()+"元");

			time.setText(dataList.get(position).get("createTime").toString());
			return v;
		}
	}
}
