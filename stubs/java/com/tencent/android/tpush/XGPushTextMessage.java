/*
 * Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which can't be had.
 * A pass-through message, built by XGPushBaseReceiver from a PUSH_MESSAGE broadcast.
 */
package com.tencent.android.tpush;

public class XGPushTextMessage {
	private String title;
	private String content;
	private String customContent;

	public XGPushTextMessage(String title, String content, String customContent) {
		this.title = title;
		this.content = content;
		this.customContent = customContent;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	/** JSON text set by the sender, or null */
	public String getCustomContent() {
		return customContent;
	}

	@Override
	public String toString() {
		return "XGPushTextMessage [title=" + title + ", content=" + content + ", customContent=" + customContent + "]";
	}
}
