/*
 * Builds the content of a tab that lists SMS templates loaded from the server, with an edit button
 * and a delete button on each row. Network calls run on background threads and post their parsed
 * JSON maps to mhandler, which updates the screen: message code 2 carries the list, 3 carries a
 * delete result, and 1 carries a save result. datalist is the state shared between mhandler, which
 * replaces it, and MyAdapter, which reads it for every row. A successful save or delete triggers
 * getDataList again, so the list is always reloaded from the server and never patched locally.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.aboutbedmanagement;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

/**
 * 短信模板列表
 * 
 */
public class SMSTemplateList implements TabHost.TabContentFactory {

	/**
	 * Serves as the Context for views and HTTP calls, and also supplies the fragment manager for
	 * editing and onBackPressed after a save.
	 */
	private AboutBedManagementMainActivity context;
	MyAdapter adapter = new MyAdapter();
	/**
	 * Replaced as a whole by message code 2 and never changed in place, so the adapter sees a new
	 * list only after notifyDataSetChanged.
	 */
	List<Map<String, Object>> datalist = new ArrayList<Map<String, Object>>();

	public SMSTemplateList(AboutBedManagementMainActivity context) {
		this.context = context;
	}

	@Override
	public View createTabContent(String tag) {
		// The adapter is attached before the fetch starts, so the reply handled in mhandler can
		// repaint this ListView.
		ListView view = new ListView(context);
		view.setAdapter(adapter);
		getDataList();
		return view;
	}

	/**
	 * A Handler built with no Looper argument binds to the Looper of the thread that constructs
	 * this object, and the UI calls in handleMessage depend on that being the main thread.
	 */
	public Handler mhandler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// Only a saved template closes the edit fragment; a refused one stays open with
				// what was typed. equals(0) and equals(1) match only Integer values, so any other
				// retCode leaves the screen as it is without a message.
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(context, ((Map<String, Object>) msg.obj)
							.get("retMsg").toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					context.onBackPressed();
					Utils.showToast(context, "保存成功");
					getDataList();
				}

				break;
			case 2:
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(context, ((Map<String, Object>) msg.obj)
							.get("retMsg").toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					Map<String, Object> map = JSONUtil
							.getMap(((Map<String, Object>) msg.obj).get("data")
									.toString());

					// Each item is expected to carry templateName, templateContent, isEffective,
					// objCodeName and templateID, which getView and the row buttons read.
					datalist = JSONUtil.getList(map.get("list").toString());
					adapter.notifyDataSetChanged();

				}
				break;
			case 3:
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(context, ((Map<String, Object>) msg.obj)
							.get("retMsg").toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					// The row is not removed locally; the whole list is fetched again so it
					// matches the server.
					Utils.showToast(context, "删除成功");
					getDataList();
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Always asks for page 1 with a page size of 20, and no other page is ever requested.
	 */
	public void getDataList() {
		new Thread() {
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("pageNumber", "1");
				param.put("pageSize", "20");

				JSONObject json = HttpHelper
						.HttpGetConnHelp(
								context,
								"/api/doctor/orderBedManage/smsTemplate?",
								param, null);

				// The reply is handed to mhandler as code 2, so UI work happens on the handler's
				// thread and not on this one.
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = 2;
				msg.obj = map;
				mhandler.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * The view fields are scratch slots that are overwritten on every getView call, so they only
	 * ever refer to the most recently built row.
	 */
	private class MyAdapter extends BaseAdapter {
		LinearLayout addSMS;
		EditText title;
		EditText notes;
		TextView objCode;
		TextView isEffective;

		public MyAdapter() {

		}

		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return datalist.size();
		}

		@Override
		public Object getItem(int position) {
			return datalist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view;
			// convertView is ignored and a fresh row is inflated each time, so each row's
			// listeners capture only their own position.
			view = LayoutInflater.from(context).inflate(
					R.layout.sms_adapter, null);
			addSMS = (LinearLayout) view.findViewById(R.id.add);
			title = (EditText) addSMS.findViewById(R.id.title);
			notes = (EditText) addSMS.findViewById(R.id.notes);
			objCode = (TextView) addSMS.findViewById(R.id.objCode);
			isEffective = (TextView) addSMS.findViewById(R.id.isEffective);
			title.setText(datalist.get(position).get("templateName").toString());
			notes.setText(datalist.get(position).get("templateContent")
					.toString());
			// The flag is compared as text, so "true" shows 是 and "false" shows 否, while any other
			// value leaves the layout's default text.
			if (datalist.get(position).get("isEffective").toString()
					.equals("true")) {
				isEffective.setText("是");
			} else if (datalist.get(position).get("isEffective").toString()
					.equals("false")) {
				isEffective.setText("否");
			}
			objCode.setText(datalist.get(position).get("objCodeName")
					.toString());
			// The EditTexts are made non-focusable so the row only displays data; editing happens
			// in ReWriteSMSFragment.
			title.setFocusable(false);
			notes.setFocusable(false);
			Button button1 = (Button)view.findViewById(R.id.button1);
			Button button2 = (Button)view.findViewById(R.id.button2);
			
			button1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FragmentManager fm = context.getFragmentManager();
					FragmentTransaction transaction = fm.beginTransaction();
					ReWriteSMSFragment ReWriteSMS = new ReWriteSMSFragment();
					// The row's own map is passed to the fragment, which is added to the back
					// stack so that context.onBackPressed() after a save removes it.
					ReWriteSMS.setData(datalist.get(position));
					transaction.add(R.id.about_bed_main_fragment,
							ReWriteSMS);
					transaction.addToBackStack(null);

					transaction.commit();
				}
			});
			
			button2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Sends the row's templateID to the delete endpoint, and the result reaches
					// mhandler as code 3.
					new Thread() {
						public void run() {
							HashMap<String, String> param = new HashMap<String, String>();
							param.put("resultType", "json");
							param.put("token", PublicParams.Token);
							param.put("id", datalist.get(position).get("templateID").toString());

							JSONObject json = HttpHelper
									.HttpGetConnHelp(
											context,
											"/api/doctor/orderBedManage/smsTemplateDelete?",
											param, null);

							Map<String, Object> map = JSONUtil.getMap(json.toString());
							Message msg = mhandler.obtainMessage();
							msg.what = 3;
							msg.obj = map;
							mhandler.sendMessage(msg);
						};
					}.start();
				}
			});
			return view;
		}

	}
}
