/*
 * Shows one mailbox message passed in through the launching Intent's extras, marks it read on the
 * server, and decodes its Base64 "handle" extra to decide what the message lets the user do.
 * onCreate fills the text views, hides the details link and the button row, then hands the decoded
 * bytes and "handleType" to decodeStr. decodeStr either opens another screen, reveals the details
 * link for an in-app or external URL, or, for a transfer message, shows confirm and reject
 * buttons. read, confirm and reject each run an HTTP GET on a new thread and post the parsed reply
 * to mhandler, which shows toasts on the main thread and closes the screen after a successful
 * transfer reply.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mymailbox;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.aboutbedmanagement.AboutBedManagementMainActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.AccountPasswordActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.balance.MyBalanceActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.order.OrderDetailActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.recommendedawards.RecommendedAwardsActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.myorders.MyOrdersMainActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.CustomActivityDialog1;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.Log;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.WebViewActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.camerabarcode.util.Base64;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyMailContentActiviry extends Activity{

	/**
	 * Id of the shown message, set in onCreate before read() starts; the read thread and both
	 * transfer requests send it.
	 */
	private String messageID;
	private String MsgTitle;
	private String MsgFromName;
	private String MsgContent;
	private TextView msgTitle;
	private TextView msgFromName;
	private TextView sendTime;
	private String SendTime;
	private TextView msgContent;
	private TextView detailspage;
	
	private String handleType;
	private String handle;
	
	/**
	 * The "what" codes that tell mhandler which of the three background requests a reply came
	 * from.
	 */
	private static final int ConfirmTransfer = 0x1;//同意转诊的结果
	private static final int RejectTransfer = 0x2;//拒绝转诊的结果
	private static final int Read = 0x3;// 信件阅读结果
	private Map<String, Object> map_obj = new HashMap<String, Object>();
	private Button btn_cancel;
	private Button btn_confirm;
	/**
	 * Row holding the confirm and reject buttons; hidden in onCreate and made visible only for an
	 * APP message whose cmd is "transfer".
	 */
	private RelativeLayout ry_btns;
	/**
	 * Details link area; hidden in onCreate and made visible only for URL and EXT_URL messages.
	 */
	private LinearLayout ly_details_page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout id is given to the title bar helper here, and every findViewById lookup below
		// runs after this call.
		CustomTitleBar.initTitle(this, R.layout.mymail_content, "信件内容", "back", "");
		
		Intent it_getInfo = this.getIntent();
		Bundle bl_getMsg = it_getInfo.getExtras();
		
		// messageID has to be assigned before read() is called, because the read thread reads this
		// field when it builds its request.
		messageID = bl_getMsg.getString("messageID");
		
		// Runs in the background, so the screen fills in without waiting; the reply arrives later
		// through mhandler with what = Read.
		read();//阅读信件
		
		MsgTitle = bl_getMsg.getString("msgTitle");
		MsgFromName = bl_getMsg.getString("msgFromName");
		MsgContent = bl_getMsg.getString("msgContent");
		SendTime = bl_getMsg.getString("sendTime");
		
		msgTitle = (TextView) findViewById(R.id.msgTitle);
		msgFromName = (TextView) findViewById(R.id.msgFromName);
		sendTime = (TextView) findViewById(R.id.sendTime);
		msgContent = (TextView) findViewById(R.id.msgContent);
		detailspage = (TextView) findViewById(R.id.detailspage);
		ly_details_page=(LinearLayout) findViewById(R.id.ly_details_page);
		ry_btns = (RelativeLayout) findViewById(R.id.ry_mymail_btns);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_confirm  = (Button) findViewById(R.id.btn_confirm);
		
		msgTitle.setText(MsgTitle);
		msgFromName.setText(MsgFromName);
		sendTime.setText(SendTime);
		msgContent.setText(MsgContent);
		
		
		// Both action areas start hidden, and decodeStr reveals at most one of them depending on
		// handleType.
		ly_details_page.setVisibility(View.GONE);
		ry_btns.setVisibility(View.GONE);
		
		//解析操作信息
		handleType = bl_getMsg.getString("handleType");
		String handler_base64 = bl_getMsg.getString("handle");
		Log.i("", "handler_base64="+handler_base64+";");

		// For APP messages the decoded bytes hold a JSON object with a "cmd" key; for URL and
		// EXT_URL they hold the address itself.
		byte[] decodeStr = Base64.decode(handler_base64);

		Log.i("", "解密数据："+new String(decodeStr));
		// The invalidOperate string is what decodeStr shows when an order command lacks usable
		// order fields.
		decodeStr(handleType,decodeStr,getString(R.string.invalidOperate));	
	}
	
	/**
	 * 已阅信件
	 */
	private void read() {
		new Thread() {

			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("messageID",messageID);
		      
				// GET to the message-read endpoint with resultType=json, the session token and
				// messageID.
				JSONObject json = HttpHelper.HttpGetConnHelp(MyMailContentActiviry.this, 
					 "/api/member/message/read?", param,null);
				
				// The reply is turned into a map and posted to mhandler, so any toast is shown on
				// the thread that owns the handler rather than on this worker.
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = Read;
				msg.obj = map;

				mhandler.sendMessage(msg);
			}
	      }.start();
	}
	/**
	 * Created as a field with the no-argument constructor, so it is bound to the looper of the
	 * thread that builds the activity, the main thread, where handleMessage may touch views and
	 * call finish().
	 */
	private Handler mhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ConfirmTransfer:
				// equals(0) boxes to an Integer, so a match needs retCode stored as an Integer; a
				// value of another type falls through both branches. retCode 0 shows the server's
				// retMsg, and retCode 1 means success.
				if (((Map) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(MyMailContentActiviry.this,((Map) msg.obj).get("retMsg").toString());
				} else {
					if (((Map) msg.obj).get("retCode").equals(1)) {
						Utils.showToast(MyMailContentActiviry.this, PublicParams.OptSucceed);	
						finish();
					}
				}
				break;
			case RejectTransfer:
				if (((Map) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(MyMailContentActiviry.this,((Map) msg.obj).get("retMsg").toString());
				} else {
					if (((Map) msg.obj).get("retCode").equals(1)) {
						Utils.showToast(MyMailContentActiviry.this, PublicParams.OptSucceed);	
						finish();
					}
				}
				break;
			// A failed read shows the server's retMsg; a successful read has no visible effect.
			case Read:
				if (((Map) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(MyMailContentActiviry.this,((Map) msg.obj).get("retMsg").toString());
				} else {
					if (((Map) msg.obj).get("retCode").equals(1)) {
					}
				}
				break;
			default:
				super.handleMessage(msg);
			}
		};
	};

	/**
	 * 解析处理要传递的信息
	 * @param handlerType
	 *            类型
	 * 
	 * @param decodeStr
	 *            handler参数值
	 * @param invalidMsg
	 *            参数有问题返回的值msg   .
	 */
	private void decodeStr(String handlerType,byte[] decodeStr,String invalidMsg){
		// Types other than APP, URL and EXT_URL fall through every branch and leave both action
		// areas hidden.
		if (handlerType.equals("APP")) {
			Map<String, Object> msgMap = JSONUtil.getMap(new String(decodeStr));
			// A missing cmd or id becomes "", so a message without a cmd matches no branch and
			// does nothing.
			String cmd = msgMap.get("cmd")==null ? "" : msgMap.get("cmd").toString();
			String id = msgMap.get("id")==null ? "" : msgMap.get("id").toString();
			
			Log.i("", "cmd=" + cmd + ", id=" + id);
			
			if(cmd.equals("ordersDetail")){
				// This branch needs both orderType and orderID. A missing value or a non-numeric
				// orderType shows invalidMsg; orderType is passed on as the int OrderDetailActivity reads.
				if (msgMap.get("orderType") == null || msgMap.get("orderID") == null) {
					Utils.showToast(this, invalidMsg);
					return;
				}
				final String orderType = msgMap.get("orderType")
						.toString() + "";
				final String orderID = msgMap.get("orderID")
						.toString() + "";
				Bundle bundle = new Bundle();
				try {
					// For example orderType "2" is passed on as 2, while "abc" shows invalidMsg
					// and stops without opening any screen.
					bundle.putInt("orderType", Integer.parseInt(orderType));
				} catch (NumberFormatException e) {
					Utils.showToast(this, invalidMsg);
					return;
				}
				bundle.putString("orderID", orderID);
				startActivity(new Intent(this, OrderDetailActivity.class).putExtras(bundle));
			}else if(cmd.equals("hospitalPage")){
				Bundle bundle = new Bundle();
				bundle.putString("hosID", id);
			}else if(cmd.equals("departmentPage")){
				Bundle bundle = new Bundle();
				bundle.putString("departmentID", id);
			}else if(cmd.equals("doctorPage")){
				Bundle bundle = new Bundle();
				bundle.putString("memberID", id);
 				Utils.showToast(this, "请确定医生端是否 有医生主页？");
			}else if(cmd.equals("userPage")){
			}else if(cmd.equals("article")){
				Bundle bundle = new Bundle();
				bundle.putString("id", id);
			}else if(cmd.equals("doctorWork")){
			}else if(cmd.equals("doctorBalance")){
				// doctorBalance, doctorExpsGift and doctorReferralReward all open the same account
				// password screen.
				startActivity(new Intent(getApplicationContext(), AccountPasswordActivity.class));
			}else if(cmd.equals("doctorExpsGift")){
				startActivity(new Intent(getApplicationContext(), AccountPasswordActivity.class));
			}else if(cmd.equals("doctorReferralReward")){
				startActivity(new Intent(getApplicationContext(), AccountPasswordActivity.class));
			}else if(cmd.equals("orderBedManage")){
				//跳转到床位管理
				startActivity(new Intent(getApplicationContext(), AboutBedManagementMainActivity.class));
			}else if(cmd.equals("ordersDetail")){
				//带参数  打开订单详情页面
				if (msgMap.containsKey("orderID") && msgMap.containsKey("orderType")) {
					String orderID = msgMap.get("orderID").toString();
					Integer orderType = Integer.parseInt(msgMap.get("orderType").toString()+"");
					
					Bundle bundle = new Bundle();
					bundle.putString("orderID", orderID);
					bundle.putInt("orderType", orderType);
					startActivity(new Intent(getApplicationContext(), OrderDetailActivity.class).putExtras(bundle));
					
				} else {
					//显示提示信息
					Utils.showToast(getApplicationContext(), invalidMsg);
				}
				
			}else if(cmd.equals("ordersExecute")){
				//带参数  打开订单详情页面
				if (msgMap.containsKey("orderID") && msgMap.containsKey("orderType")) {
					// Unlike ordersDetail, this branch shows nothing when orderID or orderType is
					// absent; it opens the same order detail screen with the same extras.
					String orderID = msgMap.get("orderID").toString();
					Integer orderType = Integer.parseInt(msgMap.get("orderType").toString()+"");
					
					Bundle bundle = new Bundle();
					bundle.putString("orderID", orderID);
					bundle.putInt("orderType", orderType);
					startActivity(new Intent(getApplicationContext(), OrderDetailActivity.class).putExtras(bundle));
				}
			}else if(cmd.equals("searchDoctor")){
				//搜索医生
				Utils.showToast(this, "请确定医生端是否 有找医生功能？");
			}else if(cmd.equals("bedApply")){
			}else if(cmd.equals("userOrders")){
				//跳转到个人中心=我的订单
				startActivity(new Intent(this, MyOrdersMainActivity.class));
			}else if (cmd.equals("userBalance")) {
				//跳转到个人中心=我的余额
				startActivity(new Intent(this, MyBalanceActivity.class));
			}else if (cmd.equals("userPoint")) {
				
			}else if (cmd.equals("userReferralReward")) {
				//跳转到个人中心=我的推荐奖励
				startActivity(new Intent(this, RecommendedAwardsActivity.class));
			}else if (cmd.equals("transfer")) {
				// Copied into finals so the click listeners below can send them later.
				final String sendMemberID = msgMap.get("sendMemberID").toString()+"";
				final String otherMemberID = msgMap.get("otherMemberID").toString()+"";
				//出现二个按钮
				ry_btns.setVisibility(View.VISIBLE);
				// Confirming sends messageID together with both member ids to the allow-transfer
				// request.
				btn_confirm.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						// 提交修改或者确认的数据
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("messageID", messageID);
						map.put("sendMemberID", sendMemberID);
						map.put("otherMemberID", otherMemberID);
						confirm(map);
						
					}
				});
				// Rejecting first asks for a reason in a dialog; only the dialog's back callback
				// sends the request, so closing the dialog without that callback sends nothing.
				btn_cancel.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						//弹出拒绝原因的弹出框
						CustomActivityDialog1 dialog = new CustomActivityDialog1(
								MyMailContentActiviry.this, "拒绝原因",new CustomActivityDialog1.OnCustomDialogListener() {
							public void back(String name) {
								// The typed reason is kept in Str_msgContent and sent as
								// comMessage.msgContent alongside messageID.
								Str_msgContent = name;
							
								//提交拒绝的数据
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("messageID", messageID);
								map.put("comMessage.msgContent", Str_msgContent);
								reject(map);
							}
						});
						dialog.show();
						
					}
				});
			}

		}else if(handlerType.equals("URL")){	
			// The link is shown now, but the bytes are turned into a string only when it is
			// clicked, and the result is opened in WebViewActivity under the "URL" extra.
			ly_details_page.setVisibility(View.VISIBLE);
			
			ly_details_page.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					String URL = new String(decodeStr);
					startActivity(new Intent(MyMailContentActiviry.this, WebViewActivity.class).putExtra("URL", URL));
				}
			});
		}else if(handlerType.equals("EXT_URL")){
			ly_details_page.setVisibility(View.VISIBLE);
			ly_details_page.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					String EXT_URL = new String(decodeStr);
					
					//利用隐式Intent方法调用系统的浏览器功能
		              Intent intent = new Intent();
		              // An implicit VIEW intent with the parsed Uri lets the system choose the
		              // app, such as a browser for an http address.
		              intent.setAction("android.intent.action.VIEW");
		              Uri content_url = Uri.parse(EXT_URL);
		              intent.setData(content_url);
		              startActivity(intent);
		              
				}
			});
		} 

	}
	/**
	 * Holds the reason most recently entered in the reject dialog; it starts as "".
	 */
	private String Str_msgContent="";
	
	/**
	 * 拒绝转诊
	 */
	protected void reject(HashMap<String,String> map) {
		// The default parameters are put first and the caller's map is merged after them, so a
		// caller key with the same name replaces a default.
		new Thread() {

			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
					param.put("resultType", "json");
					param.put("token", PublicParams.Token);
					param.putAll(map);
			      
					// GET to the transfer reply endpoint carrying messageID and the reason.
					JSONObject json = HttpHelper.HttpGetConnHelp(MyMailContentActiviry.this, 
					  "/api/doctor/friend/replyTranRequest?", param,null);
					
					// Posted as RejectTransfer; mhandler finishes the activity when retCode is 1.
					Map<String, Object> map = JSONUtil.getMap(json.toString());
					Message msg = mhandler.obtainMessage();
					msg.what = RejectTransfer;
					msg.obj = map;

					mhandler.sendMessage(msg);
			}
	      }.start();
		
		
	}

	/**
	 * 同意转诊
	 */
	protected void confirm( HashMap<String,String> map) {
		// Same pattern as reject: defaults, then the caller's messageID and member ids, sent on a
		// worker thread.
		new Thread() {

			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
					param.put("resultType", "json");
					param.put("token", PublicParams.Token);
					param.putAll(map);
			      
					// GET to the allow-transfer endpoint; its reply is posted as ConfirmTransfer,
					// and mhandler closes the screen on retCode 1.
					JSONObject json = HttpHelper.HttpGetConnHelp(MyMailContentActiviry.this, 
						 "/api/doctor/friend/allowTra?", param,null);
					
					Map<String, Object> map = JSONUtil.getMap(json.toString());
					Message msg = mhandler.obtainMessage();
					msg.what = ConfirmTransfer;
					msg.obj = map;

					mhandler.sendMessage(msg);
			}
	      }.start();
	}
}
