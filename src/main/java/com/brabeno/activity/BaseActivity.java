/*
 * Generic web page screen. onCreate binds the title bar, the WebView and the loading views from
 * layout_base, shows the intent's "title" extra and passes its "url" extra to initWebView, which
 * configures the WebView and loads the page. The loading views go to BrabenoWebViewClient, and the
 * back button only finishes the activity. onResume and onPause pair the MobclickAgent page and
 * session calls under the name "BaseActivity".
 */
package com.brabeno.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.brabeno.R;
import com.brabeno.core.Config;
import com.brabeno.core.JsInterface;
import com.brabeno.core.BrabenoWebChromeClient;
import com.brabeno.core.BrabenoWebViewClient;

/**
 * 通用网页界面：显示传入的标题，载入传入的url（如关于我们）
 */
public class BaseActivity extends Activity {
	private TextView title;
	private ImageView back_bt;
	private WebView webView;
	private LinearLayout loadLayout;
	private TextView tipTv;
	private ImageView loading_iv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_base);
		title = (TextView) findViewById(R.id.title_text);
		back_bt = (ImageView) findViewById(R.id.title_button);
		webView = (WebView) findViewById(R.id.webView);
		loadLayout = (LinearLayout) findViewById(R.id.loading_layout);
		tipTv = (TextView) findViewById(R.id.loading_tip_tv);
		loading_iv = (ImageView) findViewById(R.id.loading_iv);

		Intent intent = getIntent();
		title.setText(intent.getStringExtra("title"));
		initWebView(intent.getStringExtra("url"));

		back_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * JavaScript is enabled because the page calls JsInterface, which scripts see as the global
	 * "brabeno". The interface is added before loadUrl so it is present when the first page loads.
	 * Cache mode follows Config.LOCAL: LOAD_DEFAULT when it is true, otherwise LOAD_NO_CACHE.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(String url) {
		webView.setContentDescription(url);
		webView.getSettings().setJavaScriptEnabled(true);
		if (Config.LOCAL) {
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		}
		webView.addJavascriptInterface(new JsInterface(webView, this), "brabeno");
		webView.setWebViewClient(new BrabenoWebViewClient(this, loadLayout, tipTv, loading_iv));
		webView.setWebChromeClient(new BrabenoWebChromeClient());
		webView.loadUrl(url);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with onPageEnd in onPause, and both calls must use the same page name for the page
		// to be counted.
		MobclickAgent.onPageStart("BaseActivity"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("BaseActivity");
		MobclickAgent.onPause(this);
	}
}
