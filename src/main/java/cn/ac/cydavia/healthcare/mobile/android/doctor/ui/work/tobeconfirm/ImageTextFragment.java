/*
 * Shows the details of one pending order and lets the doctor accept or decline it. On each start,
 * the order ID and type from the fragment arguments go to the detail endpoint on a worker thread.
 * The parsed reply is passed through mhandler back to the UI thread, which stores its data in
 * map_obj and fills the views. The accept and decline buttons each open a confirmation dialog;
 * confirming there starts a similar worker request. A retCode of 1 shows a success toast and
 * finishes the host activity, and a retCode of 0 toasts the server's retMsg.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.CaseHistoryActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.CustomActivityDialog3;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.Log;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.universalimageloader.ImageLoaderUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 类的用途：未确认接单
 */
public class ImageTextFragment extends Fragment implements View.OnClickListener {
	private ImageView iv_head;
	private TextView txt_username, txt_date;// 用户名，日期
	private LinearLayout recommendawards_head;
	private TextView tv_title;

	private TextView content1, content2, content3, content4, content5, content6,
			content7, content8, content9;

	private Button btn_view_case;// 查看病历
	private Button btn_cancel, btn_confirm;// 拒绝接单，接单

	private RelativeLayout ry_btns;

	private Bundle bundle;
	/**
	 * Holds the parsed "data" object of the detail reply. It stays empty until the GET_DOCTOR
	 * reply arrives, and both updateView and gotoCaseHistoryActivity read from it.
	 */
	private Map<String, Object> map_obj = new HashMap<String, Object>();

	/**
	 * GET_DOCTOR (10), Return_CancelOrder (11) and Return_ConfirmOrder (12) are distinct msg.what
	 * codes. Each worker thread tags its reply with one of them so it reaches its own case below.
	 */
	protected static final int GET_DOCTOR = 10;
	/**
	 * A Handler built without a Looper binds to the thread that creates the fragment, normally the
	 * main thread, so handleMessage can touch views while the workers only post results.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_DOCTOR:
				// equals(0) and equals(1) match only an Integer with that value. Any other
				// retCode, such as 2 or the String "1", falls through both branches and nothing is
				// shown.
				if (((Map<?, ?>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), (((Map<?, ?>) msg.obj)
							.get("retMsg")).toString());
				} else if (((Map<?, ?>) msg.obj).get("retCode").equals(1)) {
					// The "data" value is turned back into a String and parsed again into a new
					// map, which replaces map_obj as a whole before updateView reads it.
					map_obj = JSONUtil.getMap(((Map<?, ?>) msg.obj)
							.get("data").toString());
					updateView();// 更新数据
				}
				break;

			case Return_CancelOrder:// 拒绝接单
				// The reply can arrive after the fragment has been detached, when getActivity() is
				// null. In that case the result is dropped instead of toasting or finishing.
				if (getActivity() == null) {
					break;
				}
				if (((Map<?, ?>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), (((Map<?, ?>) msg.obj)
							.get("retMsg")).toString());
				} else if (((Map<?, ?>) msg.obj).get("retCode").equals(1)) {
					Utils.showToast(getActivity(), PublicParams.OptSucceed);
					getActivity().finish();
				}
				break;

			case Return_ConfirmOrder:// 接单
				if (getActivity() == null) {
					break;
				}
				if (((Map<?, ?>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), (((Map<?, ?>) msg.obj)
							.get("retMsg")).toString());
				} else if (((Map<?, ?>) msg.obj).get("retCode").equals(1)) {
					Utils.showToast(getActivity(), PublicParams.OptSucceed);
					getActivity().finish();
				}
				break;

			default:
				super.handleMessage(msg);
			}
		}
	};

	private TextView mybalance_title;
	private Button btn_mybalance_recharge;
	private TextView mybalance_subtitle;
	private String str_mybalance_title;

	protected static final int Return_ConfirmOrder = 12;
	protected static final int Return_CancelOrder = 11;

	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		View v = inflater.inflate(R.layout.ly_imagetext, container, false);

		iv_head = (ImageView) v.findViewById(R.id.iv_registeredjiase_head);

		txt_username = (TextView) v.findViewById(R.id.txt_friendlist_username);
		txt_username.setText(getString(R.string.default_str));

		txt_date = (TextView) v.findViewById(R.id.txt_friendlist_date);
		txt_date.setVisibility(View.GONE);

		content1 = (TextView) v.findViewById(R.id.registeredjiase_content1);// 订单号
		content2 = (TextView) v.findViewById(R.id.registeredjiase_content2);// 类型
		content3 = (TextView) v.findViewById(R.id.registeredjiase_content3);// 收费
		content4 = (TextView) v.findViewById(R.id.registeredjiase_content4);// 问题
		content5 = (TextView) v.findViewById(R.id.registeredjiase_content5);// 病情
		content6 = (TextView) v.findViewById(R.id.registeredjiase_content6);
		content7 = (TextView) v.findViewById(R.id.registeredjiase_content7);// 诊疗意见
		content8 = (TextView) v.findViewById(R.id.registeredjiase_content8);
		content9 = (TextView) v.findViewById(R.id.registeredjiase_content9);// 留言

		ry_btns = (RelativeLayout) v.findViewById(R.id.ry_btns);
		ry_btns.setVisibility(View.VISIBLE);

		// Placeholders stay until the detail reply arrives. content6 and content8 keep them for
		// good, since updateView never sets those two.
		content1.setText(getString(R.string.default_str));
		content2.setText(getString(R.string.default_str));
		content3.setText(getString(R.string.default_str));
		content4.setText(getString(R.string.default_str));
		content5.setText(getString(R.string.default_str));
		content6.setText(getString(R.string.default_str));
		content7.setText(getString(R.string.default_str));
		content8.setText(getString(R.string.default_str));
		content9.setText(getString(R.string.default_str));

		btn_view_case = (Button) v.findViewById(R.id.btn_view_case);// 查看病历

		btn_cancel = (Button) v.findViewById(R.id.btn_cancel);// 拒绝接单
		btn_confirm = (Button) v.findViewById(R.id.btn_confirm);// 接单

		btn_view_case.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		btn_confirm.setText(getString(R.string.confirm));
		btn_confirm.setOnClickListener(this);
		return v;
	}

	public void onStart() {
		// onStart runs every time the fragment becomes started, so the detail request repeats, for
		// example after returning from CaseHistoryActivity. The arguments must carry "orderID" and
		// an int "orderType"; a missing int reads as 0.
		bundle = getArguments();

		HashMap<String, String> map = new HashMap<String, String>();

		map.put("orderID", bundle.getString("orderID"));
		// String concatenation turns the int into text, so orderType 3 becomes "3".
		map.put("orderType", bundle.getInt("orderType") + "");
		getJSONList(map);

		super.onStart();
	}

	/**
	 * 更新数据
	 */
	private void updateView() {

		// 头像
		ImageLoader.getInstance().displayImage(
				HttpHelper.SURL + map_obj.get("pictureUrl").toString(),
				iv_head, ImageLoaderUtils.options3,
				ImageLoaderUtils.animateFirstListener);

		// Each key read here must be present with a non-null value, because toString() is called
		// on it directly.
		txt_username.setText(map_obj.get("nickName").toString());// 用户名
		content1.setText(map_obj.get("orderID").toString());// 订单
		content2.setText(map_obj.get("orderTypeName").toString());// 类型
		// Amount and times are joined with their units, so amount 50 and times 3 give "50元3次".
		content3.setText(map_obj.get("amount").toString() + "元"
				+ map_obj.get("times").toString() + "次");// 收费
		content4.setText(map_obj.get("question").toString());// 问题
		content5.setText(map_obj.get("conditionDes").toString());// 病情
		content7.setText(map_obj.get("cureMethodDes").toString());// 诊疗意见
		content9.setText(map_obj.get("notes").toString());// 留言

		// caseViewed为"1"时才可以查看病历
		if (map_obj.get("caseViewed") != null
				&& map_obj.get("caseViewed").toString().equals("1")) {
			btn_view_case.setEnabled(true);
		} else {
			btn_view_case.setEnabled(false);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Prints the item's title, its ID and this fragment's ID to standard output, then leaves
		// the handling to the default.
		System.out.println("clicked " + item.getTitle() + item.getItemId()
				+ " " + this.getId());
		return super.onContextItemSelected(item);
	}

	/**
	 * 获取订单详情
	 * 
	 * @param map
	 *            请求参数
	 */
	private void getJSONList(final HashMap<String, String> map) {

		// Network I/O runs on a new thread because Android rejects it on the main thread. The
		// result returns to the UI only through mhandler.
		new Thread() {
			public void run() {

				HashMap<String, String> param = new HashMap<String, String>();
				// The parameters are copied so the added keys do not change the caller's map.
				// resultType and token are added to every request in this class.
				param.putAll(map);
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);

				JSONObject obj = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/doctor/work/detail?", param, null);
				// This map shadows the parameter and holds the whole reply: retCode, retMsg and
				// data.
				Map<String, Object> map = JSONUtil.getMap(obj.toString());

				// obtainMessage takes a pooled Message that already targets mhandler.
				Message msg = mhandler.obtainMessage();

				msg.what = GET_DOCTOR;
				msg.obj = map;

				// 更新UI
				mhandler.sendMessage(msg);

			};
		}.start();
	}

	@Override
	public void onClick(View v) {
		// Each dialog listener compares the ID of the view it receives against btn_cancel and
		// btn_confirm. Only btn_confirm sends a request; btn_cancel only logs.
		switch (v.getId()) {
		case R.id.btn_cancel:// 拒绝接单
			CustomActivityDialog3 cm = new CustomActivityDialog3(getActivity(),
					getString(R.string.title),
					getString(R.string.notice_cancel_order), true, true,
					new CustomActivityDialog3.OnCustomDialogListener() {
						@Override
						public void back(View v) {
							switch (v.getId()) {
							case R.id.btn_cancel:
								Log.i("", "btn_cancel");
								break;
							case R.id.btn_confirm:
								HashMap<String, String> map = new HashMap<String, String>();

								map.put("orderID", bundle.getString("orderID"));
								// Declining sends orderID with orderState "0", and no orderType,
								// to the member cancel endpoint.
								map.put("orderState", "0");
								cancelOrder(map);
								Log.i("", "btn_confirm");
								break;
							}
						}

					});
			cm.show();
			break;
		case R.id.btn_confirm:// 接单
			CustomActivityDialog3 cm2 = new CustomActivityDialog3(
					getActivity(), getString(R.string.title),
					getString(R.string.notice_confirm_order), true, true,
					new CustomActivityDialog3.OnCustomDialogListener() {
						@Override
						public void back(View v) {
							switch (v.getId()) {
							case R.id.btn_cancel:
								Log.i("", "btn_cancel");
								break;
							case R.id.btn_confirm:
								HashMap<String, String> map = new HashMap<String, String>();

								map.put("orderID", bundle.getString("orderID"));
								// Accepting sends the same orderID and orderType pair that the
								// detail request used.
								map.put("orderType", bundle.getInt("orderType")
										+ "");
								confirmOrder(map);
								Log.i("", "btn_confirm");
								break;
							}
						}

					});
			cm2.show();
			break;
		case R.id.btn_view_case:
			gotoCaseHistoryActivity();// 查看病历
			break;

		}
	}

	/**
	 * 跳转到病历查看界面
	 */
	private void gotoCaseHistoryActivity() {
		// This local bundle shadows the field, so orderType below is read through this.bundle.
		Bundle bundle = new Bundle();
		bundle.putString("otherMemberID", map_obj.get("memberID").toString());
		bundle.putString("orderID", map_obj.get("orderID").toString());
		// orderType is passed on as a String here, while the fragment arguments hold it as an int.
		bundle.putString("orderType", this.bundle.getInt("orderType") + "");
		startActivity(new Intent(getActivity(), CaseHistoryActivity.class)
				.putExtras(bundle));
	}

	/**
	 * 确认接单
	 * 
	 * @param map
	 *            请求参数
	 */
	private void confirmOrder(final HashMap<String, String> map) {

		// Works the same way as getJSONList but calls the confirm endpoint and tags its reply
		// Return_ConfirmOrder, so success finishes the activity.
		new Thread() {
			public void run() {

				HashMap<String, String> param = new HashMap<String, String>();
				param.putAll(map);
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);

				JSONObject obj = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/doctor/work/confirm?", param, null);
				Map<String, Object> map = JSONUtil.getMap(obj.toString());

				Message msg = mhandler.obtainMessage();

				msg.what = Return_ConfirmOrder;
				msg.obj = map;

				// 更新UI
				mhandler.sendMessage(msg);

			};
		}.start();
	}

	/**
	 * 取消订单
	 * 
	 * @param map
	 *            请求参数
	 */
	private void cancelOrder(final HashMap<String, String> map) {
		// Works the same way as getJSONList but calls the member cancel endpoint and tags its
		// reply Return_CancelOrder.
		new Thread() {
			public void run() {

				HashMap<String, String> param = new HashMap<String, String>();
				param.putAll(map);
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);

				JSONObject obj = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/member/order/cancelOrder?", param, null);
				Map<String, Object> map = JSONUtil.getMap(obj.toString());

				Message msg = mhandler.obtainMessage();

				msg.what = Return_CancelOrder;
				msg.obj = map;

				// 更新UI
				mhandler.sendMessage(msg);

			};
		}.start();
	}
}
