/*
 * Shows the details of one family-doctor work order and lets the doctor cancel it, complete it or
 * open a member's case history. onStart reads orderID and orderType from the fragment arguments
 * and starts a worker thread that calls the detail endpoint. The parsed reply is posted to
 * mhandler, which fills map_obj, list_obj and list_obj2 and then calls updateView. The cancel and
 * confirm buttons each start their own thread against a different endpoint, and a retCode of 1
 * closes the hosting activity. The view-case dialog lists the permit entries that have a userName,
 * and its chosen position is mapped back to list_obj2 to get the memberID.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.tobeexecute;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.CaseHistoryActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.ActivityCustomDialogStrList;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.universalimageloader.ImageLoaderUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FamilyDoctorFragment extends Fragment implements View.OnClickListener{
	private Bundle bundle;
	private LinearLayout recommendawards_head;
	private ImageView iv_head;
	private TextView tv_title, txt_username, txt_date, mybalance_title, mybalance_subtitle;
	private TextView content1, content2, content3, content3_5, content4, content5, content5_1, content5_9, content6;
	private Button btn_mybalance_recharge, btn_cancel, btn_view_case, btn_confirm;
	private String str_mybalance_title;
	/**
	 * list_obj holds the entries of the reply's "names" array and list_obj2 those of its "permit"
	 * array; both are replaced on each successful detail reply.
	 */
	private List<Map<String, Object>> list_obj = new ArrayList<Map<String, Object>>(), list_obj2 = new ArrayList<Map<String, Object>>();
	/**
	 * Holds the userName of each permit entry that has one, in list_obj2 order; it is the item
	 * list for the view-case dialog and is rebuilt in updateView.
	 */
	private List<Object> list_str= new ArrayList<Object>();
	private Map<String, Object> map_obj = new HashMap<String, Object>();
	/**
	 * The what codes that tell mhandler which of the three background requests a reply belongs to.
	 */
	protected static final int GET_DOCTOR = 10, Return_CancelOrder = 11, Return_ConfirmOrder = 12;
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the fragment, so
	 * replies sent from the worker threads are handled there, where views may be touched.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			// A reply can arrive after the fragment is detached, when getActivity() is null;
			// skipping it avoids a toast or finish on a null activity.
			if (getActivity() == null) return;
			switch (msg.what) {
			case GET_DOCTOR:
				// retCode 0 shows the server's retMsg and retCode 1 means success; any other value
				// falls through with no feedback.
				if(((Map<String,Object>)msg.obj).get("retCode").equals(0)){				
					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
				}else if(((Map<String,Object>)msg.obj).get("retCode").equals(1)){		
					// "data" is parsed into a map, and its "names" and "permit" values are parsed
					// into lists of maps.
					map_obj = JSONUtil.getMap(((Map<String,Object>)msg.obj).get("data").toString());
					list_obj = JSONUtil.getList(map_obj.get("names").toString());
					list_obj2 = JSONUtil.getList(map_obj.get("permit").toString());
					updateView();
				}
				break;
			case Return_CancelOrder:
				if(((Map<String,Object>)msg.obj).get("retCode").equals(0)){				
					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
				}else if(((Map<String,Object>)msg.obj).get("retCode").equals(1)){
					Utils.showToast(getActivity(), PublicParams.OptSucceed);
					getActivity().finish();
				}
				break;
			case Return_ConfirmOrder:
				if(((Map<String,Object>)msg.obj).get("retCode").equals(0)){				
					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
				}else if(((Map<String,Object>)msg.obj).get("retCode").equals(1)){
					Utils.showToast(getActivity(), PublicParams.OptSucceed);	
					getActivity().finish();
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments are expected to carry orderID and orderType, with viewCaseFlag optional;
		// onCreateView and the click handlers read them through this field.
		bundle = getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.ly_familydoctor, container, false);
		iv_head = (ImageView) view.findViewById(R.id.iv_registeredjiase_head);//头像
		txt_username = (TextView) view.findViewById(R.id.txt_friendlist_username);//nickName
		// Views show the default string until the detail reply arrives.
		txt_username.setText(getString(R.string.default_str));
		txt_date = (TextView) view.findViewById(R.id.txt_friendlist_date);
		txt_date.setVisibility(View.GONE);		
		content1 = (TextView) view.findViewById(R.id.registeredjiase_content1);//id  
		content2 = (TextView) view.findViewById(R.id.registeredjiase_content2);//orderTypeName
		content3 = (TextView) view.findViewById(R.id.registeredjiase_content3);
		content3_5 = (TextView) view.findViewById(R.id.registeredjiase_content3_5);
		content4 = (TextView) view.findViewById(R.id.registeredjiase_content4);
		content5 = (TextView) view.findViewById(R.id.registeredjiase_content5);
		content5_1 = (TextView) view.findViewById(R.id.registeredjiase_content5_1); 
		content5_9 = (TextView) view.findViewById(R.id.registeredjiase_content5_9);
		content6 = (TextView) view.findViewById(R.id.registeredjiase_content6);
		content1.setText(getString(R.string.default_str));
		content2.setText(getString(R.string.default_str));
		content3.setText(getString(R.string.default_str));
		content3_5.setText(getString(R.string.default_str));
		content4.setText(getString(R.string.default_str));
		content5.setText(getString(R.string.default_str));
		content5_1.setText(getString(R.string.default_str));
		content5_9.setText(getString(R.string.default_str));
		content6.setText(getString(R.string.default_str));
		
		btn_view_case = (Button) view.findViewById(R.id.btn_view_case);
		btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_confirm = (Button) view.findViewById(R.id.btn_confirm);

		// viewCaseFlag defaults to true, so the button is hidden only when the caller passes
		// false.
		if(!bundle.getBoolean("viewCaseFlag", true)) 
			btn_view_case.setVisibility(View.GONE);

		btn_view_case.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);

		return view;
	}
	
	@Override
	public void onStart() {
		// onStart runs each time the fragment becomes visible, so the detail is fetched again and
		// the views refreshed each time; orderType is sent as a decimal string, and getInt gives 0
		// if it is missing.
		bundle = getArguments();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("orderID", bundle.getString("orderID"));
		map.put("orderType", ""+bundle.getInt("orderType"));
		
		getJSONList(map);
		
		super.onStart();
	}

	private void updateView(){
		// The image URL is the server base HttpHelper.SURL followed by the relative pictureUrl.
		ImageLoader.getInstance().displayImage(HttpHelper.SURL+map_obj.get("pictureUrl").toString(), iv_head, ImageLoaderUtils.options3, ImageLoaderUtils.animateFirstListener);
		txt_username.setText(map_obj.get("nickName").toString());
		content1.setText(map_obj.get("orderID").toString());
		content2.setText(map_obj.get("orderTypeName").toString());
		// Each name is prefixed with a newline and the first character is then cut off, e.g. A and
		// B give "\nA\nB", then "A\nB".
		String Names = "";
		for(int i=0; i<list_obj.size(); i++)
			Names += "\n"+list_obj.get(i).get("userName").toString();
		if(list_obj.size()>0)
			Names = Names.substring(1);
		// list_str is filled in the same filtered order as Permit below, so dialog positions line
		// up with the permit text.
		list_str.clear();
		for(int i=0; i<list_obj2.size(); i++)
		{
			if (list_obj2.get(i).get("userName") == null){}
			else list_str.add(list_obj2.get(i).get("userName").toString());
		}
		String Permit = "";
		for(int i=0; i<list_obj2.size(); i++)
			if (list_obj2.get(i).get("userName") == null){}
			else Permit += "\n"+list_obj2.get(i).get("userName").toString();
		// entries without a userName add nothing, so Permit may still be empty here
		if(Permit.length()>0)
			Permit = Permit.substring(1);
		// The case button is enabled whenever the permit list has at least one entry.
		if (list_obj2==null||list_obj2.isEmpty())
		{
			btn_view_case.setEnabled(false);
		}
		else btn_view_case.setEnabled(true);

		content3.setText(Names);
		content3_5.setText(Permit);
		// times is shown with a months suffix and amount with a yuan suffix.
		content4.setText(map_obj.get("times").toString()+"个月");
		content5.setText(map_obj.get("amount").toString()+"元");
		// The start and end times are optional and show as blank when absent, unlike the other
		// fields, which are converted with toString directly.
		content5_1.setText(map_obj.get("famdocStartTime")==null?"":map_obj.get("famdocStartTime").toString());
		content5_9.setText(map_obj.get("famdocEndTime")==null?"":map_obj.get("famdocEndTime").toString());
		content6.setText(map_obj.get("notes").toString());
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		System.out.println("clicked "+item.getTitle()+item.getItemId()+" "+getId());
		return super.onContextItemSelected(item);
	}

	/**
	 * Does the network call on a new thread. The worker copies the given parameters, adds
	 * resultType=json and the session token, sends a GET to the detail endpoint, and posts the
	 * parsed map to mhandler with GET_DOCTOR.
	 */
	private void getJSONList(final HashMap<String, String> map){		
		new Thread() {
			public void run() {
				HashMap<String, String> paramsMap = new HashMap<String, String>();				
				paramsMap.putAll(map);
				paramsMap.put("resultType", "json");
				paramsMap.put("token", PublicParams.Token);
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/work/detail?", paramsMap, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = GET_DOCTOR;
				msg.obj =map;
				mhandler.sendMessage(msg);
			}
		}.start();		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.btn_cancel:
			HashMap<String, String> map1 = new HashMap<String, String>();
			map1.put("orderID", bundle.getString("orderID"));
			// Cancelling sends the orderID with orderState "1".
			map1.put("orderState", "1");
			cancelOrder(map1);
			break;
			
		case R.id.btn_confirm:
			HashMap<String, String> map2 = new HashMap<String, String>();
			map2.put("orderID", bundle.getString("orderID"));
			// Confirming sends the orderID and orderType taken from the arguments.
			map2.put("orderType", ""+bundle.getInt("orderType"));
			confirmOrder(map2); 
			break;

		case R.id.btn_view_case:
			// The dialog reports the chosen row as an index into list_str, not into list_obj2.
			ActivityCustomDialogStrList dialogList = new ActivityCustomDialogStrList(getActivity(),
					getString(R.string.view_case), list_str, new ActivityCustomDialogStrList.OnCustomDialogListener() {
						@Override
						public void back(int position) {							
							gotoCaseHistoryActivity(position);
						}
					});
			dialogList.show();
			break;
			
		default:
			break;
		}
		
	}
	private void gotoCaseHistoryActivity(int position){
		Bundle bundle = new Bundle();
		// position comes from the dialog built on list_str, so it counts only permit entries
		// that have a userName; i is the matching index in list_obj2.
		int i = 0;
		// For permit entries [A, no name, B], list_str is [A, B]; position 1 gives n=0 at i=0,
		// skips i=1, and gives n=1 at i=2, so B's memberID is used.
		for (int n = -1; i < list_obj2.size(); i++)
			if (list_obj2.get(i).get("userName") != null && ++n == position) break;
		bundle.putString("otherMemberID", list_obj2.get(i).get("memberID").toString());
		// orderID here comes from the detail reply, not from the arguments.
		bundle.putString("orderID", map_obj.get("orderID").toString());
		// this.bundle is needed because the local Bundle shadows the field holding the arguments.
		bundle.putString("orderType", ""+this.bundle.getInt("orderType"));
		startActivity(new Intent(getActivity(), CaseHistoryActivity.class)
				.putExtras(bundle));
	}
	
	/**
	 * Follows the same thread-and-post pattern as getJSONList, but sends the request to the
	 * complete endpoint and tags the reply Return_ConfirmOrder.
	 */
	private void confirmOrder(final HashMap<String, String> map){		
		new Thread() {
			public void run() {
				HashMap<String, String> paramsMap = new HashMap<String, String>();				
				paramsMap.putAll(map);
				paramsMap.put("resultType", "json");
				paramsMap.put("token", PublicParams.Token);
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/work/complete?", paramsMap, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = Return_ConfirmOrder;
				msg.obj =map;
				mhandler.sendMessage(msg);
			}
		}.start();		
	}
	
	/**
	 * Follows the same pattern against the member cancelOrder endpoint and tags the reply
	 * Return_CancelOrder.
	 */
	private void cancelOrder(final HashMap<String, String> map){		
		new Thread() {
			public void run() {
				HashMap<String, String> paramsMap = new HashMap<String, String>();				
				paramsMap.putAll(map);
				paramsMap.put("resultType", "json");
				paramsMap.put("token", PublicParams.Token);
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/member/order/cancelOrder?", paramsMap, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = Return_CancelOrder;
				msg.obj =map;
				mhandler.sendMessage(msg);
			}
		}.start();		
	}
	
}
