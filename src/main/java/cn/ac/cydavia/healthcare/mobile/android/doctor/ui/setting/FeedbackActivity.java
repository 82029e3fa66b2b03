/*
 * Sends free-text feedback to the server. The send button starts a worker thread that posts the
 * note text with the session token to the feedback endpoint. The parsed response is posted to
 * mhandler, which shows a failure toast for retCode 0 and closes the screen for retCode 1.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.setting;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 意见反馈
 */
public class FeedbackActivity extends Activity {
	private EditText notes;

	private TextView textView3;
	private Button send;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomTitleBar.initTitle(this, R.layout.feedback, "意见反馈", "back", "");
		notes = (EditText) findViewById(R.id.notes);
		textView3 = (TextView) findViewById(R.id.textView3);
		textView3.setText("客服专线：010-55501234");
		send = (Button) findViewById(R.id.send);

		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The note text is sent as it stands; nothing is checked before the request, so an
				// empty note is sent too.
				new Thread() {
					public void run() {
						HashMap<String, String> param = new HashMap<String, String>();
						param.put("resultType", "json");
						param.put("token", PublicParams.Token);
						param.put("msgContent", notes.getText().toString());
						JSONObject json = HttpHelper.HttpGetConnHelp(
								FeedbackActivity.this,
								"/api/common/feedback?", param, null);
						Map<String, Object> map = JSONUtil
								.getMap(json.toString());
						Message msg = mhandler.obtainMessage();
						msg.obj = map;
						// msg.what is left unset because the handler reads only the map, never the
						// message code.
						mhandler.sendMessage(msg);

					}
				}.start();
			}
		});
	}
	/**
	 * There is no switch on msg.what here, so every message this handler receives is treated as a
	 * feedback response.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
				Utils.showToast(FeedbackActivity.this,"反馈失败");
			 } else if(((Map<String, Object>) msg.obj).get("retCode").equals(1)){
					// A successful send closes the screen without a toast.
					finish();
			}
		};
	};
}
