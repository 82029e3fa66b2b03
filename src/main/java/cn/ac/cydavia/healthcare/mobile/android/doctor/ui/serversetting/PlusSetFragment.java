/*
 * Loads the doctor's plus settings from the server, shows them in a form with two fee lists, and
 * saves the place, notes and plus type back. getData and saveSetting each run their HTTP request
 * on a new thread and post the parsed JSON map to mhandler, which applies it on the handler's
 * thread. Message what 1 fills the form and lists, and what 2 reports the save result. The handler
 * and the type popup write plusInfoID, plustype and plustime, which saveSetting and the time
 * picker read later. The time field, the two add areas and each list row hide this fragment and
 * add a child editor on the back stack, passing this instance to it.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.serversetting;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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

public class PlusSetFragment extends Fragment {
	private ImageButton back;
	private Button save;
	private TextView title;
	private RelativeLayout titlebar;
	private ScrollView scroll;
	private TextView plus_type;
	private EditText place;
	private EditText notes;
	private TextView plus_time;
	private TextView fee;
	private ImageView imageView1;
	private ImageView imageView2;
	private RelativeLayout ry_imageView1;
	private RelativeLayout ry_imageView2;
	private NoScrollListview listView1;
	private NoScrollListview listView2;
	private List<Map<String, Object>> plusTypeList;
	private List<Map<String, Object>> plusTimeList;
	/**
	 * These start empty so the adapters' getCount returns 0 before the first response arrives; the
	 * handler only ever replaces them with a list, never with null.
	 */
	private List<Map<String, Object>> plusLoveCostsList=new ArrayList<Map<String,Object>>();
	private List<Map<String, Object>> plusExpeditedFeesList=new ArrayList<Map<String,Object>>();
	private Button saveSetting;
	/**
	 * The saved record from the last load; when JSONUtil gives null for plusInfo, plusInfoID stays
	 * empty and the next save creates a record.
	 */
	private Map<String, Object> plusInfoMap;
	private PlusLoveCostsAdapter plusloveadapter=new PlusLoveCostsAdapter();
	private PlusExpeditedFeesAdapter plusExpeditedadapter=new PlusExpeditedFeesAdapter();
	/**
	 * Empty until a saved record is loaded; saveSetting sends it only when non-empty, and a
	 * successful save reloads while it is still empty so it gets filled.
	 */
	private String plusInfoID="";
	/**
	 * The type code as a string, set from the loaded record or from the popup choice; saving is
	 * refused while it is empty.
	 */
	private String plustype="";
	/**
	 * The order matters because the popup turns the tapped position into the code, so position 0
	 * gives 168 and position 1 gives 169.
	 */
	private String [] strs_plustype={"需医生确认","平台自助"};
	/**
	 * Pieces of the server's times value, handed to ChoicePlusTimeFragment; null until a load
	 * succeeds.
	 */
	private String[] plustime;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.plus_set_index, container, false);
		
		titlebar = (RelativeLayout) view.findViewById(R.id.titlebar);
		back = (ImageButton) titlebar.findViewById(R.id.imgbtn_left_inforrelease);
		save = (Button) titlebar.findViewById(R.id.imgbtn_right_inforrelease);
		title = (TextView) titlebar.findViewById(R.id.tv_acitvity_title);
		saveSetting = (Button) view.findViewById(R.id.saveSetting);
		title.setText("面询设置");
		back.setImageResource(R.drawable.back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
				
			}
		});
		saveSetting.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				saveSetting();
			}
		});
		save.setText("保存");
		// The title-bar save button stays hidden and saving goes through the saveSetting button;
		// the handler hides it again after each load.
		save.setVisibility(View.GONE);
		save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				saveSetting();
				
			}
		});
		scroll=(ScrollView) view.findViewById(R.id.scrollView1);
		plus_type=(TextView) view.findViewById(R.id.plus_type);
		plus_type.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyPopupWindow mypopwindow = new MyPopupWindow();
	            mypopwindow.show(v, strs_plustype); 
				
			}
		});
		place=(EditText) view.findViewById(R.id.place);
		notes=(EditText) view.findViewById(R.id.notes);
		place.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		notes.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		plus_time=(TextView) view.findViewById(R.id.plus_time);
		plus_time.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentManager fm = getFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				// Hiding rather than replacing keeps this fragment and its loaded fields alive,
				// and back pops the transaction to show it again.
				transaction.add(R.id.server_setting_main_fragment, new ChoicePlusTimeFragment(PlusSetFragment.this, plustime));
				transaction.hide(PlusSetFragment.this);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});
		fee=(TextView) view.findViewById(R.id.fee);
		imageView1=(ImageView) view.findViewById(R.id.imageView1);
		imageView2=(ImageView) view.findViewById(R.id.imageView2);
		ry_imageView1=(RelativeLayout) view.findViewById(R.id.ry_imageView1);
		ry_imageView2=(RelativeLayout) view.findViewById(R.id.ry_imageView2);
		ry_imageView1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentManager fm = getFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				// No fee ID is passed, so the editor opens for a new expedited fee; the same holds
				// for the love-cost area below.
				transaction.add(R.id.server_setting_main_fragment, new PlusExpeditedFeeFragment(PlusSetFragment.this));
				transaction.hide(PlusSetFragment.this);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});
		ry_imageView2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentManager fm = getFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.add(R.id.server_setting_main_fragment, new PlusLoveCostFragment (PlusSetFragment.this));
				transaction.hide(PlusSetFragment.this);
				transaction.addToBackStack(null);
				transaction.commit();
				
			}
		});
		listView1=(NoScrollListview) view.findViewById(R.id.listView1);
		listView2=(NoScrollListview) view.findViewById(R.id.listView2);
		listView1.setAdapter(plusExpeditedadapter);
		listView2.setAdapter(plusloveadapter);
		listView1.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FragmentManager fm = getFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				// A row opens the same editor as the add area but passes that row's feeID;
				// listView1 holds expedited fees and listView2 love costs, matching their
				// adapters.
				transaction.add(R.id.server_setting_main_fragment, new PlusExpeditedFeeFragment(plusExpeditedFeesList.get(position).get("feeID").toString(), PlusSetFragment.this));
				transaction.hide(PlusSetFragment.this);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		
		});listView2.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FragmentManager fm = getFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.add(R.id.server_setting_main_fragment, new PlusLoveCostFragment(plusLoveCostsList.get(position).get("feeID").toString(), PlusSetFragment.this));
				transaction.hide(PlusSetFragment.this);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		
		});
		// All view fields must be bound before this call, because the response is written straight
		// into them.
		getData();
		return view;
	}
	/**
	 * Runs the request on a new thread, since Android does not allow network calls on the main
	 * thread, and posts the result as what 1 so views are touched only by the handler.
	 */
	public void getData(){
		new Thread(){
    		public void run() {
    			HashMap<String, String> param = new HashMap<String, String>();
    			param.put("resultType", "json");
    			param.put("token", PublicParams.Token);
    			JSONObject json=HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/plusSet/index?", param, null);
    			// The response is turned back into text and parsed into a map; the handler expects
    			// retCode, retMsg and data keys in it.
    			Map<String, Object> map=JSONUtil.getMap(json.toString());
    			 Message msg = mhandler.obtainMessage();
    			 msg.what = 1;
    			 msg.obj = map;
    			 mhandler.sendMessage(msg);
    		}
    	}.start();
	}
	/**
	 * Created with the fragment, so it runs on the looper of the creating thread; both worker
	 * threads post here instead of touching views.
	 */
	public Handler mhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// retCode 0 shows the server's message and 1 applies the data; any other code only
				// hides the save button below.
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj)
							.get("retMsg").toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode").equals(
						1)) {
					// data is re-parsed from its string form, and its nested lists and plusInfo
					// are parsed the same way.
					Map<String, Object> map=JSONUtil.getMap(((Map<String, Object>) msg.obj)
							.get("data").toString());
					fee.setText(map.get("basisFee").toString()+"元");
					plusTypeList=JSONUtil.getList(map.get("plusType").toString());
					plusTimeList=JSONUtil.getList(map.get("plusTimeMap").toString());
					plusInfoMap=JSONUtil.getMap(map.get("plusInfo").toString());
					if(plusInfoMap!=null){
						plusInfoID=plusInfoMap.get("plusInfoID").toString();
						place.setText(plusInfoMap.get("place").toString());
						notes.setText(plusInfoMap.get("notes").toString());
						plustype=plusInfoMap.get("plusType").toString();
						// plus type codes: 168 = doctor confirmation, 169 = platform self-service
						if(plusInfoMap.get("plusType").equals(168)){
							plus_type.setText("需医生确认");
						}else if(plusInfoMap.get("plusType").equals(169)){
							plus_type.setText("平台自助");
						}
					}
					// An empty firstPlusTime shows one status label and any other value shows the
					// other.
					if((map.get("firstPlusTime").toString()).equals("")){
						plus_time.setText("未开通");
					}else{
						plus_time.setText("开通");
					}
					
					// times arrives as a bracketed list string, so "[a, b]" becomes "a, b" and
					// splits into "a" and " b" (the space is kept); "[]" gives one empty string,
					// not an empty array.
					String times=map.get("times").toString().replace("[", "").replace("]", "");
					System.out.println(times);
					plustime=times.split(",");
					// Falling back to an empty list keeps getCount working when a key holds no
					// list.
					if(JSONUtil.getList(map.get("plusLoveCosts").toString())!=null){
						plusLoveCostsList=JSONUtil.getList(map.get("plusLoveCosts").toString());
					}else{
						plusLoveCostsList=new ArrayList<Map<String,Object>>();
					}
					if(JSONUtil.getList(map.get("plusExpeditedFees").toString())!=null){
						plusExpeditedFeesList=JSONUtil.getList(map.get("plusExpeditedFees").toString());
					}else{
						plusExpeditedFeesList=new ArrayList<Map<String,Object>>();
					}
					// The adapters read the fields directly, so notifying after the lists are
					// reassigned is enough to redraw the rows.
					plusloveadapter.notifyDataSetChanged();
					plusExpeditedadapter.notifyDataSetChanged();
					scroll.scrollTo(0, 0);
					scroll.smoothScrollTo(0, 0);
				
				}
				save.setVisibility(View.GONE);
				break;
			case 2:
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
					Utils.showToast(getActivity(), "保存成功");
					// The first save of a new record leaves plusInfoID empty, so reloading fills
					// it from plusInfo and later saves send the ID.
					if(plusInfoID.equals("")){
						getData();
					}
				}
				break;
			}
		}
	};
	/**
	 * Rows for plusLoveCostsList; each shows the loveDayStart to loveDayEnd range over two lines
	 * and the fee with a unit suffix, and each call inflates a new row view.
	 */
	private class PlusLoveCostsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int i = plusLoveCostsList.size();
			return i;
		}

		@Override
		public Object getItem(int position) {
			return plusLoveCostsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.list_click_adapter, null);
			System.out.println(plusLoveCostsList.get(position));
			  TextView textView1= (TextView) view.findViewById(R.id.textView1);
			  TextView textView2=(TextView) view.findViewById(R.id.textView2);
			  textView1.setText( plusLoveCostsList.get(position).get("loveDayStart").toString()+"至 "+"\n"+plusLoveCostsList.get(position).get("loveDayEnd").toString());
			  textView2.setText(plusLoveCostsList.get(position).get("fee").toString()+"元");
		
			return view;
		}

	}
	/**
	 * Rows for plusExpeditedFeesList; each shows withinTime with a day suffix and the fee with a
	 * unit suffix.
	 */
	private class PlusExpeditedFeesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int i = plusExpeditedFeesList.size();
			return i;
		}

		@Override
		public Object getItem(int position) {
			return plusExpeditedFeesList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.list_click_adapter, null);
			
			System.out.println(plusExpeditedFeesList.get(position));
			  TextView textView1= (TextView) view.findViewById(R.id.textView1);
			  TextView textView2=(TextView) view.findViewById(R.id.textView2);
			  textView1.setText( plusExpeditedFeesList.get(position).get("withinTime").toString()+"天");
			  textView2.setText(plusExpeditedFeesList.get(position).get("fee").toString()+"元");
		
			return view;
		}

	}
	/**
	 * Needs a non-empty place and a chosen type; otherwise it shows a toast and sends nothing. The
	 * worker thread reads place and notes and posts what 2 to the handler.
	 */
	private void saveSetting() {
		if(!place.getText().toString().equals("")&&!plustype.equals("")){
			new Thread(){
				public void run() {
					HashMap<String, String> param = new HashMap<String, String>();
					param.put("resultType", "json");
					param.put("token", PublicParams.Token);
					param.put("plusInfo.plusType", plustype);
					param.put("plusInfo.place", place.getText().toString());
					param.put("plusInfo.notes", notes.getText().toString());
					JSONObject json;
					// The same endpoint both creates and updates; the only difference is whether
					// plusInfo.plusInfoID is sent.
					if(plusInfoID.equals("")){
					 json=HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/plusSet/saveOrUpdate?", param, null);
					}else{
						param.put("plusInfo.plusInfoID", plusInfoID);
						json=HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/plusSet/saveOrUpdate?", param, null);
					}
					Map<String, Object> map=JSONUtil.getMap(json.toString());
					Message msg = mhandler.obtainMessage();
					msg.what = 2;
					msg.obj = map;
					mhandler.sendMessage(msg);
				}
			}.start();
		}else{
			Utils.showToast(getActivity(), "您保存的信息为空");
		}
	}
	/**
	 * show builds a separate PopupWindow, myPW, that is as wide as the tapped view and drops down
	 * below it with the given options.
	 */
	@SuppressLint("InflateParams")
	private class MyPopupWindow extends PopupWindow {
		PopupWindow myPW;
	    ListView listview;
	    public void show(final View v, final String[] list) {
	        View layout = LayoutInflater.from(getActivity()).inflate(
	                R.layout.list_activity, null);
	        myPW = new PopupWindow(layout, v.getWidth(),
	                ViewGroup.LayoutParams.WRAP_CONTENT, true);
	        myPW.setFocusable(true);
	        myPW.setBackgroundDrawable(new ColorDrawable(Color.argb(255, 255,
	                255, 255)));
	        // With a background drawable set, an outside touch dismisses the popup without a
	        // choice, and plustype keeps its value.
	        myPW.setOutsideTouchable(true);
	        listview = (ListView) layout.findViewById(R.id.listView1);
	        listview.setAdapter(new ArrayAdapter<String>(getActivity(),
	                R.layout.spinner_item, list));
	        listview.setOnItemClickListener(new OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view,
	                    int position, long id) {
	                ((TextView) v).setText(list[position]);
	                // list positions map to plus type codes starting at 168
	                plustype=(position+168)+"";
	                // The popup is closed only after the label and plustype are updated.
	                myPW.dismiss();

	            }
	        });
	        if (!myPW.isShowing()) {
	            myPW.showAsDropDown(v);
	        }

	    }
	}
}
