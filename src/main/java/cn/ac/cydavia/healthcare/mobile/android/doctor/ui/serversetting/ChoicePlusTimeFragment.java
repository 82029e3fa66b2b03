/*
 * Loading and saving each run a blocking request on a worker thread and post the resulting Map to
 * mhandler. All field and view changes happen in mhandler on the main thread. A save only works
 * after a load has filled timeList and the saved type, place and notes. It also relies on list row
 * i being timeList entry i, since the checked rows are mapped back to keys by position.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.serversetting;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
 * 选择面询（加号）时间。可选时间来自 /api/doctor/plusSet/index 的 plusTimeMap（每项 key 为时间编号、
 * value 为显示文字），已选的编号即 PlusSetFragment 传来的 times。保存时和 PlusSetFragment 一样调用
 * saveOrUpdate，带上已保存的类型、地点、备注，另加 times（所选编号以逗号连接）。成功后返回并让 frag 重新加载。
 */
public class ChoicePlusTimeFragment extends Fragment {
	/**
	 * View references from the inflated layout, valid only while this fragment's view exists.
	 */
	RelativeLayout titlebar;
	ImageButton back, add;
	TextView title;
	ListView listView;
	Button save;
	/**
	 * Screen to reload after a successful save. It is null when the framework builds this fragment
	 * with the no-argument constructor.
	 */
	PlusSetFragment frag;
	/**
	 * 已选时间的编号；PlusSetFragment 尚未加载完成时为 null，此时用本页加载到的 times。
	 */
	String[] times;
	/**
	 * Rows of plusTimeMap, each holding key and value. Position i here is also ListView row i,
	 * which both saveTimes and the tick loop depend on.
	 */
	private List<Map<String, Object>> timeList = new ArrayList<Map<String, Object>>();
	/**
	 * Saved consultation info, empty until a load succeeds. saveTimes refuses to run while
	 * plustype or place is empty.
	 */
	private String plusInfoID = "";
	private String plustype = "";
	private String place = "";
	private String notes = "";

	/**
	 * Framework constructor. It leaves frag and times null, so the selection comes from the load
	 * reply and nothing is reloaded after saving.
	 */
	public ChoicePlusTimeFragment() {
	}

	/**
	 * Takes the screen to reload and the keys to pre-tick.
	 */
	ChoicePlusTimeFragment(PlusSetFragment frag, String[] times) {
		this.frag = frag;
		this.times = times;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.choice_plus_time, container, false);
		titlebar = (RelativeLayout) view.findViewById(R.id.titlebar);
		back = (ImageButton) titlebar.findViewById(R.id.title_img);
		add = (ImageButton) titlebar.findViewById(R.id.imgbtn_titlebar_home);
		title = (TextView) titlebar.findViewById(R.id.tv_acitvity_title);
		title.setText("面询时间");
		back.setImageResource(R.drawable.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		listView = (ListView) view.findViewById(R.id.listView1);
		// Multiple-choice mode lets isItemChecked and setItemChecked track the selection without a
		// custom adapter.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Stays visible until an adapter with rows is set, so an empty plusTimeMap leaves it
		// showing.
		listView.setEmptyView(view.findViewById(R.id.empty));
		save = (Button) view.findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveTimes();
			}
		});
		// Every view creation starts a fresh load, so a recreated view is rebuilt from the server.
		getData();
		return view;
	}

	/**
	 * 读取可选时间和已保存的面询信息
	 */
	private void getData() {
		new Thread() {
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				// Blocking request, hence the thread; the reply is posted as what 1.
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/plusSet/index?", param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = 1;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * For example, if the checked rows have keys 3 and 5, chosen becomes "3,5".
	 */
	private void saveTimes() {
		// 面询类型和地点是 saveOrUpdate 的必填项，要先在面询设置页保存
		if (plustype.equals("") || place.equals("")) {
			Utils.showToast(getActivity(), "请先保存面询地点和面询类型");
			return;
		}
		StringBuffer sb = new StringBuffer();
		// Walks timeList and the ListView together. This only lines up because the adapter labels
		// were built from timeList in the same order.
		for (int i = 0; i < timeList.size(); i++) {
			if (listView.isItemChecked(i)) {
				sb.append(timeList.get(i).get("key").toString()).append(",");
			}
		}
		// With no rows checked, nothing is sent.
		if (sb.length() == 0) {
			Utils.showToast(getActivity(), "请至少选择一个时间");
			return;
		}
		// Drops the trailing comma, so "3,5," becomes "3,5".
		final String chosen = sb.substring(0, sb.length() - 1);
		new Thread() {
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("plusInfo.plusType", plustype);
				param.put("plusInfo.place", place);
				param.put("plusInfo.notes", notes);
				// With no saved id, the request names no existing record.
				if (!plusInfoID.equals("")) {
					param.put("plusInfo.plusInfoID", plusInfoID);
				}
				param.put("times", chosen);
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/plusSet/saveOrUpdate?", param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				// The reply goes to the what 2 branch of mhandler.
				msg.what = 2;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * what 1：加载结果；what 2：保存结果
	 */
	public Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// retCode is compared as a boxed Integer: 0 shows the server message and 1 applies
				// the data. Other values do nothing.
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
					Map<String, Object> map = JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data").toString());
					// plusTimeMap is parsed as a list of key/value maps. A failed parse becomes an
					// empty list rather than null.
					List<Map<String, Object>> list = JSONUtil.getList(map.get("plusTimeMap").toString());
					timeList = list != null ? list : new ArrayList<Map<String, Object>>();
					// The saved fields are copied only when plusInfo parses to a map; otherwise
					// they stay empty and saving stays blocked.
					Map<String, Object> plusInfoMap = JSONUtil.getMap(map.get("plusInfo").toString());
					if (plusInfoMap != null) {
						plusInfoID = plusInfoMap.get("plusInfoID").toString();
						plustype = plusInfoMap.get("plusType").toString();
						place = plusInfoMap.get("place").toString();
						notes = plusInfoMap.get("notes").toString();
					}
					// 与 PlusSetFragment 相同的拆分方式："[a,b]" 得到 {"a","b"}
					if (times == null) {
						// Used only when no selection was passed in. A reply such as "[3, 5]"
						// splits into {"3", " 5"}, which is why the match below trims each entry.
						times = map.get("times").toString().replace("[", "").replace("]", "").split(",");
					}
					// The reply can arrive after the fragment is detached. In that case the fields
					// are still updated but the list is not touched.
					if (getActivity() == null) {
						break;
					}
					List<String> labels = new ArrayList<String>();
					for (int i = 0; i < timeList.size(); i++) {
						labels.add(timeList.get(i).get("value").toString());
					}
					// Labels are built in timeList order, so list row i is timeList entry i.
					listView.setAdapter(new ArrayAdapter<String>(getActivity(),
							android.R.layout.simple_list_item_multiple_choice, labels));
					// 勾选已选的时间
					for (int i = 0; i < timeList.size(); i++) {
						// Compares each row key with every selected key; a duplicate key just
						// ticks the same row again.
						String key = timeList.get(i).get("key").toString();
						for (int j = 0; j < times.length; j++) {
							if (times[j].trim().equals(key)) {
								listView.setItemChecked(i, true);
							}
						}
					}
				}
				break;
			case 2:
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
					Utils.showToast(getActivity(), "保存成功");
					// Goes back first, then asks the previous screen to reload. Both steps are
					// skipped when the fragment is already detached.
					if (getActivity() != null) {
						getActivity().onBackPressed();
						if (frag != null) {
							frag.getData();
						}
					}
				}
				break;
			}
		}
	};
}
