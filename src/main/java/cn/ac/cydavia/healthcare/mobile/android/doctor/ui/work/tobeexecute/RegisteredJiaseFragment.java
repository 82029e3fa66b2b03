/*
 * Shows one appointment-registration add-on order to a doctor and lets them cancel it or view the
 * patient's case. onStart builds orderID and orderType from the fragment arguments, and
 * getJSONList fetches the order detail on a new thread. Each of the three request methods hands
 * its parsed reply to mhandler, which updates the views or finishes the activity. The detail reply
 * fills the shared fields list_map (visit time choices, each read by its "value" key) and
 * submap_obj (order fields), which the menu, dialog, confirm and case-history paths read later.
 * Arguments must be set before onCreate, because bundle is read there and in onStart.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.CaseHistoryActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.ActivityCustomDialogListMap;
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

/**
 * 接受成功-预约挂号加号
 */
public class RegisteredJiaseFragment extends Fragment implements
		View.OnClickListener {

	/**
	 * updateView fills these in order from orderID, orderType, phone1, phone2, nameDes,
	 * conditiondes, visitTime, visitPlace and createTime; all show the default string until the
	 * detail reply arrives.
	 */
	private TextView content1, content2, content3, content4, content5,
			content6, content7, content9;
	private EditText content8;
	private Button btn_mybalance_recharge, btn_view_case, btn_cancel,
			btn_confirm;
	private TextView mybalance_title, mybalance_subtitle;

	private TextView tv_title;

	private LinearLayout recommendawards_head;

	private String str_mybalance_title;

	private Bundle bundle;
	private ImageView iv_head;
	private TextView txt_username, txt_date;

	/**
	 * The detail reply replaces this wholesale; until then it is empty, so the context menu and
	 * the time dialog have no entries.
	 */
	private List<Map<String, Object>> list_map = new ArrayList<Map<String, Object>>();
	private Map<String, Object> map_obj = new HashMap<String, Object>();

	private Map<String, Object> submap_obj = new HashMap<String, Object>();

	/**
	 * Values of Message.what, one per request kind, so mhandler can tell the replies apart.
	 */
	protected static final int GET_DOCTOR = 10;

	protected static final int Return_CancelOrder = 11;

	protected static final int Return_ConfirmOrder = 12;

	public RegisteredJiaseFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bundle = this.getArguments();
	}

	// 创建视图对象，初始化里面的控件
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ly_registeredjiase, container,
				false);

		// 头像
		iv_head = (ImageView) view
				.findViewById(R.id.iv_registeredjiase_head);
		// 用户名
		txt_username = (TextView) view
				.findViewById(R.id.txt_friendlist_username);
		txt_username.setText(getString(R.string.default_str));
		// 日期
		txt_date = (TextView) view.findViewById(R.id.txt_friendlist_date);
		txt_date.setVisibility(View.GONE);

		// 就诊信息
		content1 = (TextView) view
				.findViewById(R.id.registeredjiase_content1);
		content2 = (TextView) view
				.findViewById(R.id.registeredjiase_content2);
		content3 = (TextView) view
				.findViewById(R.id.registeredjiase_content3);
		content4 = (TextView) view
				.findViewById(R.id.registeredjiase_content4);
		content5 = (TextView) view
				.findViewById(R.id.registeredjiase_content5);
		content6 = (TextView) view
				.findViewById(R.id.registeredjiase_content6);
		content7 = (TextView) view
				.findViewById(R.id.registeredjiase_content7);
		content8 = (EditText) view
				.findViewById(R.id.registeredjiase_content8);
		content9 = (TextView) view
				.findViewById(R.id.registeredjiase_content9);

		content1.setText(getString(R.string.default_str));
		content2.setText(getString(R.string.default_str));
		content3.setText(getString(R.string.default_str));
		content4.setText(getString(R.string.default_str));
		content5.setText(getString(R.string.default_str));
		content6.setText(getString(R.string.default_str));
		content7.setText(getString(R.string.default_str));
		content8.setText(getString(R.string.default_str));
		content9.setText(getString(R.string.default_str));

		// content8 shows the visit place as read-only text.
		content8.setEnabled(false);

		btn_view_case = (Button) view.findViewById(R.id.btn_view_case);
		btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_confirm = (Button) view.findViewById(R.id.btn_confirm);

		// The default of true means the view-case button is hidden only when the caller passes
		// viewCaseFlag as false; a missing key keeps it visible.
		if (!bundle.getBoolean("viewCaseFlag", true)) {
			btn_view_case.setVisibility(View.GONE);
		}

		btn_view_case.setOnClickListener(this);

		// Clears any drawables the layout sets on the visit time text.
		content7.setCompoundDrawables(null, null, null, null);

		btn_cancel.setOnClickListener(this);
		// Confirm is hidden, so this layout offers only cancel and view case.
		btn_confirm.setVisibility(View.GONE);
		btn_confirm.setOnClickListener(this);

		return view;
	}

	@Override
	public void onStart() {
		// Arguments are re-read and the detail is fetched again each time the fragment starts, so
		// returning from case history reloads it. getInt yields 0 when orderType is absent, which
		// is then sent as "0".
		bundle = this.getArguments();

		HashMap<String, String> param = new HashMap<String, String>();
		param.put("orderID", bundle.getString("orderID"));
		param.put("orderType", bundle.getInt("orderType") + "");

		getJSONList(param);
		super.onStart();
	}

	/**
	 * The handler is created with the fragment on the main thread, so handleMessage runs there and
	 * may touch views even though the replies are built on worker threads.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_DOCTOR:
				// A reply can arrive after the fragment is detached; getActivity() is then null
				// and the reply is dropped.
				if (getActivity() == null) {
					break;
				}

				// equals(0) compares against a boxed Integer, so only an Integer retCode matches.
				// A retCode of 0 shows the server message, 1 means success, and any other value is
				// ignored without feedback.
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {

					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());

				} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {

					// data is a nested object that is re-parsed from its string form; plusDayMap
					// supplies the visit time choices, and detail supplies the order fields that
					// updateView reads.
					map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data").toString());
					list_map = JSONUtil.getList(map_obj.get("plusDayMap").toString());
					submap_obj = JSONUtil.getMap(map_obj.get("detail").toString());
					updateView();
				}
				break;

			case Return_CancelOrder:
				if (getActivity() == null) {
					break;
				}

				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {

					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());

				} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {

					// On success, shows the shared success text and closes the hosting activity.
					Utils.showToast(getActivity(), PublicParams.OptSucceed);
					getActivity().finish();
				}
				break;
			case Return_ConfirmOrder:
				if (getActivity() == null) {
					break;
				}

				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {

					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());

				} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {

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

	/**
	 * Copies submap_obj into the views; every key read here with toString() must be present in
	 * detail.
	 */
	private void updateView() {
		// pictureUrl is relative and is prefixed with HttpHelper.SURL.
		ImageLoader.getInstance().displayImage(
				HttpHelper.SURL + submap_obj.get("pictureUrl").toString(),
				iv_head, ImageLoaderUtils.options3,
				ImageLoaderUtils.animateFirstListener);
		txt_username.setText(submap_obj.get("nickName").toString());

		content1.setText(submap_obj.get("orderID").toString());

		// orderType is parsed from its string form; for example, "3" shows orderType3, while 7
		// shows 未知类型：7.
		int orderType = Integer.valueOf(submap_obj.get("orderType").toString());
		switch (orderType) {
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
			content2.setText("未知类型：" + orderType);
			break;
		}

		content3.setText(submap_obj.get("phone1").toString());
		content4.setText(submap_obj.get("phone2").toString());
		content5.setText(submap_obj.get("nameDes").toString());
		content6.setText(submap_obj.get("conditiondes").toString());
		content7.setText(submap_obj.get("visitTime").toString());
		content8.setText(submap_obj.get("visitPlace").toString());
		content9.setText(submap_obj.get("createTime").toString());

		// The view-case button is enabled only when caseViewed is present and its string form is
		// exactly "1"; a missing key or any other value disables it.
		if (submap_obj.get("caseViewed")!= null && submap_obj.get("caseViewed").toString().equals("1")) {
			btn_view_case.setEnabled(true);
		} else {
			btn_view_case.setEnabled(false);
		}
	}

	// 在后台线程中获取订单详情
	private void getJSONList(final HashMap<String, String> map) {

		// The network call runs off the main thread; the worker only builds the message, and
		// mhandler applies the result.
		new Thread() {
			public void run() {
				// Copies the caller's params, then adds resultType and the session token shared
				// through PublicParams.Token.
				HashMap<String, String> params = new HashMap<String, String>();

				params.putAll(map);
				params.put("resultType", "json");
				params.put("token", PublicParams.Token);

				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/doctor/work/detail?", params, null);
				// The JSON reply becomes a plain map, so the handler can read retCode, retMsg and
				// data by key.
				Map<String, Object> map = JSONUtil.getMap(json.toString());

				Message msg = mhandler.obtainMessage();
				msg.what = GET_DOCTOR;
				msg.obj = map;

				mhandler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle("就诊时间");
		// Each item id is an index into list_map, which onContextItemSelected uses to look the
		// choice back up.
		for (int i = 0; i < list_map.size(); i++) {
			menu.add(0, i, 0, list_map.get(i).get("value").toString());
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		System.out.println("clicked " + item.getTitle() + item.getItemId() + " "
				+ this.getId());
		// Writes the chosen value into the visit time field, which confirm later sends as
		// newVisitTime.
		content7.setText(list_map.get(item.getItemId()).get("value").toString());

		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The dialog lists list_map entries by their "value" key, and its callback position
		// indexes the same list.
		case R.id.registeredjiase_content7:
			ActivityCustomDialogListMap adialog = new ActivityCustomDialogListMap(
					getActivity(), "就诊时间",
					list_map, "value",
					new ActivityCustomDialogListMap.OnCustomDialogListener() {

						@Override
						public void back(int position) {
							content7.setText(list_map.get(position).get("value")
									.toString());

						}
					});
			adialog.show();
			break;
		case R.id.btn_view_case:
			gotoCaseHistoryActivity();
			break;

		case R.id.btn_cancel:
			HashMap<String, String> param1 = new HashMap<String, String>();
			param1.put("orderID", bundle.getString("orderID"));
			// Sends orderState "1" with the order ID to the member cancel endpoint.
			param1.put("orderState", "1");

			cancelOrder(param1);
			break;

		case R.id.btn_confirm:
			HashMap<String, String> param2 = new HashMap<String, String>();
			param2.put("orderID", bundle.getString("orderID"));
			param2.put("orderType", bundle.getInt("orderType") + "");
			// oldVisitTime comes from the fetched detail, and newVisitTime is whatever content7
			// currently shows, possibly a menu or dialog choice.
			param2.put("oldVisitTime", submap_obj.get("visitTime").toString());
			param2.put("newVisitTime", content7.getText().toString());

			confirmOrder(param2);
			break;
		default:
			break;
		}
	}

	private void gotoCaseHistoryActivity() {
		Bundle mbundle = new Bundle();
		// The member and order IDs come from the fetched detail, and orderType comes from the
		// arguments, passed as a string.
		mbundle.putString("otherMemberID", submap_obj.get("memberID")
				.toString());
		
		mbundle.putString("orderID", submap_obj.get("orderID").toString());
		mbundle.putString("orderType", bundle.getInt("orderType")+"");
		startActivity(new Intent(getActivity(), CaseHistoryActivity.class)
				.putExtras(mbundle));
	}

	// 确认按钮
	private void confirmOrder(final HashMap<String, String> map) {

		// Follows the same pattern as getJSONList, but calls the complete endpoint and tags the
		// reply Return_ConfirmOrder.
		new Thread() {
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();

				params.putAll(map);
				params.put("resultType", "json");
				params.put("token", PublicParams.Token);

				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/doctor/work/complete?", params, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());

				Message msg = mhandler.obtainMessage();
				msg.what = Return_ConfirmOrder;
				msg.obj = map;

				mhandler.sendMessage(msg);
			}
		}.start();
	}

	// 取消按钮
	private void cancelOrder(final HashMap<String, String> map) {

		// Cancels on a worker thread; a reply with retCode 1 closes the activity through mhandler.
		new Thread() {
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();

				params.putAll(map);
				params.put("resultType", "json");
				params.put("token", PublicParams.Token);
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/member/order/cancelOrder?", params, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());

				Message msg = mhandler.obtainMessage();
				msg.what = Return_CancelOrder;
				msg.obj = map;

				mhandler.sendMessage(msg);
			}
		}.start();
	}

}
