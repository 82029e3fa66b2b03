/*
 * Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which can't be had.
 * Only what the app's MessageReceiver uses is here.
 *
 * The base receiver turns a broadcast into the callbacks:
 *
 *   action com.tencent.android.tpush.action.PUSH_MESSAGE  (a pass-through message)
 *     String extras "title", "content", "custom_content"
 *     -> onTextMessage(context, XGPushTextMessage)
 *
 *   action com.tencent.android.tpush.action.FEEDBACK  (SDK results), int extra "type":
 *     1 TYPE_REGISTER         int "errorCode", String "token"
 *                             -> onRegisterResult(context, errorCode, XGPushRegisterResult)
 *     2 TYPE_UNREGISTER       int "errorCode"            -> onUnregisterResult(context, errorCode)
 *     3 TYPE_SET_TAG          int "errorCode", String "tagName"
 *                             -> onSetTagResult(context, errorCode, tagName)
 *     4 TYPE_DELETE_TAG       int "errorCode", String "tagName"
 *                             -> onDeleteTagResult(context, errorCode, tagName)
 *     5 TYPE_NOTIFICATION_CLICKED  long "actionType" (0 = clicked, 2 = cleared), long "msgId",
 *                             String "title", "content", "custom_content"
 *                             -> onNotifactionClickedResult(context, XGPushClickedResult)
 *     6 TYPE_NOTIFICATION_SHOWED   long "msgId", int "notificationId",
 *                             String "title", "content", "custom_content"
 *                             -> onNotifactionShowedResult(context, XGPushShowedResult)
 *   Missing int extras count as 0, missing strings as null. Other actions and types are ignored.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

	public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
	public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";

	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_ERROR_CODE = "errorCode";
	public static final String EXTRA_TOKEN = "token";
	public static final String EXTRA_TAG_NAME = "tagName";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_CONTENT = "content";
	public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
	public static final String EXTRA_ACTION_TYPE = "actionType";
	public static final String EXTRA_MSG_ID = "msgId";
	public static final String EXTRA_NOTIFICATION_ID = "notificationId";

	public static final int TYPE_REGISTER = 1;
	public static final int TYPE_UNREGISTER = 2;
	public static final int TYPE_SET_TAG = 3;
	public static final int TYPE_DELETE_TAG = 4;
	public static final int TYPE_NOTIFICATION_CLICKED = 5;
	public static final int TYPE_NOTIFICATION_SHOWED = 6;

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent == null || intent.getAction() == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_PUSH_MESSAGE.equals(action)) {
			onTextMessage(context, new XGPushTextMessage(intent.getStringExtra(EXTRA_TITLE),
					intent.getStringExtra(EXTRA_CONTENT), intent.getStringExtra(EXTRA_CUSTOM_CONTENT)));
		} else if (ACTION_FEEDBACK.equals(action)) {
			int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
			switch (intent.getIntExtra(EXTRA_TYPE, 0)) {
			case TYPE_REGISTER:
				onRegisterResult(context, errorCode, new XGPushRegisterResult(intent.getStringExtra(EXTRA_TOKEN)));
				break;
			case TYPE_UNREGISTER:
				onUnregisterResult(context, errorCode);
				break;
			case TYPE_SET_TAG:
				onSetTagResult(context, errorCode, intent.getStringExtra(EXTRA_TAG_NAME));
				break;
			case TYPE_DELETE_TAG:
				onDeleteTagResult(context, errorCode, intent.getStringExtra(EXTRA_TAG_NAME));
				break;
			case TYPE_NOTIFICATION_CLICKED:
				onNotifactionClickedResult(context, new XGPushClickedResult(
						intent.getLongExtra(EXTRA_MSG_ID, 0L), intent.getLongExtra(EXTRA_ACTION_TYPE, 0L),
						intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_CONTENT),
						intent.getStringExtra(EXTRA_CUSTOM_CONTENT)));
				break;
			case TYPE_NOTIFICATION_SHOWED:
				onNotifactionShowedResult(context, new XGPushShowedResult(
						intent.getLongExtra(EXTRA_MSG_ID, 0L), intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0),
						intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_CONTENT),
						intent.getStringExtra(EXTRA_CUSTOM_CONTENT)));
				break;
			default:
				break;
			}
		}
	}

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult registerMessage);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt);
}
