/*
 * Shows the doctor's balance by requesting page 1 of the order-income list on a background thread
 * and reading accountBalance from its data object. The worker turns the JSON reply into a Map and
 * hands it to mHandler. mHandler runs on the main thread and is the only code that touches
 * txt_balance.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.balance;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 余额：显示医生的账户余额，取自收入订单首页回复里的 accountBalance。
 */
public class MyBalanceActivity extends Activity {

	/**
	 * The only message type mHandler acts on; any other what falls through to default.
	 */
	private static final int READ_BALANCE = 10001;

	private TextView txt_balance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomTitleBar.initTitle(this, R.layout.my_balance_activity, "余额", "back", "");
		txt_balance = (TextView) findViewById(R.id.txt_balance);
		getBalance();
	}

	private void getBalance() {
		new Thread() {
			public void run() {
				// 与收入订单列表的首页请求相同
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("pageNumber", "1");

				JSONObject json = HttpHelper.HttpGetConnHelp(MyBalanceActivity.this, "/api/doctor/orderIncome/index?", param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());

				// No UI work happens on this worker thread; the parsed map is sent to mHandler
				// instead.
				Message msg = mHandler.obtainMessage();
				msg.what = READ_BALANCE;
				msg.obj = map;
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and may
	 * set view text.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case READ_BALANCE:
				Map<String, Object> map = (Map<String, Object>) msg.obj;
				// A missing retMsg becomes an empty string, so the toast falls back to
				// PublicParams.GetFailed.
				String retMsg = map.get("retMsg") == null ? "" : map.get("retMsg").toString();
				// retCode is compared as a boxed Integer: 0 is failure and 1 is success. Any other
				// value leaves the screen unchanged.
				if (map.get("retCode").equals(0)) {
					Utils.showToast(MyBalanceActivity.this, retMsg.isEmpty() ? PublicParams.GetFailed : retMsg);
				} else if (map.get("retCode").equals(1)) {
					Map<String, Object> data = JSONUtil.getMap(map.get("data").toString());
					Object balance = data.get("accountBalance");
					if (balance != null) {
						// For example, an accountBalance of 12.5 shows as "12.50" followed by the
						// currency unit string. A null balance leaves the view as laid out.
						double value = Double.valueOf(balance.toString());
						txt_balance.setText(new DecimalFormat("0.00").format(value)
								+ getString(R.string.currency_unit_cn));
					}
				}
				break;
			default:
				break;
			}
		}
	};
}
