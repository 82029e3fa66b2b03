/*
 * Shows one service agreement as HTML text. onCreate reads the int extra "item", sets the title
 * for the codes it knows, and calls getPaperDetail with that number as serviceType. The request
 * runs on a background thread and posts its parsed reply as Return_PaperDetail to mhandler. The
 * handler stores the data in map_obj and calls updateView, which renders articleInfo with
 * Html.fromHtml.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.agreement;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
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

public class AgreementDetailActivity extends FragmentActivity {
	private TextView txt_helpcenterdetail_item;
	/**
	 * Message code that marks a reply from getPaperDetail.
	 */
	private static final int Return_PaperDetail = 1241;
	protected Map<String, Object> map_obj;

	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Return_PaperDetail:
				// On failure, an empty retMsg is replaced with PublicParams.GetFailed before the
				// toast. updateView still runs, showing whatever map_obj already holds, or empty
				// text if nothing was loaded.
				String retMsg = ((Map<String, Object>) msg.obj).get("retMsg")
						.toString();
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					if (retMsg == null || retMsg.isEmpty())
						retMsg = PublicParams.GetFailed;
					Utils.showToast(AgreementDetailActivity.this, retMsg);

					updateView();
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj)
							.get("data").toString());

					updateView();
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
	private Bundle bundle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomTitleBar.beforeupdateTitle(this, R.layout.helpcenterdetail_activity);

		txt_helpcenterdetail_item = (TextView) findViewById(R.id.txt_helpcenterdetail_item);


		bundle = getIntent().getExtras();

		// Codes 188–192 and 212 pick a title string. Any other code keeps the title set by
		// beforeupdateTitle but is still sent to the server.
		int item = bundle.getInt("item");
		switch (item) {
		case 188:
			CustomTitleBar.updateTitle(this,getString(R.string.str_agreement_item1), "back", "");
			break;
		case 189:
			CustomTitleBar.updateTitle(this,getString(R.string.str_agreement_item2), "back", "");
			break;
		case 190:
			CustomTitleBar.updateTitle(this,getString(R.string.str_agreement_item3), "back", "");
			break;
		case 191:
			CustomTitleBar.updateTitle(this,getString(R.string.str_agreement_item4), "back", "");
			break;
		case 192:
			CustomTitleBar.updateTitle(this,getString(R.string.str_agreement_item5), "back", "");
			break;
		case 212:
			CustomTitleBar.updateTitle(this,getString(R.string.str_doctoragreement_item8), "back", "");
			break;
		}
		// Turns the int into its decimal text, so item 189 is sent as serviceType "189".
		getPaperDetail(item + "");

	}

	// 更新界面
	protected void updateView() {
		// A null map_obj, meaning nothing has loaded yet, renders as empty text instead of
		// failing.
		String content = map_obj == null ? "" : map_obj.get("articleInfo")
				.toString();

		txt_helpcenterdetail_item.setText(Html.fromHtml(content));

	}

	private void getPaperDetail(final String id) {
		new Thread() {
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("serviceType", id);

				JSONObject json = HttpHelper.HttpGetConnHelp(
						AgreementDetailActivity.this,
						"/api/common/serviceAgreement?", param, null);

				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = Return_PaperDetail;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}
}
