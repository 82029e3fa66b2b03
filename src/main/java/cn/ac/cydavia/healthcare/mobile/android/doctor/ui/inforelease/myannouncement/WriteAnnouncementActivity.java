/*
 * Shows a doctor's announcement either as read-only text or as an editor that publishes a new
 * notice. Starting with intent extras gives the read-only view filled from the "notesContent"
 * extra; starting without extras gives an empty editor with a release button in the custom title
 * bar. The release click checks the text and calls saveNotice, which sends the request on a worker
 * thread and posts the parsed reply to mhandler. The handler runs on the main thread, shows a
 * toast and closes the screen on success.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.inforelease.myannouncement;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.MaxLengthWatcher;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WriteAnnouncementActivity extends Activity {
	/**
	 * Tags the save-result message so that handleMessage can tell it apart from other messages;
	 * saveNotice sets it as msg.what.
	 */
	protected static final int GET_DiagnosisTreatment = 3489;
	private ImageButton leftButton;
	private Button rightButton;
	private EditText editText;
	private boolean editable;
	private int maxLen = 200;
	private Bundle bundle;
	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and may
	 * show toasts and call finish.
	 */
	private Handler mhandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_DiagnosisTreatment:
				String retMsg = ((Map<String, Object>) msg.obj).get("retMsg").toString();
				// Only a retCode equal to Integer 0 (failure) or 1 (success, which also closes the
				// screen) gets a toast; any other value leaves the screen open with no message.
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					if (retMsg == null || retMsg.isEmpty()) {
						retMsg = PublicParams.SaveFailed;
					}
					Utils.showToast(WriteAnnouncementActivity.this, retMsg);
				} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
					if (retMsg == null || retMsg.isEmpty()) {
						retMsg = PublicParams.SaveSucceed;
					}
					Utils.showToast(WriteAnnouncementActivity.this, retMsg);
					finish();
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	protected Map<String, Object> map_obj;
	protected String id = "";
	private String notesContent = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before any findViewById and before updateTitle, because the custom title
		// feature has to be requested before setContentView, and the title bar views only exist
		// after that.
		beforeupdateTitle(this, R.layout.writeannouncement_activity);
		bundle = this.getIntent().getExtras();
		// Extras mean an existing notice is being viewed: the text is locked and the right button
		// is hidden. No extras means a new notice: the text is editable and the release button is
		// shown.
		if (bundle != null) {
			updateTitle(this, "我的公告", "back", "");
			editable = false;
			id = bundle.getString("id");
			notesContent = bundle.getString("notesContent");
		} else {
			updateTitle(this, "编辑公告", "back", "release_announcement");
			editable = true;
		}
		editText = (EditText) this.findViewById(R.id.edt_announcement);
		editText.addTextChangedListener(new MaxLengthWatcher(this, maxLen, editText));
		if (editable == true) {
			editText.setEnabled(true);
		} else {
			editText.setEnabled(false);
		}
		// With no extras, notesContent keeps its "" default, so the editor starts blank.
		editText.setText(notesContent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void beforeupdateTitle(final Activity activity, int res) {
		activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		activity.setContentView(res);
		activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_release);
	}

	/**
	 * An empty keyword hides that button; "back" or "release_announcement" shows it. Any other
	 * value leaves the layout's default visibility. Listeners are attached in every case, but a
	 * click acts only when its keyword matches.
	 */
	public void updateTitle(final Activity activity, String title, final String function_left, final String function_right) {
		TextView tv_title = (TextView) activity.findViewById(R.id.tv_acitvity_title);
		tv_title.setText(title);
		this.leftButton = (ImageButton) activity.findViewById(R.id.imgbtn_left_inforrelease);
		this.rightButton = (Button) activity.findViewById(R.id.imgbtn_right_inforrelease);
		if (function_left.equals("")) {
			this.leftButton.setVisibility(android.view.View.GONE);
		} else if (function_left.equals("back")) {
			this.leftButton.setVisibility(android.view.View.VISIBLE);
			this.leftButton.setBackgroundResource(R.drawable.back);
		}
		if (function_right.equals("")) {
			this.rightButton.setVisibility(android.view.View.GONE);
		} else if (function_right.equals("release_announcement")) {
			this.rightButton.setVisibility(android.view.View.VISIBLE);
		}
		// 左边按钮
		this.leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (function_left.equals("back")) {
					activity.onBackPressed();
				}
			}
		});
		// 右边按钮
		this.rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (function_right.equals("release_announcement")) {
					System.out.println("release_announcement----------------");
					// Only a completely empty field is rejected; text of spaces alone is sent.
					if (editText.getText().toString().isEmpty()) {
						Utils.showToast(WriteAnnouncementActivity.this, getString(R.string.required_content_must_not_be_null));
					} else {
						saveNotice(id, editText.getText().toString());
					}
				}
			}
		});
	}

	/**
	 * The HTTP call runs on a new thread because Android forbids network access on the main
	 * thread. The result returns through mhandler rather than touching views here. The request
	 * carries the response type, the session token and the notice text.
	 */
	private void saveNotice(final String id, final String notesContent) {
		new Thread() {
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("docNotes.notesContent", notesContent);
				JSONObject json = HttpHelper.HttpGetConnHelp(WriteAnnouncementActivity.this, "/api/doctor/my/docDynamic/saveNotice?", param, null);
				// The reply is turned into a map whose "retCode" and "retMsg" entries
				// handleMessage reads.
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = GET_DiagnosisTreatment;
				msg.obj = map;
				mhandler.sendMessage(msg);
			};
		}.start();
	}
}
