/*
 * Shows the "about us" article. onCreate sets up the titled layout and calls aboutUs, which
 * fetches the article on a worker thread and posts the reply map to mhandler. On success, the
 * article's HTML is rendered at once without images. updateViewImage then parses it again on
 * another thread, downloading each image, and posts the result as Return_ImageGetter, which
 * replaces the text. Both message codes go through the one handler on the main thread.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.aboutus;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Html;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xml.sax.XMLReader;

public class AboutUsActivity extends FragmentActivity{
	private static final int Return_PaperDetail = 1241;

	private TextView txt_helpcenterdetail_item;
	private static final int Return_ImageGetter = 3410;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Receives the content layout, so it must run before the findViewById lookup below.
		CustomTitleBar.beforeupdateTitle(this, R.layout.helpcenterdetail_activity);
		CustomTitleBar.updateTitle(this, getString(R.string.str_aboutus), "back", "");

		txt_helpcenterdetail_item = (TextView) findViewById(R.id.txt_helpcenterdetail_item);
		aboutUs();
	}
	
	private void aboutUs() {

		new Thread() {
			@Override
			public void run() {

				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("serviceType", "67");
				JSONObject json = HttpHelper.HttpGetConnHelp(AboutUsActivity.this,
						"/api/common/aboutUs?", param, null);

				@SuppressWarnings("unchecked")
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = Return_PaperDetail;
				msg.obj = map;
				mhandler.sendMessage(msg);

			}

		}.start();

	}

	@SuppressWarnings("unchecked")
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Return_PaperDetail:

				Object retMsgObj = ((Map<String, Object>) msg.obj).get("retMsg");
				// Converted without assuming retMsg exists, so a missing message falls through to
				// GetFailed.
				String retMsg = retMsgObj == null ? null : retMsgObj.toString();

				// A retCode of 0 shows a failure toast; 1 parses data into map_obj and renders it.
				// Other codes do nothing.
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					if (null == retMsg || retMsg.isEmpty()) {
						retMsg = PublicParams.GetFailed;
					}
					Utils.showToast(AboutUsActivity.this, retMsg);
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj)
							.get("data").toString());
					updateView();

				}
				break;
			case Return_ImageGetter:
				// Swaps the image-less text for the version with the downloaded images.
				txt_helpcenterdetail_item.setText((CharSequence) (msg.obj));
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	private Map<String, Object> map_obj;

	protected void updateView() {

		// The articleInfo value is treated as an HTML string.
		String html2 = new StringBuilder()
				.append(map_obj.get("articleInfo").toString()).toString();

		// The first render has no ImageGetter, so the text appears before any image download
		// finishes.
		txt_helpcenterdetail_item.setText(Html.fromHtml(html2));

		updateViewImage(html2);
	}

	private void updateViewImage(final String html2) {
		new Thread() {
			@Override
			public void run() {
				// Html.fromHtml calls this for each img tag. It runs on this worker thread, so a
				// blocking download is allowed here.
				Html.ImageGetter _ImageGetter = new Html.ImageGetter() {

					@Override
					public Drawable getDrawable(String source) {
						Drawable drawable = null;
						try {
							URL url = new URL(source);
							drawable = Drawable.createFromStream(
									url.openStream(), ""); // 获取网路图片
						} catch (Exception e) {
							e.printStackTrace();
							return null;
						}
						if (drawable == null) {
							return null;
						}
						// Bounds are set to the image's intrinsic size; without bounds the
						// drawable has no size to draw.
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
								drawable.getIntrinsicHeight());
						return drawable;
					}
				};
				// Html calls this only for tags it does not support itself; the empty body leaves
				// those tags out.
				Html.TagHandler _TagHandler = new Html.TagHandler() {

					@Override
					public void handleTag(boolean opening, String tag,
							Editable output, XMLReader xmlReader) {
					}

				};
				// The Spanned result is built here and sent to the main thread, because only that
				// thread may change the TextView.
				CharSequence test = Html.fromHtml(html2, _ImageGetter, _TagHandler);
				Message msg = mhandler.obtainMessage();
				msg.what = Return_ImageGetter;
				msg.obj = test;
				mhandler.sendMessage(msg);
			}
		}.start();
	}
	
}
