/*
 * Shows a message with cancel and confirm buttons. The views are built in onCreate from the stored
 * message, and each button dismisses the dialog before reporting the choice.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;

/**
 * 确认提示框：显示一句提示和"取消"、"确定"两个按钮，点击后回调 back(是否确定) 并关闭。
 */
public class AlertCustomDialog extends Dialog {

	private String msg;
	/**
	 * Must be non-null, since both buttons call it without a check.
	 */
	private OnCustomDialogListener customDialogListener;

	public interface OnCustomDialogListener {
		public void back(boolean flag);
	}

	public AlertCustomDialog(Context context, String msg,
			OnCustomDialogListener customDialogListener) {
		super(context);
		this.msg = msg;
		this.customDialogListener = customDialogListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, the order Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alert_custom_dialog);
		TextView txt_msg = (TextView) findViewById(R.id.alert_dialog_msg);
		txt_msg.setText(msg);
		Button btn_cancel = (Button) findViewById(R.id.alert_dialog_cancel);
		Button btn_confirm = (Button) findViewById(R.id.alert_dialog_confirm);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is gone before back(false) runs. Closing it with the back key or a
				// touch outside calls neither callback.
				dismiss();
				customDialogListener.back(false);
			}
		});
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				customDialogListener.back(true);
			}
		});
	}
}
