/*
 * Hosts one WebView as the whole content under the custom title bar. hasTitle is fixed in onCreate
 * and decides whether the page-title callback may overwrite the title text.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

/**
 * 应用内网页：extra "URL" 为要打开的地址，"Title" 为标题(可不传，不传时用网页自己的标题)。
 * 页面内的链接仍在本页打开；返回键先在网页内后退。
 */
public class WebViewActivity extends Activity {

	private WebView webView;
	private boolean hasTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("URL");
		String title = getIntent().getStringExtra("Title");
		hasTitle = title != null && title.length() > 0;

		webView = new WebView(this);
		// The custom title feature must be requested before setContentView, and its layout can be
		// set only after it, so these three calls keep this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(webView);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		CustomTitleBar.updateTitle(this, hasTitle ? title : "", "back", "");

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String pageTitle) {
				if (!hasTitle) {
					((TextView) findViewById(R.id.tv_acitvity_title)).setText(pageTitle);
				}
			}
		});
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed() {
		// Back steps through the page history first; the activity closes only when no earlier page
		// remains.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
}
