/*
 * Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which can't be had.
 * Result of a notification being clicked (actionType 0) or cleared (actionType 2), built by
 * XGPushBaseReceiver from a FEEDBACK broadcast of type 5.
 */
package com.tencent.android.tpush;

public class XGPushClickedResult {
	private long msgId;
	private long actionType;
	private String title;
	private String content;
	private String customContent;

	public XGPushClickedResult(long msgId, long actionType, String title, String content, String customContent) {
		this.msgId = msgId;
		this.actionType = actionType;
		this.title = title;
		this.content = content;
		this.customContent = customContent;
	}

	/** 0 = clicked, 2 = cleared */
	public long getActionType() {
		return actionType;
	}

	public String getCustomContent() {
		return customContent;
	}

	@Override
	public String toString() {
		return "XGPushClickedResult [msgId=" + msgId + ", title=" + title + ", content=" + content
				+ ", customContent=" + customContent + ", actionType=" + actionType + "]";
	}
}
