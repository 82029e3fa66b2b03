/*
 * Stand-in for the camera QR-code scanner activity (a barcode-scanning library's CaptureActivity
 * in the original app). The device camera can't be had here, so this plain activity shows an
 * EditText for the "scanned" text and a 确定 button, and returns it the way the scanner does:
 * RESULT_OK with the String extra "qrcode". Started by MainActivity for
 * CustomTitleBar.MY_REQUEST_CODE; HomePageFragment handles the result.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util.camerabarcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class CaptureActivity extends Activity {

	private EditText edt_qrcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("扫描二维码");

		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);

		TextView label = new TextView(this);
		label.setText("二维码内容：");
		label.setTextSize(16);
		layout.addView(label);

		edt_qrcode = new EditText(this);
		edt_qrcode.setHint("请输入扫描到的文字");
		edt_qrcode.setTextSize(16);
		layout.addView(edt_qrcode, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		Button btn_confirm = new Button(this);
		btn_confirm.setText("确定");
		btn_confirm.setTextSize(16);
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = edt_qrcode.getText().toString().trim();
				if (text.length() == 0) {
					Toast.makeText(CaptureActivity.this, "请输入二维码内容", Toast.LENGTH_SHORT).show();
					return;
				}
				setResult(RESULT_OK, new Intent().putExtra("qrcode", text));
				finish();
			}
		});
		layout.addView(btn_confirm, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		setContentView(layout);
	}
}
