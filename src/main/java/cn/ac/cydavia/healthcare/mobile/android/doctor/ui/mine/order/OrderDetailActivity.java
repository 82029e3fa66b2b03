/*
 * Shows the details of one order. The order ID and a numeric order type arrive as intent extras,
 * and the type (1, 3, 4 or 5) decides what each of six label rows shows. onCreate first fills the
 * rows with dash placeholders through initViewVisibility, then updateView fetches the detail JSON
 * on a background thread and posts the parsed map to mhandler. On the UI thread, the handler
 * either toasts the server message or stores the "data" object in map_obj and calls
 * updateDisplay_2 to fill the rows with real values.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.order;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.DateUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Each row has a left label view (_1) and a right value view (_2), except row 1, which has only
 * one view.
 */
public class OrderDetailActivity extends Activity {
	private String orderID;
	/**
	 * Selects the switch branch in both initViewVisibility and updateDisplay_2. Any value other
	 * than 1, 3, 4 or 5 matches no branch, so the layout's own text stays on screen.
	 */
	private int orderType;
	private TextView orderdetail_title1_1;
	private TextView orderdetail_title2_1;
	private TextView orderdetail_title2_2;
	private TextView orderdetail_title3_1;
	private TextView orderdetail_title3_2;
	private TextView orderdetail_title4_1;
	private TextView orderdetail_title4_2;
	private TextView orderdetail_title5_1;
	private TextView orderdetail_title5_2;
	private TextView orderdetail_title6_1;
	private TextView orderdetail_title6_2;
	/**
	 * Holds the server's "data" object once it arrives. It stays empty until the handler's success
	 * branch replaces it, so updateDisplay_2 must not run before then.
	 */
	private Map<String, Object> map_obj = new HashMap<String, Object>();
	
	/**
	 * Built while the activity is being created on the main thread, so messages sent from the
	 * worker thread are handled on the UI thread, where touching the views is allowed.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
	    	case UpdateView:
	    		// equals matches only a boxed Integer. A retCode parsed as another numeric type or
	    		// as a string matches neither branch, and then nothing changes on screen.
	    		if(((Map)msg.obj).get("retCode").equals(0)){
	    			Utils.showToast(OrderDetailActivity.this, ((Map)msg.obj).get("retMsg").toString());
	    		}else if(((Map)msg.obj).get("retCode").equals(1)){
	    			// Reparses the "data" entry from its string form into a fresh map, replacing
	    			// the empty initial map.
	    			map_obj = JSONUtil.getMap(((Map)msg.obj).get("data").toString());
	    			// Uses the orderType field from the intent, not a type returned by the server.
	    			updateDisplay_2(orderType);
	    		}
				break;
			default:
				super.handleMessage(msg);
				break;

			}
		}
	};
	
    protected void onCreate(Bundle savedInstanceState) {  
    	super.onCreate(savedInstanceState); 
		CustomTitleBar.initTitle(this, R.layout.orderdetail_activity, "订单详情",
				"back", "");  
		
		// Both extras are required: a missing bundle throws, and a missing "orderType" reads as 0,
		// which matches no case.
		Bundle bundle = getIntent().getExtras();
    	orderID = bundle.getString("orderID");
    	orderType = bundle.getInt("orderType");
    	orderdetail_title1_1 = (TextView)findViewById(R.id.orderdetail_title1_1);
    	orderdetail_title2_1 = (TextView)findViewById(R.id.orderdetail_title2_1);
    	orderdetail_title2_2 = (TextView)findViewById(R.id.orderdetail_title2_2);
    	orderdetail_title3_1 = (TextView)findViewById(R.id.orderdetail_title3_1);
    	orderdetail_title3_2 = (TextView)findViewById(R.id.orderdetail_title3_2);
    	orderdetail_title4_1 = (TextView)findViewById(R.id.orderdetail_title4_1);
    	orderdetail_title4_2 = (TextView)findViewById(R.id.orderdetail_title4_2);
    	orderdetail_title5_1 = (TextView)findViewById(R.id.orderdetail_title5_1);
    	orderdetail_title5_2 = (TextView)findViewById(R.id.orderdetail_title5_2);
    	orderdetail_title6_1 = (TextView)findViewById(R.id.orderdetail_title6_1);
    	orderdetail_title6_2 = (TextView)findViewById(R.id.orderdetail_title6_2);
    	// Placeholders come first so the screen shows dashes while the request is still in flight.
    	initViewVisibility(orderType);
    	updateView();
    }  
    
	// 面询：1，
	// 电话：3，
	// 图文：4，
	// 家庭：5，
	private void updateDisplay_2(int type) {
		// Each case calls toString on map entries directly, so every key it reads must be present
		// in map_obj. A missing key throws NullPointerException on the UI thread.
		switch (type) {
		case 1:
			orderdetail_title1_1.setText("订单编号: " + orderID);
			orderdetail_title2_1.setText("面询服务: ");
			// Type 1 reads its price from "amount", while the other types read "fee".
			orderdetail_title2_2.setText("金额: "
					+ map_obj.get("amount").toString());
			orderdetail_title3_1.setText(map_obj.get("nickName").toString());
			// INVISIBLE hides the view but keeps its space, so the rows below do not shift up.
			orderdetail_title3_2.setVisibility(TextView.INVISIBLE);
			orderdetail_title4_1.setText("购买日期: ");
			// If FormatTime throws ParseException, the catch shows the raw server string instead,
			// so a value is always displayed either way.
			try {
				orderdetail_title4_2.setText(DateUtils.FormatTime(map_obj.get(
						"createTime").toString(), "yyyy-MM-dd HH:mm"));
			} catch (ParseException e) {
				orderdetail_title4_2.setText(map_obj.get("createTime")
						.toString());
				e.printStackTrace();
			}
			orderdetail_title5_1.setText("就诊时间: ");
			try {
				orderdetail_title5_2.setText(DateUtils.FormatTime(map_obj.get(
						"visitTime").toString(), "yyyy-MM-dd HH:mm"));
			} catch (ParseException e) {
				orderdetail_title5_2.setText(map_obj.get("visitTime")
						.toString());
				e.printStackTrace();
			}
			orderdetail_title6_1.setVisibility(TextView.INVISIBLE);
			orderdetail_title6_2.setVisibility(TextView.INVISIBLE);
			break;
		case 3:
			orderdetail_title1_1.setText("订单编号: " + orderID);
			orderdetail_title2_1.setText("电话咨询: ");
			orderdetail_title2_2.setText("金额: "
					+ map_obj.get("fee").toString());
			orderdetail_title3_1.setText(map_obj.get("nickName").toString());
			// Joins fee and duration. For example, fee 50 and duration 30 give "50元30分钟".
			orderdetail_title3_2.setText(map_obj.get("fee").toString() + "元"
					+ map_obj.get("duration").toString() + "分钟");
			orderdetail_title4_1.setText("购买日期: ");
			try {
				orderdetail_title4_2.setText(DateUtils.FormatTime(map_obj.get(
						"createTime").toString(), "yyyy-MM-dd HH:mm"));
			} catch (ParseException e) {
				orderdetail_title4_2.setText(map_obj.get("createTime")
						.toString());
				e.printStackTrace();
			}
			orderdetail_title5_1.setText("通话时间: ");
			try {
				orderdetail_title5_2.setText(DateUtils.FormatTime(map_obj.get(
						"startTime").toString(), "yyyy-MM-dd HH:mm"));
			} catch (ParseException e) {
				orderdetail_title5_2.setText(map_obj.get("startTime")
						.toString());
				e.printStackTrace();
			}
			orderdetail_title6_1.setVisibility(TextView.INVISIBLE);
			orderdetail_title6_2.setVisibility(TextView.INVISIBLE);

			break;
		case 4:
			orderdetail_title1_1.setText("订单编号: " + orderID);
			orderdetail_title2_1.setText("图文咨询: ");
			orderdetail_title2_2.setText("金额: "
					+ map_obj.get("fee").toString());
			orderdetail_title3_1.setText(map_obj.get("nickName").toString());
			// For example, fee 20 and times 5 give "20元5次".
			orderdetail_title3_2.setText(map_obj.get("fee").toString() + "元"
					+ map_obj.get("times").toString() + "次");
			orderdetail_title4_1.setText("购买日期: ");
			try {
				orderdetail_title4_2.setText(DateUtils.FormatTime(map_obj.get(
						"createTime").toString(), "yyyy-MM-dd HH:mm"));
			} catch (ParseException e) {
				orderdetail_title4_2.setText(map_obj.get("createTime")
						.toString());
				e.printStackTrace();
			}
			orderdetail_title5_1.setText("开始时间: ");
			try {
				orderdetail_title5_2.setText(DateUtils.FormatTime(map_obj.get(
						"startTime").toString(), "yyyy-MM-dd HH:mm"));
			} catch (ParseException e) {
				orderdetail_title5_2.setText(map_obj.get("startTime")
						.toString());
				e.printStackTrace();
			}
			orderdetail_title6_1.setText("结束日期: ");
			try {
				orderdetail_title6_2.setText(DateUtils.FormatTime(map_obj.get(
						"endTime").toString(), "yyyy-MM-dd HH:mm"));
			} catch (ParseException e) {
				orderdetail_title6_2.setText(map_obj.get("endTime").toString());
				e.printStackTrace();
			}
			break;
		case 5:
			orderdetail_title1_1.setText("订单编号: " + orderID);
			orderdetail_title2_1.setText("家庭服务: ");
			orderdetail_title2_2.setText("金额: "
					+ map_obj.get("fee").toString());
			orderdetail_title3_1.setText(map_obj.get("nickName").toString());
			// Reads three keys. For example, fee 200, num 3 and duration 4 give "200元/3人4次", so
			// "duration" here is shown as a count.
			orderdetail_title3_2.setText(map_obj.get("fee").toString() + "元/"
					+ map_obj.get("num").toString() + "人"
					+ map_obj.get("duration").toString() + "次");
			orderdetail_title4_1.setText("购买日期: ");
			try {
				orderdetail_title4_2.setText(DateUtils.FormatTime(map_obj.get(
						"createTime").toString(), "yyyy-MM-dd HH:mm"));
			} catch (ParseException e) {
				orderdetail_title4_2.setText(map_obj.get("createTime")
						.toString());
				e.printStackTrace();
			}
			orderdetail_title5_1.setText("开始时间: ");
			try {
				orderdetail_title5_2.setText(DateUtils.FormatTime(map_obj.get(
						"startTime").toString(), "yyyy-MM-dd HH:mm"));
			} catch (ParseException e) {
				orderdetail_title5_2.setText(map_obj.get("startTime")
						.toString());
				e.printStackTrace();
			}
			orderdetail_title6_1.setText("结束日期: ");
			try {
				orderdetail_title6_2.setText(DateUtils.FormatTime(map_obj.get(
						"endTime").toString(), "yyyy-MM-dd HH:mm"));
			} catch (ParseException e) {
				orderdetail_title6_2.setText(map_obj.get("endTime").toString());
				e.printStackTrace();
			}
			break;
		}
	}

	// 面询：1，
	// 电话：3，
	// 图文：4，
	// 家庭：5，
	private void initViewVisibility(int type) {
		// Sets up the same row layout as updateDisplay_2 for each type, but with dashes in place
		// of values. Rows that a type hides here are hidden again in updateDisplay_2.
		switch (type) {
		case 1:
			orderdetail_title1_1.setText("订单编号: " + orderID);
			orderdetail_title2_1.setText("面询服务: ");
			orderdetail_title2_2.setText("金额: ---");
			orderdetail_title3_1.setText("用户昵称");
			orderdetail_title3_2.setVisibility(TextView.INVISIBLE);
			orderdetail_title4_1.setText("购买日期: ");
			// These placeholders are plain text with no date parsing, so this method cannot throw.
			orderdetail_title4_2.setText("----年--月 --:--");
			orderdetail_title5_1.setText("就诊时间: ");
			orderdetail_title5_2.setText("----年--月 --:--");
			orderdetail_title6_1.setVisibility(TextView.INVISIBLE);
			orderdetail_title6_2.setVisibility(TextView.INVISIBLE);
			break;
		case 3:
			orderdetail_title1_1.setText("订单编号: " + orderID);
			orderdetail_title2_1.setText("电话咨询: ");
			orderdetail_title2_2.setText("金额: ---");
			orderdetail_title3_1.setText("用户昵称");
			orderdetail_title3_2.setText("--元--分钟");
			orderdetail_title4_1.setText("购买日期: ");
			orderdetail_title4_2.setText("----年--月 --:--");
			orderdetail_title5_1.setText("通话时间: ");
			orderdetail_title5_2.setText("----年--月 --:--");
			orderdetail_title6_1.setVisibility(TextView.INVISIBLE);
			orderdetail_title6_2.setVisibility(TextView.INVISIBLE);
			break;
		case 4:
			orderdetail_title1_1.setText("订单编号: " + orderID);
			orderdetail_title2_1.setText("图文咨询: ");
			orderdetail_title2_2.setText("金额: ---");
			orderdetail_title3_1.setText("用户昵称");
			orderdetail_title3_2.setText("--元--次");
			orderdetail_title4_1.setText("购买日期: ");
			orderdetail_title4_2.setText("----年--月 --:--");
			orderdetail_title5_1.setText("开始时间: ");
			orderdetail_title5_2.setText("----年--月 --:--");
			orderdetail_title6_1.setText("结束日期: ");
			orderdetail_title6_2.setText("----年--月 --:--");
			break;
		case 5:
			orderdetail_title1_1.setText("订单编号: " + orderID);
			orderdetail_title2_1.setText("家庭服务: ");
			orderdetail_title2_2.setText("金额: ---");
			orderdetail_title3_1.setText("用户昵称");
			orderdetail_title3_2.setText("--元/--人--次");
			orderdetail_title4_1.setText("购买日期: ");
			orderdetail_title4_2.setText("----年--月 --:--");
			orderdetail_title5_1.setText("开始时间: ");
			orderdetail_title5_2.setText("----年--月 --:--");
			orderdetail_title6_1.setText("结束日期: ");
			orderdetail_title6_2.setText("----年--月 --:--");
			break;

		}

	}
	/**
	 * Message code shared by the worker thread and the handler. A message with any other code goes
	 * to the default Handler handling.
	 */
	private static final int UpdateView = 11;
	private void updateView() {
		// A new plain thread is started on each call, and updateView is called once per onCreate.
		// The thread holds a reference to the activity until the request returns.
		new Thread() {
			public void run() {

				HashMap<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("resultType", "json");
				// Sends the shared static token, so it must already be set before this screen
				// opens.
				paramsMap.put("token", PublicParams.Token);
				paramsMap.put("orderID", orderID);
				// Sends the type as its decimal string, for example 3 becomes "3".
				paramsMap.put("orderType", orderType+"");
				JSONObject json_main = HttpHelper.HttpGetConnHelp(
						OrderDetailActivity.this,
						"/api/doctor/orderIncome/detail?", paramsMap, null);

				// Converts the whole response to a string and reparses it into a map. If
				// HttpGetConnHelp returns null, this line throws on the worker thread and no
				// message is sent.
				Map<String, Object> dataMap = JSONUtil.getMap(json_main
						.toString());

				// obtainMessage takes a message from the shared pool and binds it to mhandler as
				// its target.
				Message msg = mhandler.obtainMessage();
				msg.what = UpdateView;
				msg.obj = dataMap;
				// Delivery is asynchronous. handleMessage runs later on the UI thread, after the
				// placeholders from onCreate are already shown.
				mhandler.sendMessage(msg);
			}
		}.start();

	}
}
