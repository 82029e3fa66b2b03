/*
 * Shows two invitation registration links fetched from the server and lets the user copy either
 * one. onCreate binds the views and starts generateInviteRegisterUrl at once. That method's worker
 * thread calls the endpoint and posts the parsed map to mHandler, which on retCode 1 unpacks the
 * nested data and fills both edit texts. The two copy buttons share onClick. Each builds a text
 * from the link_copied string plus the current field text, and puts it on the clipboard only when
 * the dialog's confirm button is pressed.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.setting;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.CustomActivityDialog3;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.Log;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InvitationLinkActivity extends Activity implements View.OnClickListener {
	//复制
	private Button btn_copy1,btn_copy2;
	//邀请链接
	private EditText edt_invitation_link, edt_invitation_link_doctor;

	//生成注册用url地址
	private static final int GenerateInviteRegisterUrl = 10000;
	/**
	 * Starts as an empty map and is replaced as a whole by each successful response.
	 */
	private Map<String, Object> data = new HashMap<String, Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CustomTitleBar.initTitle(this, R.layout.invitation_link_activity, getString(R.string.invited_to_register), "back", "");
		edt_invitation_link = (EditText) findViewById(R.id.edt_invitation_link);
		edt_invitation_link_doctor = (EditText) findViewById(R.id.edt_invitation_link_doctor);
		btn_copy1 = (Button)findViewById(R.id.btn_copy1);
		btn_copy2 = (Button) findViewById(R.id.btn_copy2);
		btn_copy1.setOnClickListener(this);
		btn_copy2.setOnClickListener(this);

		//生成注册用url
		generateInviteRegisterUrl();
	}

	/**
	 * The request runs on its own thread; the views are filled only later, in mHandler on the main
	 * thread.
	 */
	private void generateInviteRegisterUrl() {
		new Thread() {
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				JSONObject json = HttpHelper.HttpGetConnHelp(InvitationLinkActivity.this,
						"/api/member/user/generateInviteRegisterUrl?", param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());

				Message msg = mHandler.obtainMessage();
				msg.what = GenerateInviteRegisterUrl;
				msg.obj = map;
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GenerateInviteRegisterUrl:
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(InvitationLinkActivity.this,
							((Map<String, Object>) msg.obj).get("retMsg").toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
					// The "data" entry is turned into a string and parsed again into a map.
					// inviteRegisterUrl fills the first field and inviteRegisterDoctorUrl the
					// second.
					data = JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data").toString());
					edt_invitation_link.setText(data.get("inviteRegisterUrl").toString());
					edt_invitation_link_doctor.setText(data.get("inviteRegisterDoctorUrl").toString());
				}
				break;
			default:
				// Messages with any other code are passed to the base Handler.
				super.handleMessage(msg);
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_copy1:
			// The link is read from the field at click time, so before the fetch completes this is
			// whatever the field holds. The text is final so the dialog listener can use it later.
			final String result=getString(R.string.link_copied)+edt_invitation_link.getText().toString();
			CustomActivityDialog3 dialog=new CustomActivityDialog3(InvitationLinkActivity.this,
				  		getString(R.string.title),result, false,true, "取消", "确定", new CustomActivityDialog3.OnCustomDialogListener() {
						
						@Override
						public void back(View v) {
							// Only the confirm button acts here; any other button leaves the
							// clipboard untouched.
							switch(v.getId()){
							case R.id.btn_confirm:
								ClipboardManager mClipboardManager = (ClipboardManager) InvitationLinkActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);   
								 ClipData mClipData = ClipData.newPlainText("Label", result);
								 // The clip that is finally set is a raw-URI clip parsed from the
								 // whole text, prefix included. It replaces the plain-text clip
								 // built on the line before.
								 mClipData = ClipData.newRawUri("Label", Uri.parse(result));
								 mClipboardManager.setPrimaryClip(mClipData);
								 mClipboardManager.getPrimaryClip(); 
								 Log.i("", "btn_confirm");
							}
						
						}
					});
				  dialog.show();
			break;
		// Same as the first copy button, but it uses the doctor link field.
		case R.id.btn_copy2:
			final	String result1=getString(R.string.link_copied)+edt_invitation_link_doctor.getText().toString();
				  CustomActivityDialog3 dialog1=new CustomActivityDialog3(InvitationLinkActivity.this,
					  		getString(R.string.title),result1, false,true, "取消", "确定", new CustomActivityDialog3.OnCustomDialogListener() {
							
							@Override
							public void back(View v) {
								switch(v.getId()){
								case R.id.btn_confirm:
									ClipboardManager mClipboardManager = (ClipboardManager) InvitationLinkActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);   
									 ClipData mClipData = ClipData.newPlainText("Label", result1);
									 mClipData = ClipData.newRawUri("Label", Uri.parse(result1));
									 mClipboardManager.setPrimaryClip(mClipData);
									 mClipboardManager.getPrimaryClip(); 
									 Log.i("", "btn_confirm");
								}
							
							}
						});
					  dialog1.show();
			break;

		}
	}
}
