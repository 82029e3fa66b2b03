/*
 * A form for creating or editing a room and its beds. onCreateView binds the views, then starts
 * worker threads that fetch the department list and, when an id is set, the room's details. Each
 * worker posts its parsed JSON map as a Message to mhandler, which updates views and fields on the
 * main thread. Popup lists set bedtypeID, dept_id and each bed's extra-bed flag. The bed adapter
 * copies edits into datalist and into the flat "bedInfo[i].field" keys of bedInfo, which the save
 * button merges into a roomSave or roomUpdate request before popping back to frag's list.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.aboutbedmanagement;

import android.annotation.SuppressLint;
import android.app.Fragment;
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
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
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

public class EditRoomMessage extends Fragment {

	RelativeLayout titlebar;
	ImageButton back;
	ImageButton add;
	TextView title;
	TextView bed_type;
	TextView txt_dept_id;
	EditText room_name;
	EditText room_fee;
	EditText persons;
	Button add_bed;
	Button save;
	myAdapter adapter;
	/**
	 * The index picked in the popup is sent as bedtypeID, so the order matters: the third entry
	 * sends "2".
	 */
	String bedtype[] = {"单人间","双人间","三人间","四人间","五人间","六人间","七人间","八人间",};
	/**
	 * Index 0 sets the row tag to true and index 1 to false; the adapter's watcher also matches
	 * these exact strings.
	 */
	String isaddbed[] = {"是","否"};
	String bedtypeID;
	/**
	 * dept_name and strs_dept_id are parallel lists filled together by GET_DEPT_ID, so popup index
	 * i maps to strs_dept_id.get(i).
	 */
	List<String> dept_name =  new ArrayList<String>();
	List<String> strs_dept_id =  new ArrayList<String>();
	NoScrollListview noScrollListview1;
	String id;
	String dept_id;
	/**
	 * Each entry holds bedCode and isExtBed, and a bedID for beds already on the server; a
	 * GET_DATA response replaces the whole list.
	 */
	List<Map<String,Object>> datalist = new ArrayList<Map<String,Object>>();
	Map<String,Object> datamap;
	/**
	 * Keys are request parameter names such as "bedInfo[0].bedCode", so save can merge them with
	 * putAll.
	 */
	Map<String, String> bedInfo = new HashMap<String,String>();//用于保存床位信息
	/**
	 * These values tell mhandler which request a Message answers.
	 */
	public final int GET_DATA       = 10000;
	public final int SAVE_ROOM      = 10001;
	public final int GET_DEPT_ID    = 10002;
	 /**
	  * Set only by the two package constructors; after the no-arg constructor it stays null and
	  * the list reload after saving is skipped.
	  */
	 RoomListFragment frag;
	 
    /**
     * The platform uses this constructor when it recreates the fragment; id then comes back from
     * the arguments in onCreateView.
     */
    public EditRoomMessage() {
    }

    /**
     * With no id, save posts to roomSave and creates a new room.
     */
    EditRoomMessage(RoomListFragment frag){
    	this.frag = frag;
    }
    
    /**
     * With an id, the room's details are loaded and saving updates that room. The id is kept in
     * the arguments too; frag is set only here.
     */
    EditRoomMessage(String id,RoomListFragment frag){
    	this.id = id;
    	this.frag = frag;
    	Bundle args = new Bundle();
    	args.putString("id", id);
    	setArguments(args);
    }
    
    @Override
    public View  onCreateView (LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState) 
    {
    	// 重建(如旋转)后 id 取自 arguments, 保存仍是修改而非新增
    	if (getArguments() != null) {
    		id = getArguments().getString("id");
    	}
    	View view = inflater.inflate(R.layout.edit_room_message, container, false);
    	titlebar = (RelativeLayout) view.findViewById(R.id.titlebar);
		back  = (ImageButton)titlebar.findViewById(R.id.title_img);
		add = (ImageButton)titlebar.findViewById(R.id.imgbtn_titlebar_home);
		title = (TextView)titlebar.findViewById(R.id.tv_acitvity_title);
		title.setText("增加床位");
		back.setImageResource(R.drawable.back);
		back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
	           getActivity().onBackPressed();
			}
    		});
		bed_type = (TextView) view.findViewById(R.id.bed_type);
		txt_dept_id = (TextView) view.findViewById(R.id.dept_id);
		room_name =  (EditText) view.findViewById(R.id.room_name);
		room_fee =  (EditText) view.findViewById(R.id.room_fee);
		persons =  (EditText) view.findViewById(R.id.persons);
		add_bed =  (Button) view.findViewById(R.id.add_bed);
		save =  (Button) view.findViewById(R.id.save);
		noScrollListview1 =  (NoScrollListview) view.findViewById(R.id.noScrollListview1);
		adapter = new myAdapter();
		noScrollListview1.setAdapter(adapter);
			
		bed_type.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The chosen label lands in bed_type and the bed_type case of onItemClick sets
				// bedtypeID.
				new MyPopupWindow().show(v,bedtype);
			}
		});
		txt_dept_id.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Snapshot taken at click time; before the department response arrives the popup
				// list is empty.
				String[] arr = dept_name.toArray(new String[dept_name.size()]);
				new MyPopupWindow().show(v, arr);
			}
		});
		add_bed.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new row has no bedID, and its empty isExtBed matches neither branch in
				// getView, so it shows the layout's default text with tag false.
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("bedCode", "");
				map.put("isExtBed", "");
				datalist.add(map);
				adapter.notifyDataSetChanged();
			}
		});
		save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// id picks update or create; the two requests differ only in bedRoom.roomID and
				// the endpoint.
				if (id!=null) {
					new Thread(){
						@Override
						public void run() {
							HashMap<String, String> param = new HashMap<String, String>();
							param.put("resultType", "json");
							param.put("token", PublicParams.Token);
							param.put("bedRoom.roomID", id);
							param.put("bedRoom.departmentID", dept_id);
							// Text fields are read on the worker thread when the request is built,
							// not when save is clicked.
							param.put("bedRoom.roomName", room_name.getText().toString());
							param.put("bedRoom.bedTypeID", bedtypeID);
							param.put("bedRoom.containNumber", persons.getText().toString());
							param.put("bedRoom.roomFee", room_fee.getText().toString());
							// Adds every flattened bed entry; two edited beds give keys such as
							// bedInfo[0].bedCode and bedInfo[1].isExtBed.
							param.putAll(bedInfo);
							JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/orderBedManage/roomUpdate?", param, null);
							Map<String, Object> map = JSONUtil.getMap(json.toString());
							Message msg = mhandler.obtainMessage();
							msg.what = SAVE_ROOM;
							msg.obj  = map;
							mhandler.sendMessage(msg);
						}
					}.start();
				}else {
					new Thread(){
						@Override
						public void run() {
							HashMap<String, String> param = new HashMap<String, String>();
							param.put("resultType", "json");
							param.put("token", PublicParams.Token);
							param.put("bedRoom.departmentID", dept_id);
							param.put("bedRoom.roomName", room_name.getText().toString());
							param.put("bedRoom.bedTypeID", bedtypeID);
							param.put("bedRoom.containNumber", persons.getText().toString());
							param.put("bedRoom.roomFee", room_fee.getText().toString());
							param.putAll(bedInfo);
							JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/orderBedManage/roomSave?", param, null);
							Map<String, Object> map = JSONUtil.getMap(json.toString());
							Message msg = mhandler.obtainMessage();
							msg.what = SAVE_ROOM;
							msg.obj  = map;
							mhandler.sendMessage(msg);
						}
					}.start();
				}
			}
		});
		// Runs on every view creation, and each response appends to the department lists.
		Getdeptid();
		// Room details load only in edit mode.
		if (id!=null) {
			getData();
		}
    	return view;
    }
    
    /**
     * show builds and displays a separate PopupWindow in myPW; this instance only holds it and the
     * list.
     */
    private class MyPopupWindow extends PopupWindow {

		PopupWindow myPW;
		ListView listview;

		public void show(final View v, final String[] list) {
			View layout = LayoutInflater.from(getActivity()).inflate(
					R.layout.list_activity, null);
			// 设置好布局文件后，给PopupWindow设置宽高，但是内容为包裹内容
			myPW = new PopupWindow(layout, v.getWidth(),
					LayoutParams.WRAP_CONTENT, true);
			myPW.setFocusable(true);
			// An explicit background with outside touch enabled lets a tap outside the popup
			// dismiss it.
			myPW.setBackgroundDrawable(new ColorDrawable(Color.argb(255, 255,
					255, 255)));
			myPW.setOutsideTouchable(true);
			listview = (ListView) layout.findViewById(R.id.listView1);
			listview.setAdapter(new ArrayAdapter<String>(getActivity(),
					R.layout.spinner_itme, list));
			listview.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					((TextView) v).setText(list[position]);
                    // The anchor's view id decides which field the choice updates.
                    switch (v.getId()) {
					case R.id.bed_type:
						bedtypeID= String.valueOf(position) ;
						break;
					case R.id.is_add_bed:
						if (position==0) {
							v.setTag(true);
						}else if (position==1) {
							v.setTag(false);					
						}
						break;
					case R.id.dept_id:
						// position indexes strs_dept_id because the popup list came from dept_name
						// in the same order.
						dept_id  = strs_dept_id.get(position);
					default:
						break;
					}
                    myPW.dismiss();
				}
			});
			if (!myPW.isShowing()) {		
				// The popup opens just below the clicked field.
				myPW.showAsDropDown(v);
			}
		}

	}
    
    /**
     * Binds one row per datalist entry; bed_id keeps only the EditText of the row bound most
     * recently.
     */
    private class myAdapter extends BaseAdapter{
      EditText bed_id;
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
			// A fresh row is inflated on every call, so each call attaches its listeners to new
			// views.
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.add_bed_adapter, null);
			TextView bed_name = (TextView) view.findViewById(R.id.bed_name);
			TextView is_add_bed = (TextView) view.findViewById(R.id.is_add_bed);
			bed_id =  (EditText) view.findViewById(R.id.bed_id);
			// Labels count from 1: position 0 shows bed 1.
			bed_name.setText("床位"+(position+1)+"："); 
			// Each datalist entry needs non-null bedCode and isExtBed values, since toString and
			// equals are called on them.
			bed_id.setText(datalist.get(position).get("bedCode").toString());
			is_add_bed.setTag(false);
			// A server bed's bedID is written into bedInfo when its row is bound, so the save
			// request can name that bed.
			if (datalist.get(position).get("bedID")!=null) {
				bedInfo.put("bedInfo["+position+"].bedID", datalist.get(position).get("bedID").toString());
			}
			// Matches the Boolean that the server list or the watcher below stores; the empty
			// string from add_bed matches neither branch.
			if (datalist.get(position).get("isExtBed").equals(true)) {				
				is_add_bed.setText("是");
				is_add_bed.setTag(true);
			} else if (datalist.get(position).get("isExtBed").equals(false)) {
				is_add_bed.setText("否");
				is_add_bed.setTag(false);
			}
			is_add_bed.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new MyPopupWindow().show(v, isaddbed);
				}
			});
			
			// The watcher captures this row's position so typed text goes to the matching datalist
			// entry and bedInfo key.
			MyTextWatcher watcher = new MyTextWatcher();
			watcher.position = position;
			bed_id.addTextChangedListener(watcher);
			// Fires when the popup writes a label into is_add_bed, turning it into a boolean.
			is_add_bed.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {
					if (s.toString().equals("是")) {
						// Choosing the yes label on row 1 stores bedInfo[1].isExtBed = "true" and
						// puts true in datalist, so a later rebind shows the same label.
						bedInfo.put("bedInfo["+position+"].isExtBed", "true");
						datalist.get(position).put("isExtBed", true);
					} else if(s.toString().equals("否")) {
						bedInfo.put("bedInfo["+position+"].isExtBed", "false");
						datalist.get(position).put("isExtBed", false);
					}
				}
			});
			return view;
		}
		/**
		 * position must be set right after construction, before any text change reaches
		 * afterTextChanged.
		 */
		private class MyTextWatcher  implements TextWatcher{
			TextView view;
			int position;
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every edit and keeps the latest text: typing "A1" in the first row
				// leaves bedInfo[0].bedCode = "A1".
				bedInfo.put("bedInfo["+position+"].bedCode", s.toString());
				datalist.get(position).put("bedCode", s.toString());
				System.out.println(s.toString()+"------------------");
			}
		
		}
    }
    @SuppressLint("HandlerLeak")
    private Handler mhandler = new Handler(){
		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_DATA:
				// retCode 0 shows the server's retMsg and 1 means success; any other value is
				// ignored. equals(0) matches only an Integer.
				if (((Map)msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), ((Map)msg.obj).get("retMsg").toString());
				}else if (((Map)msg.obj).get("retCode").equals(1)) {
					// data holds nested JSON, which is parsed again from its string form.
					datamap = JSONUtil.getMap(((Map)msg.obj).get("data").toString());
					Map<String, Object> roominfo = JSONUtil.getMap(datamap.get("roomInfo").toString());
					room_name.setText(roominfo.get("roomName").toString());
					room_fee.setText(roominfo.get("roomFee").toString());
					persons.setText(roominfo.get("containNumber").toString());
					bed_type.setText(roominfo.get("bedTypeName").toString());
				    bedtypeID = roominfo.get("bedTypeID").toString();
				    dept_id = roominfo.get("departmentID").toString();
				    // Swapping the list is enough because the adapter reads the datalist field on
				    // every call.
				    datalist = JSONUtil.getList(datamap.get("bedInfos").toString());
					adapter.notifyDataSetChanged();
				}
				break;
			case SAVE_ROOM:
				if (((Map)msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), ((Map)msg.obj).get("retMsg").toString());
				}else if (((Map)msg.obj).get("retCode").equals(1)) {
					Utils.showToast(getActivity(), "保存成功");
					// The fragment is popped before the room list is asked to reload; both are
					// skipped once the fragment is detached.
					if (getActivity() != null) {
						getActivity().onBackPressed();
						if (frag != null) {
							frag.getDataList();
						}
					}
				}
				break;
			case GET_DEPT_ID:{
				if (((Map)msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), ((Map)msg.obj).get("retMsg").toString());
				}else if (((Map)msg.obj).get("retCode").equals(1)) {
					// displayName and id are appended in the same order, which keeps the two
					// department lists parallel.
					List<Map<String, Object>> list =JSONUtil.getList(((Map)msg.obj).get("data").toString());					
				for (int i = 0; i < list.size(); i++) {
					dept_name.add(list.get(i).get("displayName").toString());
					strs_dept_id.add(list.get(i).get("id").toString());
				}
				}
				break;
			}
			default:
				break;
			}
		};
	};
	/**
	 * Loads the room by id on a worker thread and answers with GET_DATA.
	 */
	private void getData() {
		new Thread(){
			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("id", id);
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/orderBedManage/roomInfo?", param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = GET_DATA;
				msg.obj  = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}
	/**
	 * Loads the department list on a worker thread and answers with GET_DEPT_ID.
	 */
	private void Getdeptid() {
		new Thread(){
			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/common/hospital/getSelfAndChildrenDeprtment?", param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = GET_DEPT_ID;
				msg.obj  = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}
   
    
}
