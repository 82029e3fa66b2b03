/*
 * Shows one pending phone consultation order and lets the user cancel it, or confirm it with a
 * call date and time. On each start it fetches the order detail on a new thread. mhandler receives
 * the reply, stores the data in map_obj, parses its days array into list_days and fills the text
 * views through updateView. A context menu built from list_days lets the user pick a call date
 * into content10, and the confirm action sends whatever content10 and content11 show. Cancel and
 * confirm replies return through the same Handler by message code, and a success closes the host
 * activity.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.tobeexecute;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

public class PhoneCallFragment extends Fragment implements View.OnClickListener {
	private ImageView iv_head;
	private TextView txt_username, txt_date, content1, content2, content3, content4, content5, content6, content7, content8, content9, content10_5, content10, content11;
	private Button btn_cancel, btn_confirm, btn_mybalance_recharge;
	/**
	 * Fragment arguments: the code reads orderID (String), orderType (int) and viewCaseFlag
	 * (boolean) without a null check, so the fragment must be created with arguments.
	 */
	private Bundle bundle;
	private Button btn_view_case;
	/**
	 * Message codes that route replies in mhandler: 10 for the detail fetch, 11 for cancel and 12
	 * for confirm.
	 */
	protected static final int GET_DOCTOR = 10;
	/**
	 * Detail fields of the order. The map is empty until a detail reply with retCode 1 arrives,
	 * and each such reply replaces it whole.
	 */
	private Map<String, Object> map_obj = new HashMap<String, Object>();
	/**
	 * Day entries offered in the context menu. The list is empty until a successful detail reply,
	 * so before then the menu has a header but no items.
	 */
	private List<Object> list_days = new ArrayList<Object>();
	private TextView mybalance_title, mybalance_subtitle, tv_title;
	private LinearLayout recommendawards_head;
	private String str_mybalance_title;
	protected static final int Return_CancelOrder = 11;
	protected static final int Return_ConfirmOrder = 12;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bundle = getArguments();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.ly_phonecall, container, false);
		iv_head = (ImageView) view.findViewById(R.id.iv_registeredjiase_head);
		txt_username = (TextView) view.findViewById(R.id.txt_friendlist_username);
		txt_username.setText(getString(R.string.default_str));
		txt_date = (TextView) view.findViewById(R.id.txt_friendlist_date);
		txt_date.setVisibility(View.GONE);
		content1 = (TextView) view.findViewById(R.id.registeredjiase_content1);
		content2 = (TextView) view.findViewById(R.id.registeredjiase_content2);
		content3 = (TextView) view.findViewById(R.id.registeredjiase_content3);
		content4 = (TextView) view.findViewById(R.id.registeredjiase_content4);
		content5 = (TextView) view.findViewById(R.id.registeredjiase_content5);
		content6 = (TextView) view.findViewById(R.id.registeredjiase_content6);
		content7 = (TextView) view.findViewById(R.id.registeredjiase_content7);
		content8 = (TextView) view.findViewById(R.id.registeredjiase_content8);
		content9 = (TextView) view.findViewById(R.id.registeredjiase_content9);
		content10_5 = (TextView) view.findViewById(R.id.registeredjiase_content10_5);
		content10 = (TextView) view.findViewById(R.id.registeredjiase_content10);
		content11 = (TextView) view.findViewById(R.id.registeredjiase_content11);
		// Each field shows the same placeholder until updateView or a menu pick replaces it.
		content1.setText(getString(R.string.default_str));
		content2.setText(getString(R.string.default_str));
		content3.setText(getString(R.string.default_str));
		content4.setText(getString(R.string.default_str));
		content5.setText(getString(R.string.default_str));
		content6.setText(getString(R.string.default_str));
		content7.setText(getString(R.string.default_str));
		content8.setText(getString(R.string.default_str));
		content9.setText(getString(R.string.default_str));
		content10_5.setText(getString(R.string.default_str));
		content10.setText(getString(R.string.default_str));
		content11.setText(getString(R.string.default_str));
		btn_view_case = (Button) view.findViewById(R.id.btn_view_case);
		btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_confirm = (Button) view.findViewById(R.id.btn_confirm);
		// The case button is shown unless viewCaseFlag was passed as false; a missing key counts
		// as true.
		if(!bundle.getBoolean("viewCaseFlag", true))
			btn_view_case.setVisibility(View.GONE);
		btn_view_case.setOnClickListener(this);
		// Disabled until updateView finds caseViewed set, so memberID and orderID are present in
		// map_obj before the button can be used.
		btn_view_case.setEnabled(false);
		// Clears any compound drawables the layout gives the call date and time fields, leaving
		// text only.
		content10.setCompoundDrawables(null, null, null, null);
		content11.setCompoundDrawables(null, null, null, null);
		btn_cancel.setOnClickListener(this);
		// The confirm button is hidden in this view, though its click listener is still wired.
		btn_confirm.setVisibility(View.GONE);
		btn_confirm.setOnClickListener(this);
		return view;
	}

	@Override
	public void onStart() {
		// Arguments are read again and the detail is fetched on every start, which refreshes the
		// data after returning from another screen.
		bundle = getArguments();
		
		HashMap<String,String> map =new HashMap<String,String>();
		map.put("orderID", bundle.getString("orderID"));
		// getInt gives 0 when the key is absent; concatenation turns the int into text, e.g. 4
		// becomes "4".
		map.put("orderType", bundle.getInt("orderType")+"");
		getJSONList(map);
		
		super.onStart();
	}
	
	/**
	 * The annotation covers the unchecked msg.obj casts in this Handler. With no Looper argument,
	 * the Handler is bound to the thread that constructs the fragment, and the worker threads only
	 * post to it.
	 */
	@SuppressWarnings("unchecked")
	private Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GET_DOCTOR:
				// equals(0) boxes to an Integer, so only an Integer retCode matches; a retCode of
				// 0 shows the server message, 1 loads the data, and other values are ignored.
				if(((Map<String, Object>) msg.obj).get("retCode").equals(0)){
					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
				}else if(((Map<String, Object>) msg.obj).get("retCode").equals(1)){
					map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data").toString());
					// The days key must be present. Its text is parsed as a JSON array and
					// replaces list_days.
					list_days = JSONUtil.getJSONArrayToArrayList(map_obj.get("days").toString());
					updateView();
				}
				break;
			case Return_CancelOrder:
				// Replies that arrive after detach, when getActivity() returns null, are dropped.
				if (getActivity() == null) {
					break;
				}
				if(((Map<String, Object>) msg.obj).get("retCode").equals(0)){
					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
				}else if(((Map<String, Object>) msg.obj).get("retCode").equals(1)){
					Utils.showToast(getActivity(), PublicParams.OptSucceed);
					getActivity().finish();
				}
				break;
			case Return_ConfirmOrder:
				if (getActivity() == null) {
					break;
				}
				if(((Map<String, Object>) msg.obj).get("retCode").equals(0)){
					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
				}else if(((Map<String, Object>) msg.obj).get("retCode").equals(1)){
					Utils.showToast(getActivity(), PublicParams.OptSucceed);
					// A confirmed call closes the host activity instead of refreshing the view.
					getActivity().finish();
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}

	};

	/**
	 * Copies map_obj into the views. Each key read must be present and non-null because toString()
	 * is called on it. Example: amount 80 and duration 15 give "80元15分钟". content6 and content8
	 * keep the placeholder.
	 */
	private void updateView() {
		ImageLoader.getInstance().displayImage(HttpHelper.SURL + map_obj.get("pictureUrl").toString(), iv_head,ImageLoaderUtils.options3, ImageLoaderUtils.animateFirstListener);
		txt_username.setText(map_obj.get("nickName").toString());
		content1.setText(map_obj.get("orderID").toString());
		content2.setText(map_obj.get("orderTypeName").toString());
		content3.setText(map_obj.get("amount").toString()+"元"+map_obj.get("duration").toString()+"分钟");
		content4.setText(map_obj.get("question").toString());
		content5.setText(map_obj.get("conditionDes").toString());
		content7.setText(map_obj.get("cureMethodDes").toString());
		content9.setText(map_obj.get("notes").toString());
		// Shows the requested call slot as its date and time joined by one space.
		content10_5.setText(map_obj.get("preCallDate").toString()+" "+map_obj.get("preCallTime").toString());
		// This overwrites any date picked from the context menu before the reply arrived.
		content10.setText(map_obj.get("callDate").toString());
		content11.setText(map_obj.get("callTime").toString());
		// caseViewed is compared as text, so the number 1 and the string "1" both enable the
		// button; anything else, or no key, disables it.
		if(map_obj.get("caseViewed")!=null&&map_obj.get("caseViewed").toString().equals(1+""))
			btn_view_case.setEnabled(true);
		else
			btn_view_case.setEnabled(false);
	}

	/**
	 * Builds the menu from list_days, using each entry's index as the item id so the selection can
	 * be looked up again. For example, three days give ids 0, 1 and 2.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("电话咨询时间");
		for (int i = 0; i < list_days.size(); i++)
			menu.add(0, i, 0, list_days.get(i).toString());
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		System.out.println("clicked " + item.getTitle() + item.getItemId() + " " + getId());
		// The item id is the index given in onCreateContextMenu. The chosen day replaces the shown
		// call date, which confirm later sends.
		content10.setText(list_days.get(item.getItemId()).toString());
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Runs the detail request on a new thread so the network call stays off the calling thread,
	 * then sends the reply map to mhandler under GET_DOCTOR.
	 */
	@SuppressWarnings("rawtypes")
	private void getJSONList(HashMap<String, String> map) {
		final HashMap<String, String> tempmap = map;
		new Thread() {
			@SuppressWarnings("unchecked")
			public void run() {
				// Copies the caller's map so that adding resultType and token leaves it unchanged.
				HashMap<String, String> map = new HashMap<String, String>();
				map.putAll(tempmap);
				map.put("resultType", "json");
				map.put("token", PublicParams.Token);
				JSONObject jsonobj = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/work/detail?", map, null);
				Map<String, Object> data = JSONUtil.getMap(jsonobj.toString());
				android.os.Message msg = mhandler.obtainMessage();
				msg.what = GET_DOCTOR;
				msg.obj = data;
				mhandler.sendMessage(msg);
			}
		}.start();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_view_case:
			gotoCaseHistoryActivity();
			break;
		case R.id.btn_cancel:
			// Cancel sends orderState "1" with the order id from the arguments, so it does not
			// depend on the detail having loaded.
			HashMap<String,String> map =new HashMap<String,String>();
			map.put("orderID", bundle.getString("orderID"));
			map.put("orderState", "1");
			cancelOrder(map);
			break;
		case R.id.btn_confirm:
			// Confirm also sends the call date and time as currently shown. These may be a menu
			// pick or the fetched values, or still the placeholder if no detail has loaded.
			map =new HashMap<String,String>();
			map.put("orderID", bundle.getString("orderID"));
			map.put("orderType", bundle.getInt("orderType")+"");
			map.put("callDate", content10.getText().toString());
			map.put("callTime", content11.getText().toString());
			confirmOrder(map);
			break;
		default:
			break;
		}
		
	}
	
	private void gotoCaseHistoryActivity() {
		// The local bundle shadows the field, so this.bundle is used for orderType.
		Bundle bundle = new Bundle();
		bundle.putString("otherMemberID", map_obj.get("memberID").toString());
		bundle.putString("orderID", map_obj.get("orderID").toString());
		bundle.putString("orderType", this.bundle.getInt("orderType")+"");
		startActivity(new Intent(getActivity(), CaseHistoryActivity.class).putExtras(bundle));
	}
	
	/**
	 * Same thread-then-Handler pattern as getJSONList, calling the complete endpoint and replying
	 * under Return_ConfirmOrder.
	 */
	private void confirmOrder(HashMap<String, String> map) {
		final HashMap<String, String> tempmap = map;
		new Thread() {
			@SuppressWarnings("unchecked")
			public void run() {
				HashMap<String, String> map = new HashMap<String, String>();
				map.putAll(tempmap);
				map.put("resultType", "json");
				map.put("token", PublicParams.Token);
				JSONObject jsonobj = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/work/complete?", map, null);
				Map<String, Object> data = JSONUtil.getMap(jsonobj.toString());
				android.os.Message msg = mhandler.obtainMessage();
				msg.what = Return_ConfirmOrder;
				msg.obj = data;
				mhandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Same pattern against the member cancel endpoint, replying under Return_CancelOrder.
	 */
	private void cancelOrder(HashMap<String, String> map) {
		final HashMap<String, String> tempmap = map;
		new Thread() {
			@SuppressWarnings("unchecked")
			public void run() {
				HashMap<String, String> map = new HashMap<String, String>();
				map.putAll(tempmap);
				map.put("resultType", "json");
				map.put("token", PublicParams.Token);
				JSONObject jsonobj = HttpHelper.HttpGetConnHelp(getActivity(), "/api/member/order/cancelOrder?", map, null);
				Map<String, Object> data = JSONUtil.getMap(jsonobj.toString());
				android.os.Message msg = mhandler.obtainMessage();
				msg.what = Return_CancelOrder;
				msg.obj = data;
				mhandler.sendMessage(msg);
			}
		}.start();
	}
	
}
