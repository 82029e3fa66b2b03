/*
 * Holds one chat message for ChatMsgViewAdapter, which chooses the bubble side from msgType and
 * the content view from contentType.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.chat;

/**
 * 一条聊天消息。
 * msgType: true = 对方发来（左侧气泡），false = 自己发出（右侧气泡）。
 * contentType: 0 = 文字，1 = 图片（content 为图片地址）；默认 0。
 */
public class ChatMsgEntity {
	private long contentID;
	private String name;
	/**
	 * Shown as-is by the adapter, with no parsing.
	 */
	private String date;
	private String url; // 头像地址（相对 HttpHelper.SURL）
	/**
	 * For a picture message this holds the image address, which the adapter resolves the same way
	 * as url.
	 */
	private String message;
	/**
	 * Defaults to the incoming side until setMsgType is called.
	 */
	private boolean msgType = true;
	private int contentType = 0;

	public ChatMsgEntity() {
	}

	public long getContentID() {
		return contentID;
	}

	public void setContentID(long contentID) {
		this.contentID = contentID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean getMsgType() {
		return msgType;
	}

	public void setMsgType(boolean msgType) {
		this.msgType = msgType;
	}

	public int getcontentType() {
		return contentType;
	}

	public void setcontentType(int contentType) {
		this.contentType = contentType;
	}
}
