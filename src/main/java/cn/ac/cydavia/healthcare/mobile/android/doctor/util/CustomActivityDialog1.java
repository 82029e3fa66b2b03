/*
 * A text-input dialog whose layout id the constructor chooses, so subclasses can supply their own.
 * That layout must contain txt_title, edt_dialog_input, btn_confirm and btn_cancel. onCreate binds
 * both buttons to one shared click listener: confirm hands the current text to the listener, if
 * there is one, then dismisses; cancel only dismisses.
 */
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
 * 自定义输入弹出框：标题 + 一个输入框，点“确定”把输入的文字交给 back(String)。
 */
public class CustomActivityDialog1 extends Dialog {

	private String title;
	private int layoutId;
	/**
	 * Assigned in onCreate, and read only by the click listener after the views exist.
	 */
	private EditText edt_input;
	private OnCustomDialogListener customDialogListener;

	public interface OnCustomDialogListener {
		public void back(String text);
	}

	public CustomActivityDialog1(Context context, String title, OnCustomDialogListener customDialogListener) {
		this(context, title, customDialogListener, R.layout.custom_activity_dialog1);
	}

	/**
	 * Protected hook for subclasses: the same behaviour with a different layout.
	 */
	protected CustomActivityDialog1(Context context, String title, OnCustomDialogListener customDialogListener,
			int layoutId) {
		super(context);
		this.title = title;
		this.customDialogListener = customDialogListener;
		this.layoutId = layoutId;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 确定：交回输入内容
			case R.id.btn_confirm:
				// back() runs before dismiss(), and the text may be empty; checking it is left to
				// the listener.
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
		// Must precede setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutId);

		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText(title);
		edt_input = (EditText) findViewById(R.id.edt_dialog_input);

		Button btn_confirm = (Button) findViewById(R.id.btn_confirm);
		Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_confirm.setOnClickListener(clickListener);
		btn_cancel.setOnClickListener(clickListener);
	}
}
