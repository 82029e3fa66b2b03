/*
 * Shows a title, a message and up to two buttons in a dialog without a title bar. The constructors
 * only store the text, the labels and the visibility flags; onCreate inflates the layout and
 * applies them. Either button reports the clicked View to the listener and then dismisses the
 * dialog, so the caller tells the buttons apart by the view id.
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
 * 自定义提示弹出框
 */
public class CustomActivityDialog3 extends Dialog {

	private String title,msg;
	/**
	 * The shorter constructor leaves these null, in which case the buttons keep the labels from
	 * the layout.
	 */
	private String str_cancel,str_confirm;
	private boolean cancel,confirm;// 取消、确认的显示/隐藏
	private TextView txt_title,txt_msg;
	/**
	 * This is called on every button click without a check, so a null listener makes a click
	 * throw.
	 */
	private OnCustomDialogListener customDialogListener;
	public interface OnCustomDialogListener {
		public void back(View v);
	}

	public CustomActivityDialog3(Context context, String title, String msg,
			boolean cancel, boolean confirm, OnCustomDialogListener customDialogListener) {
		super(context);
		this.title = title;
		this.msg = msg;
		this.cancel = cancel;
		this.confirm = confirm;
		this.customDialogListener = customDialogListener;
	}
	
	public CustomActivityDialog3(Context context, String title, String msg,
								 boolean cancel, boolean confirm,String str_cancel,String str_confirm, OnCustomDialogListener customDialogListener) {
		super(context);
		this.title = title;
		this.msg = msg;
		this.cancel = cancel;
		this.confirm = confirm;
		this.str_cancel=str_cancel;
		this.str_confirm = str_confirm;
		this.customDialogListener = customDialogListener;
	}

	/**
	 * 自定义按钮监听器
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both branches do the same thing; the listener tells cancel from confirm by
			// v.getId().
			switch (v.getId()) {
			// 取消
			case R.id.btn_cancel:
				customDialogListener.back(v);
				dismiss();
				break;
			// 确定
			case R.id.btn_confirm:
				customDialogListener.back(v);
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
		// This must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.myactivitycustomdialog3);
		//标题
		txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText(title);
		//内容
		txt_msg = (TextView) findViewById(R.id.txt_msg);
		txt_msg.setText(msg);

		Button btn_confirm = (Button) findViewById(R.id.btn_confirm);
		Button btn_cancel = (Button) findViewById(R.id.btn_cancel);

		if(str_cancel!=null){
			btn_cancel.setText(str_cancel);
		}
		if(str_confirm!=null){
			btn_confirm.setText(str_confirm);
		}

		btn_cancel.setOnClickListener(clickListener);
		btn_confirm.setOnClickListener(clickListener);

		// GONE, unlike INVISIBLE, also takes the button out of the layout.
		if (!cancel) {
			btn_cancel.setVisibility(View.GONE);
		}else{
			btn_cancel.setVisibility(View.VISIBLE);
		}
		if (!confirm) {
			btn_confirm.setVisibility(View.GONE);
		}else{
			btn_confirm.setVisibility(View.VISIBLE);
		}

	}

}
