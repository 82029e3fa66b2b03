/*
 * A borderless loading dialog whose whole look comes from the image_loading_dialog layout.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util.imageshower;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;

/**
 * 加载中对话框：转圈 + “加载中...”，请求进行时显示，由调用方 dismiss。
 */
public class ImageLoadingDialog extends Dialog {

	public ImageLoadingDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title must be removed before setContentView; the transparent window background
		// leaves only the layout visible, without the default dialog frame.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_loading_dialog);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}
}
