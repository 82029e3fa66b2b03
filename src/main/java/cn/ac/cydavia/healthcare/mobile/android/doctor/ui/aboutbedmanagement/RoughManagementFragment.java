/*
 * Edits the bookable-bed quotas for each group in a list. Each entry of dataList gives a heading
 * under "key" and, under "value", a JSON list of quota rows that fill four EditTexts according to
 * roomTypeID. Each filled EditText is tagged with its rudeBedID, and a TextWatcher records its
 * text into bedInfoRudes under that ID. Save sends every recorded pair as indexed bedInfoRudes[i]
 * parameters. The list comes only from setData; this fragment requests none itself.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.aboutbedmanagement;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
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
 * 定额管理
 */
public class RoughManagementFragment extends Fragment{
	ListView listView;
	MyAdapter adapter;
	List<Map<String, Object>> dataList=new ArrayList<Map<String,Object>>();
	Button save;
	/**
	 * Maps rudeBedID to canOrderNum text; IDs are unique keys, so a later edit overwrites the
	 * earlier value.
	 */
	Map<String , String> bedInfoRudes=new HashMap<String, String>();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.about_bed_rough_management, container, false);
		listView=(ListView)view.findViewById(R.id.listView1);
		adapter=new MyAdapter();
		listView.setAdapter(adapter);
		save=(Button)view.findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread() {
					@Override
					public void run() {
						HashMap<String, String> param = new HashMap<String, String>();
						param.put("resultType", "json");
						param.put("token", PublicParams.Token);
						// i numbers the entries 0 to n-1 in the map's iteration order; with two
						// entries the keys are bedInfoRudes[0].rudeBedID,
						// bedInfoRudes[0].canOrderNum, then bedInfoRudes[1].rudeBedID and
						// bedInfoRudes[1].canOrderNum.
						int i=0;
						for ( Map.Entry<String, String> entry : bedInfoRudes.entrySet()) { 
						    System.out.println(entry.getKey()+"--->"+entry.getValue()); 
						    param.put("bedInfoRudes["+i+"].rudeBedID", entry.getKey());
						    param.put("bedInfoRudes["+i+"].canOrderNum", entry.getValue());
						    i++;
						}
						JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
								"/api/doctor/orderBedManage/bedInfoRudeUpdate?",
								param, null);
						Map<String, Object> map = JSONUtil
								.getMap(json.toString());
						Message msg = mhandler.obtainMessage();
						// Matches case 1 in mhandler.
						msg.what =1 ;
						msg.obj = map;
						mhandler.sendMessage(msg);
					}
				}.start();
			}
		});
		return view;
	}
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// retCode 0 shows the server's retMsg, 1 shows a success toast, and any other
				// value shows nothing.
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					Utils.showToast(getActivity(), "成功");
				}
				
				break;
			}}
	};
	/**
	 * Only swaps the reference and does not notify the adapter, so it must be called before the
	 * list is drawn.
	 */
	public void setData(List<Map<String, Object>> datalist) {
		dataList=datalist;
	}
	private class MyAdapter extends BaseAdapter{
		public MyAdapter() {
		}
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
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
			// A new row and new watchers are created on every call, so watchers never carry over
			// between rows.
			View view=LayoutInflater.from(getActivity()).inflate(R.layout.rough_management_page	, null);
			final TextView text_title=(TextView)view.findViewById(R.id.text_title);
			final  EditText edt_single=(EditText)view.findViewById(R.id.edt_single);
			final  EditText edt_double=(EditText)view.findViewById(R.id.edt_double);
			final  EditText edt_male=(EditText)view.findViewById(R.id.edt_male);
			final  EditText edt_female=(EditText)view.findViewById(R.id.edt_female);
			// Watchers are attached before the fields are filled below, so the setText calls fire
			// them too.
			edt_single.addTextChangedListener(new MyTextWatcher(edt_single,position));
			edt_double.addTextChangedListener(new MyTextWatcher(edt_double,position));
			edt_male.addTextChangedListener(new MyTextWatcher(edt_male,position));
			edt_female.addTextChangedListener(new MyTextWatcher(edt_female,position));
			text_title.setText(dataList.get(position).get("key").toString());
			List<Map<String, Object>> dataSView=JSONUtil.getList(dataList.get(position).get("value").toString());
			for(int i=0;i<dataSView.size();i++){
				// roomTypeID 0 fills single, 1 male, 2 female and 3 double; other values are
				// skipped, and a non-numeric ID makes parseInt throw.
				switch (Integer.parseInt((dataSView.get(i).get("roomTypeID").toString()))) {
				case 0:
					// The tag is set before setText, so the watcher already records the loaded
					// value, and save sends it even if it was never edited.
					edt_single.setTag(dataSView.get(i).get("rudeBedID").toString());
					edt_single.setText(dataSView.get(i).get("canOrderNum").toString());
					break;
				case 1:
					edt_male.setTag(dataSView.get(i).get("rudeBedID").toString());
					edt_male.setText(dataSView.get(i).get("canOrderNum").toString());
					break;
				case 2:
					edt_female.setTag(dataSView.get(i).get("rudeBedID").toString());
					edt_female.setText(dataSView.get(i).get("canOrderNum").toString());
					break;
				case 3:	
					edt_double.setTag(dataSView.get(i).get("rudeBedID").toString());
					edt_double.setText(dataSView.get(i).get("canOrderNum").toString());
					break;
				}
			}
			return view;
		}
		private class MyTextWatcher implements TextWatcher {
			TextView view;
			int position;
			public MyTextWatcher(TextView view,int position) {
				this.view=view;
				this.position=position;
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			
				// A field with no matching quota row has no tag, so its text is never recorded or
				// sent.
				if (view.getTag() != null) {
					bedInfoRudes.put((String)(view.getTag()), s.toString());
				}
				System.out.println(s.toString());
				
			}
		}
	}
}
