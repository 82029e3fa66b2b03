/*
 * A dialog showing a fixed message beside a spinner. The message is kept from the constructor and
 * applied in onCreate, which runs when the dialog is first shown.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util.progressdialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;

/**
 * 加载中提示框：一个转圈进度条加一句提示文字。
 */
public class CustomProgress extends Dialog {

	private String message;

	/**
	 * @param message 提示文字
	 * @param cancelable 是否可以用返回键取消
	 */
	public CustomProgress(Context context, String message, boolean cancelable) {
		super(context);
		this.message = message;
		setCancelable(cancelable);
		// Touches outside never close it; only the back key can, and only when cancelable is true.
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_progress);
		TextView txt_message = (TextView) findViewById(R.id.custom_progress_message);
		txt_message.setText(message);
	}

	/**
	 * 显示提示框
	 */
	public void startProgressDialog() {
		// The isShowing checks make repeated start or stop calls harmless.
		if (!isShowing()) {
			show();
		}
	}

	/**
	 * 关闭提示框
	 */
	public void stopProgressDialog() {
		if (isShowing()) {
			dismiss();
		}
	}
}
