/*
 * Lets the user pick a date and a room, then fetches bed-space information for that date and room
 * and hands the result to a new PreciseManagementListFragment. Both network requests run on fresh
 * background threads, and each posts its parsed response map to mhandler, which is built with the
 * fragment. The room list is loaded when the view is created and fills rooms, which the room
 * drop-down then offers. Picking a room writes roomID, which the search thread reads; until a room
 * is picked it sends an empty string.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.GetTxtDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PreciseManagementFragment extends Fragment {
	/**
	 * Message codes that tell mhandler whether a map answers the rooms request or the bed-space
	 * search.
	 */
	public final int GET_DATA = 10000;
	public final int GET_DATA_MAP = 10001;
	TextView time, room;
	Button search;
	String str_time;
	String str_area;
	String str_room;
	/**
	 * Filled by the GET_DATA branch of mhandler; it only appends and never clears.
	 */
	List<String> rooms = new ArrayList<String>();

	public PreciseManagementFragment() {
	}

	/**
	 * Used by PreciseManagementListFragment when it opens this form over itself.
	 */
	PreciseManagementFragment(PreciseManagementListFragment frag) {
		this.frag = frag;
	}

	PreciseManagementListFragment frag;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(
				R.layout.about_bed_precise_management, container, false);
		time = (TextView) view.findViewById(R.id.time);
		room = (TextView) view.findViewById(R.id.room);
		// Today's date is the default search date, formatted as a four-digit year, two-digit month
		// and two-digit day joined by dashes.
		str_time = new SimpleDateFormat("yyyy-MM-dd")
				.format(System.currentTimeMillis());
		time.setText(str_time);
		time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The search thread reads the date back from this view's text, so whatever text
				// the view holds when search is tapped is what gets sent.
				new GetTxtDate(getActivity(), time);
			}
		});
		room.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new MyPopupWindow().show(v, rooms);
			}
		});

		search = (Button) view.findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request runs off the main thread, and its result only reaches the UI through
				// mhandler. bedState is always sent empty, and roomID is empty if no room was
				// picked.
				new Thread() {
					@Override
					public void run() {
						HashMap<String, String> param = new HashMap<String, String>();
						param.put("resultType", "json");
						param.put("token", PublicParams.Token);
						param.put("bedState", "");
						param.put("departmentID", PublicParams.departmentID);
						param.put("date", time.getText().toString());
						param.put("roomID", roomID);
						JSONObject json = HttpHelper.HttpGetConnHelp(
								getActivity(),
								"/api/doctor/orderBedManage/bedSpaceInfo?",
								param, null);
						Map<String, Object> map = JSONUtil.getMap(json
								.toString());
						Message msg = mhandler.obtainMessage();
						msg.what = GET_DATA_MAP;
						msg.obj = map;
						mhandler.sendMessage(msg);
					}
				}.start();
			}
		});
		// Each time the view is created, the department's rooms are requested again.
		getDataList();

		return view;
	}

	/**
	 * Shared by the drop-down, which sets it, and the search thread, which reads it.
	 */
	String roomID = "";

	public void getDataList() {
		new Thread() {
			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("departmentID", PublicParams.departmentID);
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/doctor/orderBedManage/rooms?", param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = GET_DATA;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}

	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_DATA:
				// equals(0) compares against a boxed Integer, so a branch matches only when the
				// parsed retCode is an Integer 0 or 1; any other code is ignored.
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0))
					Utils.showToast(getActivity(),
							((Map<String, Object>) msg.obj).get("retMsg")
									.toString());
				else if (((Map<String, Object>) msg.obj).get("retCode").equals(
						1)) {
					// The "data" value is parsed again as a list of maps, and each entry's roomID
					// becomes one drop-down option.
					List<Map<String, Object>> datalist = JSONUtil.getList(
							((Map<String, Object>) msg.obj).get("data")
									.toString());
					for (int i = 0; i < datalist.size(); i++) {
						rooms.add(datalist.get(i).get("roomID").toString());
					}
				}
				break;
			case GET_DATA_MAP:
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0))
					Utils.showToast(getActivity(),
							((Map<String, Object>) msg.obj).get("retMsg")
									.toString());
				else if (((Map<String, Object>) msg.obj).get("retCode").equals(
						1)) {
					Map<String, Object> datamap = JSONUtil
							.getMap(((Map<String, Object>) msg.obj)
									.get("data").toString());
					// If the fragment is no longer attached there is no FragmentManager to use, so
					// the result is dropped.
					if (getActivity() == null)
						break;
					FragmentManager fm = getActivity().getFragmentManager();
					// Popping first undoes the transaction that added this form over the hidden
					// list. The container is then replaced by a new list fragment, whose data is
					// set before commit so its onCreateView can read it.
					fm.popBackStack();
					PreciseManagementListFragment Precisefrag = new PreciseManagementListFragment();
					Precisefrag.setData(datamap);
					FragmentTransaction transaction = fm.beginTransaction();
					transaction.replace(R.id.about_bed_setting_fragment,
							Precisefrag);
					transaction.commit();
				}
				break;
			}

		};
	};

	/**
	 * Drop-down as wide as the anchor view, listing the strings it is given.
	 */
	private class MyPopupWindow extends PopupWindow {
		PopupWindow myPW;
		ListView listview;

		public void show(final View v, final List<String> list) {
			View layout = LayoutInflater.from(getActivity()).inflate(
					R.layout.list_activity, null);
			myPW = new PopupWindow(layout, v.getWidth(),
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			myPW.setFocusable(true);
			myPW.setBackgroundDrawable(new ColorDrawable(Color.argb(255, 255,
					255, 255)));
			myPW.setOutsideTouchable(true);

			listview = (ListView) layout.findViewById(R.id.listView1);
			listview.setAdapter(new ArrayAdapter<String>(getActivity(),
					R.layout.spinner_itme, list));
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					((TextView) v).setText(list.get(position));
					roomID = list.get(position);
					myPW.dismiss();
				}
			});
			// Each show() builds a new PopupWindow, so this check only guards against the window
			// it just made.
			if (!myPW.isShowing())
				myPW.showAsDropDown(v);

		}
	}

}
