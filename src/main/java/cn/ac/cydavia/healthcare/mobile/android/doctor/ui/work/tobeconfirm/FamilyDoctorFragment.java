/*
 * Shows the detail of a pending family-doctor order and lets the doctor confirm it, cancel it or
 * open a covered member's case history. onStart reads orderID and orderType from the fragment
 * arguments and starts a background fetch of the order detail. Each of the three request methods
 * runs on its own thread and posts the parsed JSON map to mhandler under its own message code. The
 * handler then fills the views or finishes the activity. updateView needs map_obj, list_obj and
 * list_obj2 to have been filled by the GET_DOCTOR branch first, and list_str, built there, is what
 * the case dialog and gotoCaseHistoryActivity index into.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.tobeconfirm;

import android.annotation.SuppressLint;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.CaseHistoryActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.ActivityCustomDialogStrList;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.CustomActivityDialog3;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.Log;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.universalimageloader.ImageLoaderUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The suppression covers the anonymous Handler held in mhandler, which keeps a reference to this
 * fragment.
 */
@SuppressLint("HandlerLeak")
public class FamilyDoctorFragment extends Fragment implements View.OnClickListener{

	/**
	 * Set in onStart; the dialog callbacks and gotoCaseHistoryActivity read orderID and orderType
	 * from it, so they rely on onStart having run.
	 */
	private Bundle bundle;
	/**
	 * Entries parsed from the "names" array of the detail data; every entry must carry a userName,
	 * since updateView calls toString on it without a null check.
	 */
	private List<Map<String,Object>> list_obj=new ArrayList<Map<String,Object>>();
	/**
	 * Entries parsed from the "permit" array; entries without a userName are left out of the
	 * display and skipped when mapping dialog positions.
	 */
	private List<Map<String,Object>> list_obj2=new ArrayList<Map<String,Object>>();
	/**
	 * The userName strings of the permit entries that have one, in list order; this is the list
	 * the view-case dialog shows.
	 */
	private List<Object> list_str=new ArrayList<Object>();
	/**
	 * The "data" object of the last successful detail reply.
	 */
	private Map<String, Object> map_obj=new HashMap<String, Object>();

	/**
	 * Message codes that tell mhandler which request a reply belongs to.
	 */
	protected static final int GET_DOCTOR = 10;
	protected static final int Return_CancelOrder = 11;
	protected static final int Return_ConfirmOrder = 12;
	private ImageView iv_head;
	private TextView txt_username;
	private TextView txt_date;
	private TextView content1;
	private TextView content2;
	private TextView content3;
	private TextView content3_5;
	private TextView content4;
	private TextView content5;
	private TextView content5_1;
	private TextView content5_9;
	private TextView content6;
	private TextView tv_title;
	private LinearLayout recommendawards_head;
	private Button btn_view_case;
	private TextView mybalance_title;
	private TextView mybalance_subtitle;
	private Button btn_confirm;
	private Button btn_cancel;
	private Button btn_mybalance_recharge;
	private String str_mybalance_title;
	private RelativeLayout ry_btns;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Every field starts with the default placeholder text, so the page shows it until the
		// detail reply arrives.
		View view=inflater.inflate(R.layout.ly_familydoctor, container, false);

		iv_head=(ImageView) view.findViewById(R.id.iv_registeredjiase_head);
		txt_username=(TextView) view.findViewById(R.id.txt_friendlist_username);
		txt_username.setText(getString(R.string.default_str));
		txt_date=(TextView) view.findViewById(R.id.txt_friendlist_date);
		txt_date.setVisibility(View.GONE);
		content1=(TextView) view.findViewById(R.id.registeredjiase_content1);
		content2=(TextView) view.findViewById(R.id.registeredjiase_content2);
		content3=(TextView) view.findViewById(R.id.registeredjiase_content3);
		content3_5=(TextView) view.findViewById(R.id.registeredjiase_content3_5);
		content4=(TextView) view.findViewById(R.id.registeredjiase_content4);
		content5=(TextView) view.findViewById(R.id.registeredjiase_content5);
		content5_1=(TextView) view.findViewById(R.id.registeredjiase_content5_1);
		content5_9=(TextView) view.findViewById(R.id.registeredjiase_content5_9);
		content6=(TextView) view.findViewById(R.id.registeredjiase_content6);
		ry_btns=(RelativeLayout) view.findViewById(R.id.ry_btns);
		ry_btns.setVisibility(View.VISIBLE);
		content1.setText(getString(R.string.default_str));
		content2.setText(getString(R.string.default_str));
		content3.setText(getString(R.string.default_str));
		content3_5.setText(getString(R.string.default_str));
		content4.setText(getString(R.string.default_str));
		content5.setText(getString(R.string.default_str));
		content5_1.setText(getString(R.string.default_str));
		content5_9.setText(getString(R.string.default_str));
		content6.setText(getString(R.string.default_str));
		btn_view_case=(Button) view.findViewById(R.id.btn_view_case);
		btn_cancel=(Button) view.findViewById(R.id.btn_cancel);
		btn_confirm=(Button) view.findViewById(R.id.btn_confirm);
		btn_view_case.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);
		return view;
	}

	@Override
	public void onStart() {
		// onStart runs each time the fragment becomes visible again, so the detail is fetched
		// again, for example after returning from the case history screen; orderType is read as an
		// int and sent as a decimal string.
		bundle=getArguments();
		HashMap<String, String> map=new HashMap<String, String>();

		map.put("orderID", bundle.getString("orderID"));
		map.put("orderType", bundle.getInt("orderType")+"");
		getJSONList(map);
		super.onStart();
	}

	private void updateView() {
		// The image URL is the HttpHelper.SURL prefix joined with the relative pictureUrl.
		ImageLoader.getInstance().displayImage(
				HttpHelper.SURL+map_obj.get("pictureUrl").toString(), iv_head,
				ImageLoaderUtils.options3,
				ImageLoaderUtils.animateFirstListener);
		txt_username.setText(map_obj.get("nickName").toString());
		content1.setText(map_obj.get("orderID").toString());
		content2.setText(map_obj.get("orderTypeName").toString());
		// Each name is prefixed with a newline and the first character is then dropped, e.g. A and
		// B give "\nA\nB", then "A\nB"; an empty list leaves "".
		String Names="";
		for(int i=0; i<list_obj.size(); i++){
			Names+="\n"+list_obj.get(i).get("userName").toString();
		}
		if(list_obj.size()>0){
			Names=Names.substring(1);
		}
		// list_str feeds the case dialog, and gotoCaseHistoryActivity maps the picked position
		// back to the matching permit entry that has a userName.
		list_str.clear();
		for(int i=0; i<list_obj2.size(); i++){
			if(list_obj2.get(i).get("userName")!=null)list_str.add(list_obj2.get(i).get("userName").toString());
		}
		// Same joining as Names, but checked by length, because permit entries without a userName
		// add nothing and the string can stay empty even when the list is not.
		String Permit="";
		for(int i=0; i<list_obj2.size(); i++){
			if(list_obj2.get(i).get("userName")!=null)Permit+="\n"+list_obj2.get(i).get("userName").toString();
		}
		if(Permit.length()>0){
			Permit=Permit.substring(1);
		}
		// Enabled whenever the permit list has any entry, whether or not any entry has a userName.
		if(list_obj2 == null || list_obj2.isEmpty()){
			btn_view_case.setEnabled(false);
		}else{
			btn_view_case.setEnabled(true);
		}
		content3.setText(Names);
		content3_5.setText(Permit);
		// The times and amount values get a month unit and a currency unit appended; of the
		// remaining fields, only the two famdoc times fall back to an empty string when absent.
		content4.setText(map_obj.get("times").toString()+"个月");
		content5.setText(map_obj.get("amount").toString()+"元");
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
		// Logs the item title, the item id and this fragment's container id, then defers to the
		// default handling.
		System.out.println("clicked " + item.getTitle()
				+ item.getItemId()
				+ " " + getId());

		return super.onContextItemSelected(item);
	}
	
	/**
	 * Runs the detail request off the main thread; the caller's map is copied and extended with
	 * resultType=json and the session token, and the reply goes to mhandler as GET_DOCTOR.
	 */
	private void getJSONList(final HashMap<String, String> map) {
		new Thread() {

			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				// 用HashMap包装要发送的参数
				HashMap<String, String> map1 = new HashMap<String, String>();
				map1.putAll(map);
				map1.put("resultType", "json");
				map1.put("token", PublicParams.Token);
				JSONObject jb = HttpHelper.HttpGetConnHelp(
						getActivity(), "/api/doctor/work/detail?", map1, null);

				// The JSONObject is turned into a plain map by passing it through its string form.
				Map<String, Object> objmap = JSONUtil.getMap(jb.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = GET_DOCTOR;
				msg.obj = objmap;

				mhandler.sendMessage(msg);
			}
		}.start();

	}

	private Handler mhandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// A reply can arrive after the fragment has been detached; with no activity there is
			// nothing to update, so the message is dropped.
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case GET_DOCTOR:{
				// retCode 0 shows the server's retMsg and 1 means success; any other value does
				// nothing. equals(0) compares against an Integer, so a retCode parsed as any other
				// number type matches neither branch.
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
				}else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
					// data, names and permit are each parsed again from their string form before
					// updateView renders them.
					map_obj=JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data").toString());
					list_obj=JSONUtil.getList(map_obj.get("names").toString());
					list_obj2=JSONUtil.getList(map_obj.get("permit").toString());
					updateView();
				}
				break;}
			case Return_CancelOrder:{
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
				}else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
					// On success the toast is shown and the hosting activity is finished, closing
					// the detail page.
					Utils.showToast(getActivity(), PublicParams.OptSucceed);
					getActivity().finish();
				}
				break;}
			case Return_ConfirmOrder:{
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
				}else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
					Utils.showToast(getActivity(), PublicParams.OptSucceed);
					getActivity().finish();
				}
				break;}
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The order is only cancelled when the dialog's own confirm button is pressed; its cancel
		// button just logs. The ids checked in back belong to the dialog's buttons.
		case R.id.btn_cancel:
			CustomActivityDialog3 dialog3=new CustomActivityDialog3(getActivity(),
					getString(R.string.title), getString(R.string.notice_cancel_order), true, 
					true, new CustomActivityDialog3.OnCustomDialogListener() {

						@Override
						public void back(View v) {
							switch (v.getId()) {
							case R.id.btn_cancel:
								Log.i("", "btn_cancel"
										);
								break;
							case R.id.btn_confirm:
								HashMap<String, String> map=new HashMap<String, String>();
								map.put("orderID", bundle.getString("orderID"));
								// The cancel request sends orderState "0" with the order id.
								map.put("orderState", "0");
								cancelOrder(map);
								Log.i("", "btn_confirm"
										);
								break;

							default:
								break;
							}
						}
					});
			dialog3.show();
			break;
		// Confirming sends the order id and type after the dialog's confirm button is pressed.
		case R.id.btn_confirm:
			CustomActivityDialog3 dialog4=new CustomActivityDialog3(getActivity(),
					getString(R.string.title), getString(R.string.notice_confirm_order), true, 
					true, new CustomActivityDialog3.OnCustomDialogListener() {

						@Override
						public void back(View v) {
							switch (v.getId()) {
							case R.id.btn_cancel:
								Log.i("", "btn_cancel"
										);
								break;
							case R.id.btn_confirm:
								HashMap<String, String> map=new HashMap<String, String>();
								map.put("orderID", bundle.getString("orderID"));
								map.put("orderType", bundle.getInt("orderType")+"");
								confirmOrder(map);
								Log.i("", "btn_confirm"
										);
								break;

							default:
								break;
							}
						}
					});
			dialog4.show();
			break;
		// The dialog lists list_str; the chosen position is passed on to gotoCaseHistoryActivity.
		case R.id.btn_view_case:
			ActivityCustomDialogStrList dialog2=new ActivityCustomDialogStrList(getActivity(),
					getString(R.string.view_case), list_str, 
					new ActivityCustomDialogStrList.OnCustomDialogListener() {

						@Override
						public void back(int Position) {
							gotoCaseHistoryActivity(Position);
						}
					});
			dialog2.show();
			break;

		default:
			break;
		}
	}

	/**
	 * The position indexes list_str, which skips permit entries without a userName, so the loop
	 * counts only named entries. Because && short-circuits, n advances only for those entries. For
	 * permit [A, unnamed, B], position 1 gives index 2, B.
	 */
	private void gotoCaseHistoryActivity(int Position) {
		Bundle bundle1 = new Bundle();
		Map<String, Object> picked = null;
		for (int i = 0, n = 0; i < list_obj2.size(); i++) {
			if (list_obj2.get(i).get("userName") != null && n++ == Position) {
				picked = list_obj2.get(i);
				break;
			}
		}
		// The chosen member's memberID is sent as otherMemberID, with orderID from the detail data
		// and orderType from the arguments as a string.
		bundle1.putString("otherMemberID", picked.get("memberID").toString());
		bundle1.putString("orderID", map_obj.get("orderID").toString());
		bundle1.putString("orderType", bundle.getInt("orderType")+"");
		startActivity((new Intent(getActivity(), CaseHistoryActivity.class))
				.putExtras(bundle1));

	}
	
	/**
	 * Same pattern as getJSONList, but against the confirm path; the reply is tagged
	 * Return_ConfirmOrder.
	 */
	private void confirmOrder(final HashMap<String, String> map) {
		new Thread() {

			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				// 用HashMap包装要发送的参数
				HashMap<String, String> map1 = new HashMap<String, String>();
				map1.putAll(map);
				map1.put("resultType", "json");
				map1.put("token", PublicParams.Token);
				JSONObject jb = HttpHelper.HttpGetConnHelp(
						getActivity(), "/api/doctor/work/confirm?", map1, null);

				Map<String, Object> objmap = JSONUtil.getMap(jb.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = Return_ConfirmOrder;
				msg.obj = objmap;

				mhandler.sendMessage(msg);
			}
		}.start();

	}
	
	/**
	 * Same pattern again against the member order cancel path; the map carries orderState rather
	 * than orderType, and the reply is tagged Return_CancelOrder.
	 */
	private void cancelOrder(final HashMap<String, String> map) {
		new Thread() {

			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				// 用HashMap包装要发送的参数
				HashMap<String, String> map1 = new HashMap<String, String>();
				map1.putAll(map);
				map1.put("resultType", "json");
				map1.put("token", PublicParams.Token);
				JSONObject jb = HttpHelper.HttpGetConnHelp(
						getActivity(), "/api/member/order/cancelOrder?", map1, null);

				Map<String, Object> objmap = JSONUtil.getMap(jb.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = Return_CancelOrder;
				msg.obj = objmap;

				mhandler.sendMessage(msg);
			}
		}.start();

	}
}
