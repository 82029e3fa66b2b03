/*
 * Loads and displays one thanks-letter message. onCreate takes the message id from the parcelable
 * map in the bundle the host supplies and starts a background request. The result is posted to a
 * Handler, which either shows the server's message as a toast or fills five text views that
 * onCreateView set to a placeholder. Two more request methods, started from onClick, send order
 * cancel and completion calls and post their results to the same handler under their own codes.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.thanksletter;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.CustomParcelable1;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ThanksLetterDetailFragment extends Fragment implements
		View.OnClickListener {
	private Bundle bundle;

	private List<Object> list_obj = new ArrayList<Object>();
	private Map<String, Object> map_parcel = new HashMap<String, Object>();
	private Map<String, Object> map_obj = new HashMap<String, Object>();

	/**
	 * Handler message codes, one for each request method.
	 */
	protected static final int MessageDetail = 10;
	protected static final int Return_CancelOrder = 11;
	protected static final int Return_ConfirmOrder = 12;

	private LinearLayout recommendawards_head;
	private TextView content1, content2, content3, content4, content5;

	private Button btn_cancel,btn_confirm;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A bundle passed through setBundle is used first; the copy saved by onSaveInstanceState
		// is used only when none was set, for example after the system recreates the fragment.
		bundle = this.getBundle();
		if (bundle == null && savedInstanceState != null) {
			bundle = savedInstanceState.getBundle("bundle");
		}
		// The bundle must carry a CustomParcelable1 under "myParcelable" whose map holds
		// "messageID"; if either is missing, this line throws.
		map_parcel = ((CustomParcelable1) bundle.getParcelable("myParcelable"))
				.getMap();

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", map_parcel.get("messageID").toString());
		// The request runs on its own thread, so onCreate returns without waiting for the reply.
		getJSONList(map);

		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.ly_thanksletterdetail, container, false);

		content1 = (TextView) view.findViewById(R.id.txt_item0);
		content2 = (TextView) view.findViewById(R.id.txt_item1);
		content3 = (TextView) view.findViewById(R.id.txt_item2);
		content4 = (TextView) view.findViewById(R.id.txt_item3);
		content5 = (TextView) view.findViewById(R.id.txt_item4);

		// The placeholders stay until the detail reply arrives and updateView replaces them.
		content1.setText(getString(R.string.default_str));
		content2.setText(getString(R.string.default_str));
		content3.setText(getString(R.string.default_str));
		content4.setText(getString(R.string.default_str));
		content5.setText(getString(R.string.default_str));

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("bundle", bundle);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@SuppressWarnings("unchecked")
	private void updateView() {
		content1.setText(map_obj.get("msgTitle").toString());
		// A null recipient leaves this line empty; otherwise the name is prefixed with "感谢：". The
		// other four keys must be present, or toString throws.
		content2.setText(map_obj.get("msgToName") == null ? "" : "感谢："
				+ map_obj.get("msgToName").toString());
		content3.setText(map_obj.get("msgFromName").toString());
		content4.setText(map_obj.get("createTime").toString());
		content5.setText(map_obj.get("msgContent").toString());

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		System.out.println("clicked " + item.getTitle() + item.getItemId()
				+ " " + getId());

		return super.onContextItemSelected(item);
	}

	private void getJSONList(final HashMap<String, String> map) {
		Thread thread = new Thread() {

			@Override
			public void run() {

				HashMap<String, String> param = new HashMap<String, String>();
				// Copies the caller's entries, then adds the JSON result type and the session
				// token from PublicParams.
				param.putAll(map);
				
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				JSONObject json = HttpHelper.HttpGetConnHelp(
						getActivity(),
						"/api/doctor/publish/messageDetail?", param,
						null);

				// The reply is turned into a map on this worker thread, and the views are only
				// touched later in the handler.
				Map<String, Object> map = JSONUtil.getMap(json.toString());

				Message msg = mhandler.obtainMessage(); // 获取消息
				msg.what = MessageDetail; // 为消息对象的标志位赋值
				msg.obj = map;
				mhandler.sendMessage(msg); // 向Handler发送消息，让handler调用handleMessage那个方法
			}
		};
		thread.start();
	}

	/**
	 * Created with the fragment, so it handles messages on the Looper of the thread that
	 * constructs the fragment, which is where updateView touches the views.
	 */
	@SuppressWarnings("unchecked")
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case MessageDetail:
				// retCode is compared with boxed Integer 0 and 1, so it matches only when JSONUtil
				// stores it as an Integer. A value of 0 shows retMsg as a toast, 1 parses the
				// string form of "data" into map_obj and redraws, and any other value does
				// nothing.
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(),
							((Map<String, Object>) msg.obj).get("retMsg")
									.toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj)
							.get("data").toString());
					updateView();
				}
				break;
			
			// Any other message code is passed on to the base Handler.
			default:
				super.handleMessage(msg);
				break;
			}
		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Cancel sends the bundle's orderID with orderState "1" to cancelOrder.
		case R.id.btn_cancel:
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("orderID", bundle.getString("orderID"));
			map.put("orderState", "1");
			cancelOrder(map);
			
			break;

		case R.id.btn_confirm:

			HashMap<String, String> map2 = new HashMap<String, String>();
			map2.put("orderID", bundle.getString("orderID"));
			// orderType is read as an int and sent as its decimal string, so 3 becomes "3"; a
			// missing key gives "0".
			map2.put("orderType",  bundle.getInt("orderType")+"");
			confirmOrder(map2);
			break;
		}
	}
	
	

	/**
	 * Follows the same pattern as getJSONList against the work-completion endpoint and posts the
	 * reply as Return_ConfirmOrder.
	 */
	private void confirmOrder(final HashMap<String, String> map) {
		Thread thread = new Thread() {

			@Override
			public void run() {

				HashMap<String, String> param = new HashMap<String, String>();
				param.putAll(map);
				
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				JSONObject json = HttpHelper.HttpGetConnHelp(
						getActivity(),
						"/api/doctor/work/complete?", param,
						null);

				Map<String, Object> map = JSONUtil.getMap(json.toString());

				Message msg = mhandler.obtainMessage(); // 获取消息
				msg.what = Return_ConfirmOrder; // 为消息对象的标志位赋值
				msg.obj = map;
				mhandler.sendMessage(msg); // 向Handler发送消息，让handler调用handleMessage那个方法
			}
		};
		thread.start();
	}

	/**
	 * Follows the same pattern against the order-cancel endpoint and posts the reply as
	 * Return_CancelOrder.
	 */
	private void cancelOrder(final HashMap<String, String> map) {
		Thread thread = new Thread() {

			@Override
			public void run() {

				HashMap<String, String> param = new HashMap<String, String>();
				param.putAll(map);
				
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				JSONObject json = HttpHelper.HttpGetConnHelp(
						getActivity(),
						"/api/member/order/cancelOrder?", param,
						null);

				Map<String, Object> map = JSONUtil.getMap(json.toString());

				Message msg = mhandler.obtainMessage(); // 获取消息
				msg.what = Return_CancelOrder; // 为消息对象的标志位赋值
				msg.obj = map;
				mhandler.sendMessage(msg); // 向Handler发送消息，让handler调用handleMessage那个方法
			}
		};
		thread.start();
	}

	/**
	 * The host calls this before the fragment is added; onCreate reads the bundle, and
	 * onSaveInstanceState stores it under "bundle".
	 */
	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	private Bundle getBundle() {
		return bundle;
	}
}
