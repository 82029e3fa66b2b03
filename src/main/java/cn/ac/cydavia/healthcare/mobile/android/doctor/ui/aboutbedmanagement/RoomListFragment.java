/*
 * Lists the department's rooms from the rooms endpoint and offers add, edit and delete for them.
 * Add and edit push an EditRoomMessage into bed_main_fragment on the back stack, passing this
 * fragment; edit also passes the row's roomID. Delete sends roomDelete on a worker thread, and on
 * success the handler shows a toast and calls getDataList again so the whole list reloads. Both
 * kinds of reply come back through mhandler, which swaps in the new data and refreshes the
 * adapter.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.aboutbedmanagement;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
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

/**
 * 房间数据列表
 */
public class RoomListFragment extends Fragment {
	RelativeLayout titlebar;
	ImageButton back, add;
	TextView title;
	NoScrollListview noScrollListview1;
	/**
	 * The adapter reads the datalist field on every call, so swapping the list reference and
	 * calling notifyDataSetChanged is enough to redraw.
	 */
	myAdapter adapter = new myAdapter();
	List<Map<String, Object>> datalist=new ArrayList<Map<String,Object>>();
	/**
	 * Message codes for mhandler: GET_DATA for the list reply, DEL_ROOM for the delete reply.
	 */
	public final int GET_DATA=10000;
	public final int DEL_ROOM=10001;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.room_list_fragment, container, false);
		titlebar = (RelativeLayout) view.findViewById(R.id.titlebar);
		back = (ImageButton) titlebar.findViewById(R.id.title_img);
		add = (ImageButton) titlebar.findViewById(R.id.imgbtn_titlebar_home);
		title = (TextView) titlebar.findViewById(R.id.tv_acitvity_title);
		title.setText("房间管理");
		back.setImageResource(R.drawable.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		add.setBackgroundResource(R.drawable.add);
		add.setVisibility(View.VISIBLE);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				// add rather than replace keeps this fragment underneath, and back returns to it.
				transaction.add(R.id.bed_main_fragment, new EditRoomMessage(
						RoomListFragment.this));
				transaction.addToBackStack(null);
				transaction.commit();
				
			}
		});
		noScrollListview1 = (NoScrollListview) view
				.findViewById(R.id.noScrollListview1);
		noScrollListview1.setAdapter(adapter);
		getDataList();
		return view;
	}
	/**
	 * Public, and this fragment is handed to EditRoomMessage, so code holding that reference can
	 * trigger a reload.
	 */
	public void getDataList(){
		new Thread() {
			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				// Limits the rooms to the department stored in PublicParams.
				param.put("departmentID", PublicParams.departmentID);
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/doctor/orderBedManage/rooms?",
						param, null);
				Map<String, Object> map = JSONUtil
						.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what =GET_DATA ;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_DATA:
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					// On failure the server's retMsg is shown, so a reply with retCode 0 must
					// carry retMsg.
					Utils.showToast(getActivity(),((Map<String, Object>) msg.obj).get("retMsg").toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					// Replaces the list instead of adding to it, so a reload never duplicates
					// rows.
					datalist= JSONUtil
							.getList(((Map<String, Object>) msg.obj).get("data").toString());
					adapter.notifyDataSetChanged();
					
					}
				break;
			case DEL_ROOM:
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(),((Map<String, Object>) msg.obj).get("retMsg").toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					Utils.showToast(getActivity(),"删除成功");
					// The list is fetched again rather than the row being removed locally.
					getDataList();
					}
				break;
			}
		}
	};
	private class myAdapter extends BaseAdapter {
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

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Each row is inflated fresh and convertView is ignored, so every row's listeners are
			// bound to its own position.
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.room_adapter, null);
			TextView room_name = (TextView) view.findViewById(R.id.room_name);
			TextView textView1 = (TextView) view.findViewById(R.id.textView1);
			TextView textView3 = (TextView) view.findViewById(R.id.textView3);
			room_name.setText(datalist.get(position).get("roomName").toString());
			textView1.setText(datalist.get(position).get("departmentName").toString());
			// For example, bedTypeName X and containNumber 2 give "X", a tab, then "2人".
			textView3.setText(datalist.get(position).get("bedTypeName").toString()+"\t"+datalist.get(position).get("containNumber").toString()+"人");
			Button edit_btn = (Button) view.findViewById(R.id.edit_btn);
			Button del_btn = (Button) view.findViewById(R.id.del_btn);
			edit_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentManager fm = getFragmentManager();
					FragmentTransaction transaction = fm.beginTransaction();
					// The constructor taking a roomID opens the room for editing; the add button
					// uses the one without it.
					transaction.add(R.id.bed_main_fragment, new EditRoomMessage(datalist.get(position).get("roomID").toString(),RoomListFragment.this));
					transaction.addToBackStack(null);
					transaction.commit();
				}
			});
			del_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new Thread() {
						@Override
						public void run() {
							HashMap<String, String> param = new HashMap<String, String>();
							param.put("resultType", "json");
							param.put("token", PublicParams.Token);
							// position is final and captured by the listener, so the roomID of the
							// clicked row is read when the delete runs.
							param.put("id",datalist.get(position).get("roomID").toString());
							JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
									"/api/doctor/orderBedManage/roomDelete?",
									param, null);
							Map<String, Object> map = JSONUtil
									.getMap(json.toString());
							Message msg = mhandler.obtainMessage();
							msg.what =DEL_ROOM ;
							msg.obj = map;
							mhandler.sendMessage(msg);
						}
					}.start();
				}
			});
			return view;
		}
	}
}
