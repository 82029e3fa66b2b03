/*
 * Reuses the input dialog with a fixed title and its own layout, adding a sender line once the
 * parent has built the views.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;

/**
 * 留言弹出框：显示留言人（msgFrom），输入留言内容，点“发送”把内容交给 back(String)。
 * 长度由调用方检查。
 */
public class CustomActivityDialog2 extends CustomActivityDialog1 {

	private String msgFrom;

	public CustomActivityDialog2(Context context, String msgFrom, OnCustomDialogListener customDialogListener) {
		super(context, "留言", customDialogListener, R.layout.custom_activity_dialog2);
		this.msgFrom = msgFrom;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate sets the content view first, so txt_msg_from can be found. A null sender
		// shows an empty name.
		super.onCreate(savedInstanceState);
		TextView txt_from = (TextView) findViewById(R.id.txt_msg_from);
		txt_from.setText("留言人：" + (msgFrom == null ? "" : msgFrom));
	}
}
