/*
 * Receives push-service callbacks and turns incoming text messages into chat notifications, a
 * direct relaunch of the chat screen, or a mailbox notice. The registration, tag and click
 * callbacks only build a status string, log it and hand it to show, which does nothing.
 * onTextMessage does the real work. It checks the receive-messages preference and the stored login
 * token, then parses the custom JSON for a type code. For chat messages it compares the sender
 * with the shared PublicParams chat status and current chat partner to decide between notifying,
 * updating the open chat, or both. The static helpers post chat notifications under the sender ID
 * and notices under a caller-given ID.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.chat.xg.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.util.Log;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.chat.ChatActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mymailbox.MyMailBoxActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.ClassMethodFieldName;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.SharedPreferencesUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends XGPushBaseReceiver {
	public static final String BROADCAST_COUNTER_ACTION = "zs.hu.broadcast.COUNTER_ACTION";
	public static final String COUNTER_VALUE = "zs.hu.broadcast.counter.value";
	public static final  String LogTag = "TPushReceiver";    
	private Intent intent = new Intent("com.qq.xgdemo.activity.UPDATE_LISTVIEW");
	// 使用通知栏此处不再输出 toast
	private void show(Context context, String text) {
	}

	
	// 通知展示
	@Override
	public void onNotifactionShowedResult(Context context,XGPushShowedResult notifiShowedRlt) {
	}
	
	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		// Callbacks that arrive without a context are dropped before anything is logged.
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "反注册成功";
		} else {
			text = "反注册失败" + errorCode;
		}
		Log.d(LogTag, text);
		show(context, text);

	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "\"" + tagName + "\"设置成功";
		} else {
			text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
		}
		Log.d(LogTag, text);
		show(context, text);

	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "\"" + tagName + "\"删除成功";
		} else {
			text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
		}
		Log.d(LogTag, text);
		show(context, text);

	}
	
	/**
	 * ID shared by every mailbox notice, so a new notice replaces the one already shown instead of
	 * adding another.
	 */
	private final long NOTIFICATION_ID_NOTICE = 1l;

	//通知点击回调 actionType=2为该消息被清除，actionType=0为该消息被点击
	@Override
	public void onNotifactionClickedResult(Context context,XGPushClickedResult message) {
		if (context == null || message == null) {
			return;
		}
		// Action types other than 0 and 2 leave text empty, and the empty string is still logged.
		String text = "";
		if (message.getActionType() == 0L) {
			// 通知在通知栏被点击
			text = "通知被打开 :" + message;
		} else if (message.getActionType() == 2L) {
			// 通知被清除
			text = "通知被清除 :" + message;
		}
		// This toast is shown for every action type that passes the null check, including a
		// cleared notification.
		Utils.showToast(context, "广播接收到通知被点击:"+message.toString());
		String customContent=message.getCustomContent();
		// Custom content is parsed only when present and non-empty; a malformed string is caught
		// and printed, and the value under key is only logged.
		if(customContent!=null && customContent.length()!=0){
			JSONObject obj = null;
			try {
				obj = new JSONObject(customContent);
				// key为前台配置的key
				if(!obj.isNull("key")){
					String value = obj.getString("key");
					Log.d(LogTag, "get custom value:"+value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		Log.d(LogTag, text);
		show(context, text);
	}

	@Override
	public void onRegisterResult(Context context, int errorCode,XGPushRegisterResult message) {
		if (context == null || message == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = message + "注册成功";
			// 在这里拿token
			String token = message.getToken();
		} else {
			text = message + "注册失败，错误码：" + errorCode;
		}
		Log.d(LogTag, text);
		show(context, text);
	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		String text = "收到消息:" + message.toString();
		//如果没有选择接收消息或没有登录，则不弹出消息
		if(!SharedPreferencesUtil.getReceiverMsg() || !isLoggedin()) {
			return;
		}
		
		Log.d(ClassMethodFieldName.getCurrentMethodName(), text);
		//获取标题
		String notifi_title = message.getTitle();

		//通过 CustomContent 鉴别消息类型
		String customContent=message.getCustomContent();
		String chatContent = message.getContent();
		
		String contentType = null;
		long chatObjectID;
		String chatObjectName = null;
		String chatObjectAvator = null;
		
		if(customContent!=null && customContent.length()!=0){
			JSONObject obj = null;
			try {
				obj = new JSONObject(customContent);
				// c=contentType,i=发消息者的ID,n=发消息者的名字,a=发消息者的头像
				if(!obj.isNull("c")) {
					contentType = obj.getString("c");
					// The type code arrives as a string and is parsed to an int: for example
					// custom content {"c":"1","i":"42","n":...,"a":...} takes the chat path for
					// sender 42, "2" posts a mailbox notice, and any other number is ignored.
					switch (Integer.valueOf(contentType)) {
					//短消息 = 1
					case 1:
						// A chat message without i is dropped; n and a are read with getString, so
						// if either is missing a JSONException ends the parse and nothing is
						// shown.
						if(!obj.isNull("i")) {
							chatObjectID = Long.valueOf(obj.getString("i"));
							chatObjectName = obj.getString("n");
							chatObjectAvator = obj.getString("a");
							Log.d(LogTag, "get contentType:"+contentType +"-->"+ chatObjectID + chatObjectName + chatObjectAvator);
							
							// The shared chat status decides the outcome: destroyed notifies;
							// resumed on this sender's chat only updates the open screen; paused
							// on this sender's chat notifies with FLAG_ONLY_ALERT_ONCE and also
							// updates; any other sender just notifies. For example, paused on
							// sender 42, a message from 42 does both, while one from 7 only posts
							// notification 7. A status matching none of the three posts nothing.
							if(PublicParams.curChatStatus.equals(PublicParams.ChatStatus.onDistory)) {
								//不在聊天页面，无论什么聊天信息 都直接通知
								notifyMsgNotification(context, chatObjectID, chatObjectName, chatObjectAvator, chatContent, 1, ChatActivity.class, Notification.FLAG_AUTO_CANCEL);
							}else if(PublicParams.curChatStatus.equals(PublicParams.ChatStatus.onResume)) {
								//在与发消息这人的聊天页面，则直接更新聊天页面
								if(PublicParams.curChatObjectID == chatObjectID) {
									sendMsg(context, chatObjectID, chatObjectName, chatObjectAvator, chatContent, 1, ChatActivity.class);
								}else {
									//不是与发消息的Object在聊天页面，则直接通知
									notifyMsgNotification(context, chatObjectID, chatObjectName, chatObjectAvator, chatContent, 1, ChatActivity.class, Notification.FLAG_AUTO_CANCEL);
								}
							}else if(PublicParams.curChatStatus.equals(PublicParams.ChatStatus.onPause)){
								//聊天页面在后台，而且是与发消息这人的聊天页面
								if(PublicParams.curChatObjectID == chatObjectID) {
									//发送通知
									notifyMsgNotification(context, chatObjectID, chatObjectName, chatObjectAvator, chatContent, 1, ChatActivity.class, Notification.FLAG_ONLY_ALERT_ONCE);
									//更新ui
									sendMsg(context, chatObjectID, chatObjectName, chatObjectAvator, chatContent, 1, ChatActivity.class);
								}else {
									//不是发消息这人的聊天页面，直接通知即可
									notifyMsgNotification(context, chatObjectID, chatObjectName, chatObjectAvator, chatContent, 1, ChatActivity.class, Notification.FLAG_AUTO_CANCEL);
								}
							}
						}
						break;
					//消息提醒 = 2， notification 跳转到我的信件
					case 2:
						// Notices always use the fixed notice ID and a count of 1, and open
						// MyMailBoxActivity with no extras.
						notifyNoticeNotification(context, NOTIFICATION_ID_NOTICE, chatContent, 1, MyMailBoxActivity.class);
						Log.d(LogTag, "get contentType:"+contentType);
						break;
					default:
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		Log.d(LogTag, text);
		show(context, text);
	}
	
	/**
	 * An empty stored token counts as logged out; any non-empty token counts as logged in, with no
	 * check against the server.
	 */
	private boolean isLoggedin() {
		// SharedPreferencesUtil.getToken()等于""，则未登陆
		if (SharedPreferencesUtil.getToken().isEmpty())
			return false;
		else
			return true;
	}
	
	/**
	 * Starts pendingActivity with the sender's ID, name and avatar by sending a PendingIntent at
	 * once instead of attaching it to a notification; no notification is posted here.
	 */
	private void sendMsg(Context context, long chatObjectID, String chatObjectName, String chatObjectAvator, String msg, int msg_num, Class<?> pendingActivity) {
		Bundle bundle = new Bundle();
        bundle.putString("receiveMemberID", String.valueOf(chatObjectID));
		bundle.putString("receiveMemberName", chatObjectName);
		bundle.putString("receiveMemberAvator", chatObjectAvator);
		// Same request code (sender ID cast to int) and target as notifyMsgNotification, so both
		// resolve to one PendingIntent per sender and FLAG_UPDATE_CURRENT rewrites its extras.
		PendingIntent resultIntent = PendingIntent.getActivity(context, (int) chatObjectID,
				new Intent(context, pendingActivity).putExtras(bundle),
				PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			// If the PendingIntent has been cancelled, the exception is only printed and the
			// screen stays unchanged.
			resultIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts a chat notification titled with the sender's name, using the user's default
	 * notification sound and default vibration; tapping it opens pendingActivity with the sender's
	 * extras. It is posted under the sender ID cast to int, so a second message from the same
	 * sender replaces the first rather than stacking.
	 */
	@SuppressWarnings("deprecation")
	public static void notifyMsgNotification(Context context, long chatObjectID, String chatObjectName, String chatObjectAvator, String msg, int msg_num, Class<?> pendingActivity, int NotificationFlag) {
    	NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	Bundle bundle = new Bundle();
        bundle.putString("receiveMemberID", String.valueOf(chatObjectID));
		bundle.putString("receiveMemberName", chatObjectName);
		bundle.putString("receiveMemberAvator", chatObjectAvator);
		// One request code per sender, so each sender's notification keeps its own extras.
		PendingIntent resultIntent = PendingIntent.getActivity(context, (int) chatObjectID,
				new Intent(context, pendingActivity).putExtras(bundle),
				PendingIntent.FLAG_UPDATE_CURRENT);
    			Notification notify = new Notification.Builder(context).setSmallIcon(
				R.drawable.ic_app).setSound(
				RingtoneManager.getActualDefaultRingtoneUri(context,
						RingtoneManager.TYPE_NOTIFICATION)).setDefaults(
				Notification.DEFAULT_VIBRATE)
				.setTicker("您有新短消息，请注意查收！")
				.setContentTitle(chatObjectName)
				.setContentText(msg).setContentIntent(resultIntent)
				.setNumber(msg_num).build();
    	// The caller's flag is OR'd onto the built flags: FLAG_AUTO_CANCEL clears the notification
    	// when tapped, and FLAG_ONLY_ALERT_ONCE keeps a replacement from sounding again while the
    	// earlier one is still showing.
    	notify.flags |= NotificationFlag;
    	mNotificationManager.notify((int) chatObjectID, notify);
	}
    
	/**
	 * Posts an untitled notice whose tap opens pendingActivity without extras and which always
	 * cancels on tap; request code 0 with FLAG_UPDATE_CURRENT makes every notice share one
	 * PendingIntent.
	 */
	@SuppressWarnings("deprecation")
	public static void notifyNoticeNotification(Context context, long notification_id, String msg, int msgNnum, Class<?> pendingActivity){
    	NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	PendingIntent resultIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, pendingActivity),
				PendingIntent.FLAG_UPDATE_CURRENT);
    	Notification notify = new Notification.Builder(context).setSmallIcon(
				R.drawable.ic_app).setSound(
				RingtoneManager.getActualDefaultRingtoneUri(context,
						RingtoneManager.TYPE_NOTIFICATION))
						.setDefaults(Notification.DEFAULT_VIBRATE)
				.setTicker("您有新短消息，请注意查收！")
				.setContentText(msg).setContentIntent(resultIntent)
				.setNumber(msgNnum).build();
    	notify.flags |= Notification.FLAG_AUTO_CANCEL;
    	mNotificationManager.notify((int) notification_id, notify);
	}
	
	/**
	 * Removes the notification posted under notification_id: a chat notification was posted under
	 * its sender ID cast to int, a notice under the ID its caller passed.
	 */
	public static void cancelNotification(Context context, int notification_id) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(notification_id);
	}

	

}
