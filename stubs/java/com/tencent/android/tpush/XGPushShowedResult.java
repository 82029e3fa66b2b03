/*
 * Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which can't be had.
 * Result of a notification shown by the SDK, built by XGPushBaseReceiver from a FEEDBACK
 * broadcast of type 6. The app only receives it as a parameter.
 */
package com.tencent.android.tpush;

public class XGPushShowedResult {
	private long msgId;
	private int notificationId;
	private String title;
	private String content;
	private String customContent;

	public XGPushShowedResult(long msgId, int notificationId, String title, String content, String customContent) {
		this.msgId = msgId;
		this.notificationId = notificationId;
		this.title = title;
		this.content = content;
		this.customContent = customContent;
	}

	@Override
	public String toString() {
		return "XGPushShowedResult [msgId=" + msgId + ", notificationId=" + notificationId + ", title=" + title
				+ ", content=" + content + ", customContent=" + customContent + "]";
	}
}
