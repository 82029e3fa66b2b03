/*
 * Shows the bed records from a bed-space search as list rows, with a per-bed action menu and a
 * button that opens an analysis popup for the whole response. setData must run before the view is
 * created, because the adapter reads dataList and the analysis popup reads datamap. The search
 * button adds a PreciseManagementFragment over this hidden fragment on the back stack; that form
 * later pops the entry and replaces the container with a new instance of this class. Each visible
 * menu action sends one GET request with the row's bedID on a background thread and reports
 * through mhandler with code 1.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.aboutbedmanagement;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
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

public class PreciseManagementListFragment extends Fragment {
	/**
	 * Starts empty, so an instance shown without setData lists zero rows.
	 */
	List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
	Button see_bed, search;
	Map<String, Object> datamap;

	public PreciseManagementListFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.about_bed_precise_management_list, container, false);
		ListView listView1 = (ListView) view.findViewById(R.id.listView1);
		listView1.setAdapter(new MyAdapter());
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		see_bed = (Button) view.findViewById(R.id.see_bed);
		see_bed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup receives the whole response map, not only the bed rows; it is null if
				// setData was never called.
				new BedAnalyzePopupWindow(getActivity()).show(see_bed, datamap);
			}
		});
		search = (Button) view.findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getActivity().getFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				// The list is hidden and the transaction is added to the back stack, so Back
				// restores this fragment unchanged. The form pops this same entry before it shows
				// its own results.
				PreciseManagementFragment Precisefrag = new PreciseManagementFragment(
						PreciseManagementListFragment.this);
				transaction.add(R.id.about_bed_setting_fragment, Precisefrag);
				transaction.hide(PreciseManagementListFragment.this);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});
		return view;
	}

	/**
	 * datamap must be non-null and must contain "bedInfos", whose string form is parsed into one
	 * map per row.
	 */
	public void setData(Map<String, Object> datamap) {
		this.datamap = datamap;
		dataList = JSONUtil.getList(datamap.get("bedInfos").toString());
	}

	/**
	 * Binds one row per dataList entry, reusing recycled rows through the ViewHolder stored as the
	 * row's tag.
	 */
	private class MyAdapter extends BaseAdapter {
		private class ViewHolder {
			TextView departmentName;
			TextView bedCode;
			TextView checkInTime;
			TextView checkOutTime;
			Button order;
			ImageView imageButton1;
			TextView bedState;
			// label texts from the layout, kept so recycled rows don't append twice
			String checkInTimeLabel;
			String checkOutTimeLabel;
			String bedStateLabel;
		}

		/**
		 * Shared across calls and reassigned on every getView, so it only refers to the row
		 * currently being bound.
		 */
		ViewHolder holder;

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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.bedsinformation_adapter, null);
				holder = new ViewHolder();

				holder.departmentName = (TextView) convertView
						.findViewById(R.id.departmentName);
				holder.bedCode = (TextView) convertView
						.findViewById(R.id.bedCode);
				holder.checkInTime = (TextView) convertView
						.findViewById(R.id.checkInTime);
				holder.checkOutTime = (TextView) convertView
						.findViewById(R.id.checkOutTime);
				holder.bedState = (TextView) convertView
						.findViewById(R.id.bedState);
				holder.imageButton1 = (ImageView) convertView
						.findViewById(R.id.imageButton1);
				holder.order = (Button) convertView.findViewById(R.id.order);
				// The label text is read once, while the row still holds its layout text. For
				// example, label L and value v always show L+v, even after the row has been
				// recycled several times.
				holder.checkInTimeLabel = holder.checkInTime.getText().toString();
				holder.checkOutTimeLabel = holder.checkOutTime.getText().toString();
				holder.bedStateLabel = holder.bedState.getText().toString();
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.departmentName.setText(dataList.get(position)
					.get("departmentName").toString());
			// For example, roomName "301" and bedCode "2" give "301 2床".
			holder.bedCode.setText(new StringBuilder(dataList.get(position)
					.get("roomName").toString()).append(" ").append(dataList
					.get(position).get("bedCode").toString()).append("床")
					.toString());
			holder.checkInTime.setText(holder.checkInTimeLabel
					+ dataList.get(position).get("checkInTime").toString());
			holder.checkOutTime
					.setText(holder.checkOutTimeLabel
							+ dataList.get(position).get("checkOutTime")
									.toString());
			holder.bedState.setText(holder.bedStateLabel
					+ dataList.get(position).get("bedState").toString());
			// The listener is replaced on every bind, so a recycled row always acts on the bedID
			// of the entry it now shows.
			holder.imageButton1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new MyPopupWindow().show(v,
							dataList.get(position).get("bedID").toString());
				}
			});
			// The order button is hidden on every row of this list.
			holder.order.setVisibility(View.GONE);
			return convertView;
		}
	}

	/**
	 * Centered action menu for one bed, sized to 80% of the screen width; on a 1080-pixel-wide
	 * screen that is 864 pixels.
	 */
	private class MyPopupWindow extends PopupWindow {
		PopupWindow myPW;
		String bedID;

		public void show(final View v, String id) {
			this.bedID = id;
			DisplayMetrics metric = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(metric);
			View layout = LayoutInflater.from(getActivity()).inflate(
					R.layout.about_bed_popupmenu, null);

			TextView menutitle = (TextView) layout.findViewById(R.id.menutitle);
			TextView textView1 = (TextView) layout.findViewById(R.id.textView1);
			TextView textView2 = (TextView) layout.findViewById(R.id.textView2);
			TextView textView3 = (TextView) layout.findViewById(R.id.textView3);
			TextView textView4 = (TextView) layout.findViewById(R.id.textView4);
			TextView textView5 = (TextView) layout.findViewById(R.id.textView5);
			// Only items 2 to 4 are visible. Items 1 and 5 are hidden, and their click listeners
			// are empty.
			textView1.setVisibility(View.GONE);
			textView5.setVisibility(View.GONE);
			menutitle.setText("操作");
			textView1.setText("换床");
			textView2.setText("明天拟出院");
			textView3.setText("出院");
			textView4.setText("入住");
			textView5.setText("增加");
			textView1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});
			textView2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sends this bed's id to the leaveTomorrow endpoint. This action, like
					// checkInToday and leave, reports to mhandler with code 1, so the toast does
					// not say which action it answers.
					new Thread() {
						@Override
						public void run() {
							HashMap<String, String> param = new HashMap<String, String>();
							param.put("resultType", "json");
							param.put("token", PublicParams.Token);
							param.put("id", bedID);
							JSONObject json = HttpHelper.HttpGetConnHelp(
									getActivity(),
									"/api/doctor/orderBedManage/leaveTomorrow?",
									param, null);
							Map<String, Object> map = JSONUtil.getMap(json
									.toString());
							Message msg = mhandler.obtainMessage();
							msg.what = 1;
							msg.obj = map;
							mhandler.sendMessage(msg);
						}
					}.start();
				}
			});
			// Same request shape as the item above, sent to the leave endpoint.
			textView3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new Thread() {
						@Override
						public void run() {
							HashMap<String, String> param = new HashMap<String, String>();
							param.put("resultType", "json");
							param.put("token", PublicParams.Token);
							param.put("id", bedID);
							JSONObject json = HttpHelper.HttpGetConnHelp(
									getActivity(),
									"/api/doctor/orderBedManage/leave?", param,
									null);
							Map<String, Object> map = JSONUtil.getMap(json
									.toString());
							Message msg = mhandler.obtainMessage();
							msg.what = 1;
							msg.obj = map;
							mhandler.sendMessage(msg);
						}
					}.start();
				}
			});
			// Same request shape again, sent to the checkInToday endpoint.
			textView4.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new Thread() {
						@Override
						public void run() {
							HashMap<String, String> param = new HashMap<String, String>();
							param.put("resultType", "json");
							param.put("token", PublicParams.Token);
							param.put("id", bedID);
							JSONObject json = HttpHelper.HttpGetConnHelp(
									getActivity(),
									"/api/doctor/orderBedManage/checkInToday?",
									param, null);
							Map<String, Object> map = JSONUtil.getMap(json
									.toString());
							Message msg = mhandler.obtainMessage();
							msg.what = 1;
							msg.obj = map;
							mhandler.sendMessage(msg);
						}
					}.start();
				}
			});
			textView5.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});

			// Focusable with an opaque white background and outside touches enabled, so taps
			// elsewhere go to the popup window rather than the screen beneath.
			myPW = new PopupWindow(layout, (int) (metric.widthPixels * 0.8),
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			myPW.setFocusable(true);
			myPW.setBackgroundDrawable(new ColorDrawable(Color.argb(255, 255,
					255, 255)));
			myPW.setOutsideTouchable(true);
			// A new window is built on every show(), so this check only guards the window just
			// created.
			if (!myPW.isShowing())
				myPW.showAtLocation(v, Gravity.CENTER, 0, 0);

		}
	}

	/**
	 * Handles only code 1. retCode 0 shows the server's retMsg, retCode 1 shows a fixed success
	 * text, and any other code does nothing; equals compares against a boxed Integer.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0))
					Utils.showToast(getActivity(),
							((Map<String, Object>) msg.obj).get("retMsg")
									.toString());
				else if (((Map<String, Object>) msg.obj).get("retCode").equals(
						1))
					Utils.showToast(getActivity(), "成功");
				break;
			}
		}
	};

}
