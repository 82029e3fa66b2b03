/*
 * Shows one help article. The "item" code from the intent extras picks the title and is sent as
 * cateogryID in a request made on a worker thread. mhandler receives the parsed response on the
 * main thread, stores its data in map_obj, and updateView renders articleInfo as HTML. On failure
 * it shows a toast and still calls updateView.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.helpcenter;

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

/**
 * 帮助详细内容界面
 * 
 */
public class HelpCenterDetailActivity extends FragmentActivity {
	private TextView txt_helpcenterdetail_item;
	private Bundle bundle;
	protected Map<String, Object> map_obj;

	private static final int Return_PaperDetail = 1241;// 获取帮助中心的文章详细内容返回码

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomTitleBar.beforeupdateTitle(this, R.layout.helpcenterdetail_activity);
		txt_helpcenterdetail_item = (TextView) findViewById(R.id.txt_helpcenterdetail_item);
		bundle = this.getIntent().getExtras();
		// HelpCenterFragment sends codes 41 to 47; Bundle.getInt gives 0 when the key is absent,
		// and any unmatched code keeps the title from beforeupdateTitle but still requests
		// content.
		int item = bundle.getInt("item");// 区分从哪个点击项目进来的页面
		switch (item) {
		case 41:
			CustomTitleBar.updateTitle(this, getString(R.string.str_helpcenter_item1), "back", "");
			break;
		case 42:
			CustomTitleBar.updateTitle(this, getString(R.string.str_helpcenter_item2), "back", "");
			break;
		case 43:
			CustomTitleBar.updateTitle(this, getString(R.string.str_helpcenter_item3), "back", "");
			break;
		case 44:
			CustomTitleBar.updateTitle(this, getString(R.string.str_helpcenter_item4), "back", "");
			break;
		case 45:
			CustomTitleBar.updateTitle(this, getString(R.string.str_helpcenter_item5), "back", "");
			break;
		case 46:
			CustomTitleBar.updateTitle(this, getString(R.string.str_helpcenter_item6), "back", "");
			break;
		case 47:
			CustomTitleBar.updateTitle(this, getString(R.string.str_helpcenter_item7), "back", "");
			break;
		default:
			break;
		}
		// The code is sent as text, so item 43 becomes cateogryID "43".
		helpCenterContent(String.valueOf(item));//cateogryID的标识

	}

	/**
	 * 更新页面 通过map解析展示内容
	 */
	protected void updateView() {
		// With no data yet, the text is empty and the view shows blank; Html.fromHtml turns the
		// article's tags into styled text.
		String content = null;
		if (map_obj == null) {
			content = "";
		} else {
			content = map_obj.get("articleInfo").toString();
		}
		txt_helpcenterdetail_item.setText(Html.fromHtml(content));

	}

	/**
	 * 获取帮助中心的文章详细内容
	 */
	private void helpCenterContent(final String id) {
		new Thread() {
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				// Sends the token held in PublicParams with the request.
				param.put("token", PublicParams.Token);
				param.put("cateogryID", id);
				JSONObject json = HttpHelper.HttpGetConnHelp(HelpCenterDetailActivity.this, "/api/common/helpCenterContent?",
						param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = Return_PaperDetail;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}

	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Return_PaperDetail:
				// retMsg is read before retCode is checked, so the response must always contain
				// it.
				String retMsg_paperdetail = ((Map<String, Object>) msg.obj).get("retMsg").toString();
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {// 请求失败的处理
					// An empty server message is replaced by the generic PublicParams.GetFailed
					// text, so the toast is never blank.
					if (retMsg_paperdetail == null || retMsg_paperdetail.isEmpty()) {
						retMsg_paperdetail = PublicParams.GetFailed;
					}
					Utils.showToast(HelpCenterDetailActivity.this, retMsg_paperdetail);
					// A failure after no earlier success leaves map_obj null, so updateView clears
					// the text.
					updateView();
				} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {// 请求成功的处理
					map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data").toString());
					updateView();
				}
				break;
			default:
				// Any other message code goes to the base Handler.
				super.handleMessage(msg);
				break;
			}
		}
	};

}
