/*
 * Lets a doctor transfer the patient named in the launching intent to one of their bound doctors.
 * onCreate reads "otherMemberID" and "friendsName", then updateList fetches the doctor list on a
 * background thread while a loading dialog shows. The result goes to mhandler, which fills
 * wardmate_list and binds the spinner. Picking a spinner row stores its index in
 * selected_location. The button then sends that doctor's "friendsID", the patient ID and the typed
 * comment in a second background request. Both replies come back through mhandler on the UI
 * thread, which shows retMsg on failure and closes the screen after a successful transfer.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.friend;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.imageshower.ImageLoadingDialog;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.universalimageloader.ImageLoaderUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** 转诊呀！ */
public class TranferPatientActivity extends Activity {
	/**
	 * Written only by SpinnerOnSelectedListener1, which stores the string form of the selected
	 * item.
	 */
	String selected = "0"; // 记录所选的值
	private Spinner spinner;
	private CustomAdapter adapter;
	private ArrayAdapter<String> arr_adapter;
	protected int selected_location;// 记录在下拉列表中选择的医生是wardmate_list中的位置

	private String otherMemberID,friendsName;
	private ImageLoadingDialog dialog;

	private List<Map<String, Object>> wardmate_list = new ArrayList<Map<String, Object>>();// 存放我绑定的医生信息

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomTitleBar.beforeupdateTitle(this, R.layout.transferpatient_activity);
		// The launching intent must carry extras, because without them bundle is null and the next
		// line throws.
		Bundle bundle = this.getIntent().getExtras();
		otherMemberID = bundle.getString("otherMemberID");
		friendsName = bundle.getString("friendsName");
		CustomTitleBar.updateTitle(this, "转诊患者-" + friendsName, "back", "");
		edt_transferpatient_comments = (EditText) findViewById(R.id.edt_transferpatient_comments);

		btn_transferpatient = (Button) findViewById(R.id.btn_transferpatient);

		btn_transferpatient.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// selected_location starts at 0 and is set by SpinnerOnSelectedListener3, so it is
				// checked against the loaded wardmate_list before use.
				if (selected_location >= wardmate_list.size()) {
					return;
				}
				// The doctor's "friendsID" becomes the message recipient, and the patient's ID is
				// sent as a separate parameter.
				msgTo = wardmate_list.get(selected_location).get("friendsID")
						.toString();
				msgContent = edt_transferpatient_comments.getText()
						.toString();

				sendtransferRequest(msgTo, otherMemberID,msgContent);
			}
		});

		spinner = (Spinner) findViewById(R.id.spinner_transferpatient);

		

		// Starts the doctor-list request, and the spinner stays empty until the reply reaches
		// mhandler.
		updateList();
	}

	private void updateList() {
		new Thread() {
			public void run() {
				Map<String, String> param = new HashMap<String, String>();

				param.put("resultType", "json");
				param.put("token", PublicParams.Token);

				// The request runs on this worker thread because Android does not allow network
				// calls on the UI thread.
				JSONObject json = HttpHelper.HttpGetConnHelp(
						TranferPatientActivity.this,
						"/api/doctor/friend/getDoctors?", param, null);

				Map<String, Object> map = JSONUtil.getMap(json.toString());

				// The parsed map is handed to the handler so that all view changes happen on the
				// main thread.
				Message msg = mhandler.obtainMessage();
				msg.what = UpdateList;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();

		// The dialog is shown right after the thread starts, and whichever comes first, the reply
		// or the timeout, dismisses it.
		loadingDialog();

	}

	/**
	 * Message codes that tell the two kinds of reply apart in mhandler.
	 */
	protected static final int Return_SendTransferRequest = 10001;
	protected String msgTo;
	protected String msgContent;
	private final int UpdateList = 10000;
	private Button btn_transferpatient;
	private EditText edt_transferpatient_comments;
	private String chatObjectAvator;
	private DoctorListAdapter adapter3;

	/**
	 * Shows a progress dialog that a tap outside cannot close, and arms a 20000 ms timeout. If the
	 * dialog is still showing when the timeout fires, it is dismissed and a slow-network toast
	 * appears. If a reply dismissed it first, the timeout does nothing.
	 */
	private void loadingDialog() {
		dialog = new ImageLoadingDialog(this);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (dialog != null) {
					if (dialog.isShowing()) {
						dialog.dismiss();
						Utils.showToast(TranferPatientActivity.this,
								getString(R.string.notice_net_slow));
					}
				}
			}
		}, 20000);
	}

	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * looper and handleMessage runs on the UI thread.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UpdateList:
				if (dialog != null) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}

				// retCode is compared with the autoboxed Integer 0 and 1, so any other code, or a
				// value of another type, leaves the screen unchanged apart from the dismissed
				// dialog.
				if (((Map<?, ?>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(TranferPatientActivity.this, ((Map<?, ?>) msg.obj).get("retMsg").toString());
				} else if (((Map<?, ?>) msg.obj).get("retCode").equals(1)) {

					// Replaces the list with the "data" array parsed from its JSON text, and
					// initMySpinner3 then rebinds the spinner to this new list.
					wardmate_list = JSONUtil.getList(((Map<?, ?>) msg.obj)
							.get("data").toString());

					initMySpinner3();
				}

				break;

			// Reply to the transfer button; success shows the stock success text and closes the
			// activity.
			case Return_SendTransferRequest:
				if (((Map<?, ?>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(TranferPatientActivity.this, ((Map<?, ?>) msg.obj).get("retMsg").toString());
				} else if (((Map<?, ?>) msg.obj).get("retCode").equals(1)) {
					Utils.showToast(TranferPatientActivity.this, PublicParams.OptSucceed);
					TranferPatientActivity.this.finish();
				}

				break;
			default:
				super.handleMessage(msg);
			}
		}
	};
	/**
	 * Sends the transfer as a GET whose parameters are the recipient doctor, the patient ID and
	 * the comment, then posts the parsed reply under Return_SendTransferRequest.
	 */
	private void sendtransferRequest(final String msgTo,final String otherMemberID,
			final String msgContent) {
		new Thread() {
			public void run() {
				Map<String, String> param = new HashMap<String, String>();

				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("comMessage.msgTo", msgTo);
				param.put("otherMemberID", otherMemberID);
				param.put("comMessage.msgContent",
						msgContent);

				JSONObject json = HttpHelper.HttpGetConnHelp(
						TranferPatientActivity.this,
						"/api/doctor/friend/sendTranRequest?", param, null);

				Map<String, Object> map = JSONUtil.getMap(json.toString());

				Message msg = mhandler.obtainMessage();
				msg.what = Return_SendTransferRequest;
				msg.obj = map;
				mhandler.sendMessage(msg);

			}
		}.start();

	}

	/*
	 * 初始化下拉列表 textView1,textView2 两个文本值
	 */
	private void initMySpinner2() {
		// Builds rows from the current wardmate_list, selects the first row by default, and
		// attaches the name-reading listener.
		adapter = new CustomAdapter(this, wardmate_list);

		spinner.setAdapter(adapter);
		spinner.setPrompt("从我的医生列表获取");
		// 设置默认值
		spinner.setSelection(0, true);
		spinner.setOnItemSelectedListener(new SpinnerOnSelectedListener2());

	}

	/*
	 * 自定义 spinner 数据为 headimg+textView1+textView2
	 */
	class CustomAdapter extends BaseAdapter {
		private int[] stringIDs; // 第二部分字符串

		private int[] drawableIDs;// 头像

		private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		private Context ctx;

		/**
		 * With this constructor the list stays empty, so getCount returns 0 and no rows appear.
		 */
		public CustomAdapter(Context ctx, int[] DrawableIDs, int[] StringIDs) {
			this.ctx = ctx;
			this.drawableIDs = DrawableIDs;
			this.stringIDs = StringIDs;
		}

		public CustomAdapter(Context ctx,
				List<Map<String, Object>> wardmate_list2) {
			this.ctx = ctx;
			list = wardmate_list2;

		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {

			return list.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		/**
		 * Builds each row in code: a 100x40 pixel avatar followed by the name and the title. The
		 * tags on the two text views let SpinnerOnSelectedListener2 find the name again.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LinearLayout ll = new LinearLayout(ctx);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setGravity(Gravity.CENTER_VERTICAL);

			ImageView iv = new ImageView(ctx);

			// 加载用户头像
			ImageLoader.getInstance().displayImage(
					HttpHelper.SURL
							+ list.get(position).get("pictureUrl").toString(),
					iv, ImageLoaderUtils.options3,
					ImageLoaderUtils.animateFirstListener);

			iv.setLayoutParams(new ViewGroup.LayoutParams(100, 40));
			ll.addView(iv);

			TextView tv_item1 = new TextView(ctx);
			tv_item1.setText(list.get(position).get("friendsName").toString());

			tv_item1.setTextSize(14);
			tv_item1.setTextColor(Color.BLUE);
			tv_item1.setTag("tagTextView1");
			ll.addView(tv_item1);

			TextView tv_item2 = new TextView(ctx);
			tv_item2.setText(list.get(position).get("title").toString());

			tv_item2.setTextSize(14);
			tv_item2.setTextColor(Color.BLUE);
			tv_item2.setTag("tagTextView2");
			ll.addView(tv_item2);

			return ll;
		}
	}

	/** 记录所选项的值 */
	class SpinnerOnSelectedListener1 implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view,
				int position, long id) {
			selected = adapterView.getItemAtPosition(position).toString();

			System.out.println("selected===========>" + selected);

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			System.out.println("selected===========>Nothing");
		}

	}

	/**
	 * 根据view中的信息获取到选择的值
	 * */
	class SpinnerOnSelectedListener2 implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i,
				long k) {

			// Acts only for the transfer spinner, and reads the name back from the row view
			// through its tag rather than from the list.
			int id = adapterView.getId();	
			if (id == R.id.spinner_transferpatient) {
				LinearLayout ll = (LinearLayout) view;

				TextView tv = (TextView) ll.findViewWithTag("tagTextView1");
				String str = (String) tv.getText();
				System.out.println("selected===========>" + str);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			System.out.println("selected===========>Nothing");
		}

	}

	/**
	 * Binds the loaded doctors to the spinner through DoctorListAdapter and switches selection
	 * handling to SpinnerOnSelectedListener3, whose stored index is what the transfer button
	 * reads.
	 */
	private void initMySpinner3() {

		adapter3 = new DoctorListAdapter(this, wardmate_list);
		spinner.setAdapter(adapter3);
		spinner.setPrompt("从我的医生列表获取");

		spinner.setOnItemSelectedListener(new SpinnerOnSelectedListener3());

	}

	class SpinnerOnSelectedListener3 implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i,
				long k) {

			int id = adapterView.getId();	
			if (id == R.id.spinner_transferpatient) {
				// The cast requires each DoctorListAdapter row to be a RelativeLayout that holds a
				// TextView tagged "tagTextView1".
				RelativeLayout ll = (RelativeLayout) view;
				TextView tv = (TextView) ll.findViewWithTag("tagTextView1");
				String str = (String) tv.getText();
				// Spinner positions line up with wardmate_list indices because the adapter was
				// built from that same list.
				selected_location = i;
				System.out.println("selected===========>" + str
						+ "selected_location " + selected_location);

			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			System.out.println("selected===========>Nothing");
		}

	}

}
