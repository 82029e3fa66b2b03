/*
 * Shows one pending order's details and lets the doctor confirm it, optionally with a new visit
 * time, or cancel it. onStart reads orderID and orderType from the fragment arguments and fetches
 * the detail on a background thread, which posts the parsed reply to mhandler. On retCode 1 the
 * handler splits the reply into map_obj, the visit-time choices list_map and the detail
 * submap_obj, then calls updateView. The confirm and cancel buttons each open a dialog whose
 * confirm button starts another background request; the handler shows retMsg on retCode 0, or
 * shows a success toast and finishes the host activity on retCode 1.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.tobeconfirm;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.CaseHistoryActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.ActivityCustomDialogListMap;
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

public class RegisteredJiaseFragment extends Fragment implements
		View.OnClickListener {
	/**
	 * Arguments read in onStart; the cancel and confirm dialogs and gotoCaseHistoryActivity read
	 * orderID and orderType from it, so they depend on onStart having run first.
	 */
	private Bundle bundle;

	private ImageView iv_head;
	private TextView txt_username;
	private TextView txt_date;
	private TextView content1;
	private TextView content2;
	private TextView content3;
	private TextView content4;
	private TextView content5;
	private TextView content6;
	private TextView content7;
	private TextView mybalance_title;
	private String str_mybalance_title;
	private TextView mybalance_subtitle;
	private TextView content9;
	private EditText content8;



	private Button btn_cancel;
	private Button btn_view_case;
	private Button btn_confirm;

	/**
	 * Message.what codes for mhandler: GET_DOCTOR tags the detail reply, and the other two tag the
	 * cancel and confirm replies.
	 */
	protected static final int GET_DOCTOR = 10;

	protected static final int Return_CancelOrder = 11;
	protected static final int Return_ConfirmOrder = 12;

	/**
	 * Visit-time choices parsed from plusDayMap; each entry's "value" string is shown as a menu
	 * item or list row, and that row's index maps back into this list. It stays empty until the
	 * detail reply arrives, so the choices shown before then are empty.
	 */
	private List<Map<String, Object>> list_map = new ArrayList<Map<String, Object>>();

	private Map<String, Object> map_obj = new HashMap<String, Object>();
	/**
	 * Parsed "detail" object of the reply; updateView, the confirm dialog and
	 * gotoCaseHistoryActivity read its fields, calling toString on them, so every key they read
	 * must be present in the reply.
	 */
	private Map<String, Object> submap_obj = new HashMap<String, Object>();
	private TextView tv_title;
	private LinearLayout recommendawards_head;
	private Button btn_mybalance_recharge;
	private RelativeLayout ry_btns;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ly_registeredjiase, container,
				false);

		iv_head = (ImageView) view.findViewById(R.id.iv_registeredjiase_head);
		txt_username = (TextView) view.findViewById(R.id.txt_friendlist_username);
		// Every text field starts with the default string so the screen is filled before the
		// asynchronous detail reply replaces it.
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
		content8 = (EditText) view.findViewById(R.id.registeredjiase_content8);
		content9 = (TextView) view.findViewById(R.id.registeredjiase_content9);

		ry_btns = (RelativeLayout) view.findViewById(R.id.ry_btns);
		ry_btns.setVisibility(View.VISIBLE);
		
		content1.setText(getString(R.string.default_str));
		content2.setText(getString(R.string.default_str));
		content3.setText(getString(R.string.default_str));
		content4.setText(getString(R.string.default_str));
		content5.setText(getString(R.string.default_str));
		content6.setText(getString(R.string.default_str));
		content7.setText(getString(R.string.default_str));
		content8.setText(getString(R.string.default_str));
		content9.setText(getString(R.string.default_str));
		// The visit-place field is an EditText but is disabled, so it only displays the value.
		content8.setEnabled(false);
		
		btn_view_case = (Button) view.findViewById(R.id.btn_view_case);
		btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_confirm = (Button) view.findViewById(R.id.btn_confirm);
		
		
		btn_view_case.setOnClickListener(this);
		// The visit-time field offers list_map both through a click (list dialog) and a long press
		// (context menu); both write the chosen "value" back into content7.
		content7.setOnClickListener(this);
		registerForContextMenu(content7);
		btn_cancel.setOnClickListener(this);
		btn_confirm.setText(getString(R.string.confirm));
		btn_confirm.setOnClickListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		// The request runs on every onStart, so coming back to this fragment reloads the detail.
		// orderType is an int argument sent as text, e.g. 1 becomes "1".
		bundle = getArguments();
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("orderID", bundle.getString("orderID"));
		map.put("orderType", bundle.getInt("orderType")+"");
		getJSONList(map);
		super.onStart();
	}

	
	
	/**
	 * Fills the views from submap_obj; the head image URL is HttpHelper.SURL followed by
	 * pictureUrl.
	 */
	private void updateView() {

		ImageLoader.getInstance().displayImage(
				HttpHelper.SURL + submap_obj.get("pictureUrl").toString(), iv_head,
				ImageLoaderUtils.options3, ImageLoaderUtils.animateFirstListener);
		
		txt_username.setText(submap_obj.get("nickName").toString());
		
		content1.setText(submap_obj.get("orderID").toString());
		
		// The text orderType is parsed back to an int: 1 to 4 pick string resources, and any other
		// value is shown with its number, e.g. 7 gives "未知类型：7".
		int orderType=Integer.valueOf(submap_obj.get("orderType").toString());
		
		switch ( orderType) {
		case 1:
			content2.setText(getString(R.string.orderType1));
			break;
		case 2:
			content2.setText(getString(R.string.orderType2));
			break;
		case 3:
			content2.setText(getString(R.string.orderType3));
			break;
		case 4:
			content2.setText(getString(R.string.orderType4));
			break;
			default:
				content2.setText("未知类型："+orderType);
				break;
		
		}
		
		content3.setText(submap_obj.get("phone1").toString());
		content4.setText(submap_obj.get("phone2").toString());
		
		content5.setText(submap_obj.get("nameDes").toString());
		content6.setText(submap_obj.get("conditiondes").toString());

		content7.setText(submap_obj.get("visitTime").toString());
		content8.setText(submap_obj.get("visitPlace").toString());
		content9.setText(submap_obj.get("createTime").toString());

		// Only a caseViewed equal to "1" enables the case button; a missing key or any other value
		// disables it.
		if ( submap_obj.get("caseViewed") != null
				&& submap_obj.get("caseViewed").toString().equals("1")) {
			// 在医生查询完病例之前，此按钮要依据caseViewed字段的值进行disable/enable；
			btn_view_case.setEnabled(true);
		} else {
			//btn_view_case默认为disable
			btn_view_case.setEnabled(false);
		}
	}
	
	/**
	 * Copies the caller's map, so the caller's map is left unchanged, and adds resultType and the
	 * session token. It performs the GET off the main thread and hands the parsed reply to
	 * mhandler, so the views are changed only on the main thread.
	 */
	private void getJSONList(final HashMap<String, String> map) {
		new Thread() {
			@Override
			public void run() {
				
				
				// 2.获取服务器数据
				
					HashMap<String, String> map1=new HashMap<String, String>();
					map1.putAll(map);
					map1.put("resultType", "json");
					map1.put("token", PublicParams.Token);

				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/doctor/work/detail?", map1,
						null);

				// 3.解析json
				Map<String, Object> map_json = JSONUtil
						.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = GET_DOCTOR;
				msg.obj = map_json;
				mhandler.sendMessage(msg);

			}

		}.start();
	}

	// 1.句柄
	private Handler mhandler = new Handler() {
		// retCode is compared with boxed Integers 0 and 1, so it matches only when JSONUtil parsed
		// it as an Integer; any other value falls through with no action.
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case GET_DOCTOR:
				if ((((Map<String, Object>) msg.obj).get("retCode"))
						.equals(0)) {

					Utils.showToast(
							getActivity(),
							((Map<String, Object>) msg.obj).get(
									"retMsg").toString());
				} else if ((((Map<String, Object>) msg.obj).get("retCode"))
						.equals(1)) {

					// "data" is reparsed from its string form: plusDayMap as a list for the
					// visit-time choices, and detail as a map for the fields.
					map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj)
							.get("data").toString());
					list_map = JSONUtil.getList(map_obj.get("plusDayMap")
							.toString());
					submap_obj = JSONUtil.getMap(map_obj.get("detail")
							.toString());
					updateView();

				}
				break;

			case Return_CancelOrder:

				if ((((Map<String, Object>) msg.obj).get("retCode"))
						.equals(0)) {

					Utils.showToast(
							getActivity(),
							((Map<String, Object>) msg.obj).get(
									"retMsg").toString());
				} else if ((((Map<String, Object>) msg.obj).get("retCode"))
						.equals(1)) {

					Utils.showToast(
							getActivity(),
							PublicParams.OptSucceed);

					// The reply can arrive after the fragment has left its activity, when
					// getActivity() is null; the check skips finishing in that case.
					if (getActivity() != null) {
						getActivity().finish();
					}
				}
				break;
			case Return_ConfirmOrder:

				if ((((Map<String, Object>) msg.obj).get("retCode"))
						.equals(0)) {

					Utils.showToast(
							getActivity(),
							((Map<String, Object>) msg.obj).get(
									"retMsg").toString());
				} else if ((((Map<String, Object>) msg.obj).get("retCode"))
						.equals(1)) {

					Utils.showToast(
							getActivity(),
							PublicParams.OptSucceed);

					if (getActivity() != null) {
						getActivity().finish();
					}
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	// ///////////////////////////4.给就诊时间赋值////////////////////////

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("就诊时间");
		// Each item's id is its index in list_map, which lets onContextItemSelected look the entry
		// up again.
		for (int i = 0; i < list_map.size(); i++) {
			menu.add(0, i, 0, list_map.get(i).get("value").toString());
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		System.out.println("clicked " + item.getTitle() + item.getItemId()
				+ " " + getId());

		// The item id is used directly as the list_map index.
		content7.setText(list_map.get(item.getItemId()).get("value").toString());

		return super.onContextItemSelected(item);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:

			// Only the dialog's own confirm button sends the cancel request, with orderState "0"
			// and the argument orderID; its cancel button just logs.
			CustomActivityDialog3 cad = new CustomActivityDialog3(
					getActivity(), getString(R.string.title),
					getString(R.string.notice_cancel_order), true, true,
					new CustomActivityDialog3.OnCustomDialogListener() {

						@Override
						public void back(View v) {
							switch ( v.getId()) {
							case R.id.btn_cancel:
								Log.i("", "btn_cancel");
								break;

							case R.id.btn_confirm:

								HashMap<String, String> map = new HashMap<String, String>();
								map.put("orderID", bundle.getString("orderID"));
								map.put("orderState", "0");
								cancelOrder(map);

								Log.i("", "btn_confirm");
								break;
							}

						}
					});

			cad.show();

			break;
		case R.id.btn_confirm:

			CustomActivityDialog3 cad13 = new CustomActivityDialog3(
					getActivity(), 
					getString(R.string.title),
					getString(R.string.notice_confirm_order), true,
					true, new CustomActivityDialog3.OnCustomDialogListener() {

						@Override
						public void back(View v) {
							switch (v.getId()) {
							case R.id.btn_cancel:
								Log.i("", "btn_cancel");
								break;

							case R.id.btn_confirm:
								
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("orderID", bundle.getString("orderID"));
								map.put("orderType", bundle.getInt("orderType")+"");
								

								// If the detail has no visitTime, break leaves the switch and no
								// confirm request is sent.
								if (submap_obj.get("visitTime") == null) {
									break;
								}
								map.put("oldVisitTime", submap_obj.get("visitTime").toString());
								// newVisitTime is content7's current text, which equals the old
								// time unless the doctor picked another choice.
								map.put("newVisitTime", content7.getText().toString());
								
								confirmOrder(map);

								Log.i("", "btn_confirm");
								break;
							}

						}
					});

			cad13.show();

			break;
		case R.id.registeredjiase_content7:

			// The list dialog shows the "value" key of each list_map entry, and the returned
			// position indexes list_map.
			ActivityCustomDialogListMap ccdl = new ActivityCustomDialogListMap(
					getActivity(), "就诊时间", list_map, "value",
					new ActivityCustomDialogListMap.OnCustomDialogListener() {

						@Override
						public void back(int position) {
							

							content7.setText(list_map.get(position).get("value").toString());
							
							
						}
					});
			ccdl.show();

			break;


		case R.id.btn_view_case:
			
			gotoCaseHistoryActivity();
			
		default:
			break;
		}

	}

	/**
	 * The local bundle shadows the field, so this.bundle is needed to reach the fragment
	 * arguments. The extras give orderType as text, whereas the arguments hold it as an int.
	 */
	private void gotoCaseHistoryActivity() {
		
		Bundle bundle=new Bundle();
		bundle.putString("otherMemberID", submap_obj.get("memberID").toString());
		bundle.putString("orderID", submap_obj.get("orderID").toString());
		bundle.putString("orderType", this.bundle.getInt("orderType")+"");
		
		startActivity(new Intent(getActivity(),CaseHistoryActivity.class)
				.putExtras(bundle));
	}



	/**
	 * Same flow as getJSONList, against the confirm endpoint; the reply is tagged
	 * Return_ConfirmOrder.
	 */
	private void confirmOrder(final HashMap<String, String> map) {
		new Thread() {
			@Override
			public void run() {
				
				// 2.获取服务器数据
				
					HashMap<String, String> map1=new HashMap<String, String>();
					map1.putAll(map);
					map1.put("resultType", "json");
					map1.put("token", PublicParams.Token);

				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/doctor/work/confirm?", map1,
						null);

				// 3.解析json
				Map<String, Object> map_json = JSONUtil
						.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = Return_ConfirmOrder;
				msg.obj = map_json;
				mhandler.sendMessage(msg);

			}

		}.start();
	}

	/**
	 * Same flow as getJSONList, against the member order-cancel endpoint; the reply is tagged
	 * Return_CancelOrder.
	 */
	private void cancelOrder(final HashMap<String, String> map) {
		new Thread() {
			@Override
			public void run() {

				// 2.获取服务器数据

				HashMap<String, String> map1 = new HashMap<String, String>();
				map1.putAll(map);
				map1.put("resultType", "json");
				map1.put("token", PublicParams.Token);

				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/member/order/cancelOrder?", map1,
						null);

				// 3.解析json
				Map<String, Object> map_json = JSONUtil
						.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = Return_CancelOrder;
				msg.obj = map_json;
				mhandler.sendMessage(msg);

			}

		}.start();
	}


}
