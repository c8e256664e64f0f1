/*
 * Shows a login and registration web page in a WebView and exposes this activity to page script as
 * "activity", plus a JsInterface as "brabeno". Script calls skipTo and onLogin off the UI thread,
 * so they only send message codes to mHandler, which does all WebView and finishing work on the
 * main thread. onLogin copies the JSON fields into the shared UserInfo and saves it, then sends
 * message 3. Message 3 tells the "me" web view to run updateInfo(). When the starting intent's
 * flag is "1", it also reloads every registered web view, marks the user state as 1 and sets
 * result code 1 before finishing.
 */
package com.brabeno.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.brabeno.R;
import com.brabeno.core.Config;
import com.brabeno.core.JsInterface;
import com.brabeno.core.BrabenoApplication;
import com.brabeno.core.BrabenoWebViewClient;
import com.brabeno.dbManager.UserInfoManager;
import com.brabeno.entity.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
	private ImageView back_bt;
	private TextView title;
	private WebView webView;
	private LinearLayout loadLayout;
	private TextView tipTv;
	private ImageView loading_iv;
	
	private String url;
	private String flag;
	
	private BrabenoApplication application;

	/**
	 * Message codes: 1 loads the login page, 2 loads the register page, and 3 is the post-login
	 * step sent by onLogin.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				webView.loadUrl(Config.LOGIN_URL);
				// The content description is kept equal to the URL being shown, as initWebView
				// does with the start URL.
				webView.setContentDescription(Config.LOGIN_URL);
				break;
			case 2:
				webView.loadUrl(Config.REGISTER_URL);
				webView.setContentDescription(Config.REGISTER_URL);
				break;
			case 3:
				// The view is looked up by key in the application and may be absent; post() queues
				// the script call on that view's own message queue.
				final WebView meView = (WebView) application.get("meWebView");
				if(meView!=null){
					meView.post(new Runnable() {
						
						@Override
						public void run() {
							meView.loadUrl("javascript:updateInfo()");
						}
					});
				}
				
				// Only the exact string "1" takes this branch; a missing extra leaves flag null
				// and skips straight to finish().
				if(flag!=null&&flag.equals("1")){
					for(final WebView webView : application.getWebViews()){
						webView.post(new Runnable() {
							@Override
							public void run() {
								webView.reload();
							}
						});
					}
					//登录刷新设置页面
					UserInfo userInfo = UserInfo.getInstence(LoginActivity.this);
					// The state change is persisted through UserInfoManager on the same instance
					// that onLogin already filled.
					userInfo.setUserState(1);
					UserInfoManager.getInstence(LoginActivity.this).update(userInfo);
					Intent intent = new Intent();
					// Result code 1 with an empty intent lets a caller using
					// startActivityForResult tell that a login happened.
					setResult(1, intent);
				}
				// The activity finishes after message 3 whether or not flag is "1".
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_login);
		application = (BrabenoApplication) getApplication();
		title = (TextView) findViewById(R.id.title_text);
		back_bt = (ImageView) findViewById(R.id.title_button);
		webView = (WebView) findViewById(R.id.webView);
		loadLayout = (LinearLayout) findViewById(R.id.loading_layout);
		tipTv = (TextView) findViewById(R.id.loading_tip_tv);
		loading_iv = (ImageView) findViewById(R.id.loading_iv);
		
		title.setText("登录及注册");
		Intent intent = getIntent();
		// Both extras may be null when the caller omits them.
		url = intent.getStringExtra("url");
		flag = intent.getStringExtra("flag");
		
		initWebView();
		back_bt.setOnClickListener(this);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		webView.setContentDescription(url);
		webView.getSettings().setJavaScriptEnabled(true);
		// Config.LOCAL selects normal caching; otherwise every page load bypasses the cache.
		if (Config.LOCAL) {
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		}
		// Page script can call only the @JavascriptInterface methods skipTo and onLogin on this
		// object.
		webView.addJavascriptInterface(this, "activity");
		webView.addJavascriptInterface(new JsInterface(webView, this), "brabeno");
		webView.setWebViewClient(new BrabenoWebViewClient(this,loadLayout,tipTv,loading_iv));
		webView.setTag(false);
		webView.requestFocus();
		// The start URL is read back from the content description set at the top of this method.
		webView.loadUrl((String) webView.getContentDescription());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_button:
			finish();
			break;

		}
	}
	/**
	 * webView切换界面的控制
	 * 
	 * @param nextPage
	 */
	@JavascriptInterface
	public void skipTo(String nextPage) {
		// Any value other than "login" or "register" is ignored; nextPage must be non-null.
		if(nextPage.equals("login")){
			mHandler.sendEmptyMessage(1);
		}else if(nextPage.equals("register")){
			mHandler.sendEmptyMessage(2);
		}
	}
	
	/**
	 * 获取登录的用户信息并存储
	 * @param json
	 */
	@JavascriptInterface
	public void onLogin(String json){
		UserInfo user = UserInfo.getInstence(this);
		try {
			// Every key is required: a missing one makes getString throw, the method returns
			// before message 3, and the stored user is left unsaved while the screen stays open.
			JSONObject info = new JSONObject(json);
			user.setId(info.getString("customerId"));
			user.setNickName(info.getString("customerName"));
			user.setPassword(info.getString("customerPassword"));
			user.setUserName(info.getString("customerMobileNum"));
			user.setQq(info.getString("customerQqNum"));
			user.setIcon(info.getString("customerImg"));
			UserInfoManager.getInstence(this).update(user);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		mHandler.sendEmptyMessage(3);
	}
	
	public void onResume(){
		super.onResume();
		// Page and duration tracking started here is closed by the matching MobclickAgent calls in
		// onPause.
		MobclickAgent.onPageStart("LoginActivity"); //统计页面
		MobclickAgent.onResume(this); //统计时长
		
	}
	
	public void onPause(){
	    super.onPause();
	    MobclickAgent.onPageEnd("LoginActivity");
	    MobclickAgent.onPause(this);

	}
}
