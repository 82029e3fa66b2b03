package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;

/**
 * 留言弹出框：显示留言人（msgFrom），输入留言内容，点“发送”把内容交给 back(String)。
 * 长度由调用方检查。
 */
public class CustomActivityDialog2 extends Dialog {

	private String msgFrom;
	private EditText edt_input;
	private OnCustomDialogListener customDialogListener;

	public interface OnCustomDialogListener {
		public void back(String content);
	}

	public CustomActivityDialog2(Context context, String msgFrom, OnCustomDialogListener customDialogListener) {
		super(context);
		this.msgFrom = msgFrom;
		this.customDialogListener = customDialogListener;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 发送
			case R.id.btn_confirm:
				if (customDialogListener != null) {
					customDialogListener.back(edt_input.getText().toString());
				}
				dismiss();
				break;
			// 取消
			case R.id.btn_cancel:
				dismiss();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_activity_dialog2);

		TextView txt_from = (TextView) findViewById(R.id.txt_msg_from);
		txt_from.setText("留言人：" + (msgFrom == null ? "" : msgFrom));
		edt_input = (EditText) findViewById(R.id.edt_dialog_input);

		Button btn_confirm = (Button) findViewById(R.id.btn_confirm);
		Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_confirm.setOnClickListener(clickListener);
		btn_cancel.setOnClickListener(clickListener);
	}
}
