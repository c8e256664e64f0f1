/*
 * Shows one app's detail page in a WebView and drives a native download bar beneath it. The page
 * calls back through the JavaScript bridge named activity: getAppInfo fills the shared appInfo and
 * screenshot list, update reports download progress, and showPic opens the screenshot viewer.
 * Those bridge methods only change appInfo and then post to mHandler, which redraws the bar
 * through refreshProgressBar on the main thread. The bar's click listener then starts, pauses,
 * resumes, installs or opens the app according to appInfo's download state, handing records to
 * GameListManage and tasks to DownloadQueue.
 */
package com.brabeno.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.sso.UMSsoHandler;
import com.brabeno.R;
import com.brabeno.core.Config;
import com.brabeno.core.DownloadQueue;
import com.brabeno.core.GameListManage;
import com.brabeno.core.JsInterface;
import com.brabeno.core.BrabenoApplication;
import com.brabeno.core.BrabenoWebViewClient;
import com.brabeno.dbManager.UserInfoManager;
import com.brabeno.entity.AppInfo;
import com.brabeno.entity.UserInfo;
import com.brabeno.myView.CommentDialog;
import com.brabeno.utils.AppUtil;
import com.brabeno.utils.DirProvider;
import com.brabeno.utils.ShareUtil;
import com.brabeno.utils.StrUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用详情页
 * 
 */
public class AppDetailActivity extends Activity implements View.OnClickListener {
	private WebView webView;
	private ImageView back_bt, search_bt;
	private TextView title;
	private Button share_bt, comment_bt;
	private BrabenoApplication application;
	private CommentDialog commentDialog;
	private LinearLayout loadLayout;
	private TextView tipTv;
	private ImageView loading_iv;
	private String url;
	/**
	 * Set from the jpush intent extra; when true, both the title back button and the hardware back
	 * key start MainActivity before finishing this screen.
	 */
	private boolean jpush = false;

	// 安装包信息
	private AppInfo appInfo;
	/**
	 * Full-size screenshot URLs collected by getAppInfo and handed to ShowPicActivity by showPic;
	 * empty until the page reports its product data.
	 */
	private ArrayList<String> picUrlList;
	private RelativeLayout bottomLayout;
	private LinearLayout down_layout;
	private ProgressBar down_progress;
	private ImageView down_icon;
	private TextView down_tv;
	/**
	 * Product flag read by getAppInfo; only the value 1 makes a fresh download add the app's size
	 * to the user's saved-data-flow total. It stays 0 if parsing fails before it is read.
	 */
	private int isFree = 0;
	/**
	 * Read by getAppInfo and passed to CommentDialog; it is still null if the comment button is
	 * pressed before the page has reported its data.
	 */
	private String commentUrl;

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// If GameListManage returns a record for this package, it replaces appInfo as a
				// whole, bringing its download state and percent; otherwise the state is reset to
				// undownLoad at 0 percent.
				AppInfo tempInfo = GameListManage.getInstence(application).getAppInfo(appInfo.getResPackagename());
				if (tempInfo != null) {
					appInfo = tempInfo;
				} else {
					appInfo.setDownState(Config.undownLoad);
					appInfo.setDownPercent(0);
				}
				// The bar hidden in onCreate becomes visible only here, after product data is
				// known.
				bottomLayout.setVisibility(View.VISIBLE);
				refreshProgressBar();
				break;
			case 1:
				refreshProgressBar();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_app_detail);
		title = (TextView) findViewById(R.id.title_text);
		back_bt = (ImageView) findViewById(R.id.title_button);
		search_bt = (ImageView) findViewById(R.id.titlebar_search);
		webView = (WebView) findViewById(R.id.webView);
		loadLayout = (LinearLayout) findViewById(R.id.loading_layout);
		tipTv = (TextView) findViewById(R.id.loading_tip_tv);
		loading_iv = (ImageView) findViewById(R.id.loading_iv);
		bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
		down_layout = (LinearLayout) findViewById(R.id.down_layout);
		down_progress = (ProgressBar) findViewById(R.id.down_progress);
		down_icon = (ImageView) findViewById(R.id.down_icon);
		down_tv = (TextView) findViewById(R.id.down_text);
		share_bt = (Button) findViewById(R.id.share_bt);
		comment_bt = (Button) findViewById(R.id.comment_bt);
		bottomLayout.setVisibility(View.GONE); // 应用信息加载前隐藏
		appInfo = new AppInfo();
		picUrlList = new ArrayList<String>();
		Intent intent = getIntent();
		title.setText(intent.getStringExtra("name"));
		url = intent.getStringExtra("url");
		jpush = intent.getBooleanExtra("jpush", false);
		application = (BrabenoApplication) getApplication();
		// Initialises the shared application state if no earlier screen has done so.
		if (!application.isInitFinished()) {
			application.initInfo();
		}
		// Without a url extra no page is loaded, so getAppInfo is never called and the bottom bar
		// stays hidden.
		if (url != null) {
			initWebView();
		}
		back_bt.setOnClickListener(this);
		search_bt.setOnClickListener(this);
		share_bt.setOnClickListener(this);
		comment_bt.setOnClickListener(this);
		down_layout.setOnClickListener(progressListener);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		// The url is kept as the view's content description and loaded back from there at the end
		// of this method.
		webView.setContentDescription(url);
		webView.getSettings().setJavaScriptEnabled(true);// 使用JS
		if (Config.LOCAL) {
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);// 不使用缓存
		}
		// webView交互：用户留在当前活动页，跳转到浏览页时，webView上跳转

		webView.addJavascriptInterface(this, "activity"); // 当前页跳转
		// The page reaches this activity's annotated methods as activity and the shared
		// JsInterface as brabeno; only methods marked @JavascriptInterface are callable from
		// scripts on API 17 and later.
		webView.addJavascriptInterface(new JsInterface(webView, this), "brabeno"); // webView上跳转
		webView.setWebViewClient(new BrabenoWebViewClient(this, loadLayout, tipTv, loading_iv));
		// Registers the view with the application and marks it current; onDestroy removes it
		// again.
		application.addWebview(webView);
		application.setCurrentWebView(webView);
		webView.loadUrl((String) webView.getContentDescription());

	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.share_bt:
			share();
			break;
		case R.id.comment_bt:
			// A new dialog is built on every click, with the page's commentUrl and the current
			// appInfo.
			commentDialog = new CommentDialog(this, webView,commentUrl,appInfo);
			commentDialog.show();
			break;
		case R.id.title_button:
			if (jpush) {
				intent = new Intent(this, MainActivity.class);
				startActivity(intent);
			}
			finish();
			break;
		case R.id.titlebar_search:
			intent = new Intent(this, SearchActivity.class);
			startActivity(intent);
			break;
		}

	}

	// 刷新下载按钮的状态,显示
	private void refreshProgressBar() {
		// Idle, finished, update and installed states show a full bar with a fixed label;
		// in-progress and paused show appInfo's percent, e.g. in progress at 42 fills 42 and
		// labels it 42%. A state not listed leaves the bar unchanged.
		switch (appInfo.getDownState()) {
		case Config.undownLoad:
			down_progress.setProgress(100);
			down_icon.setImageResource(R.drawable.down);
			down_tv.setText("下载");
			break;
		case Config.downloadComplete:
			down_progress.setProgress(100);
			down_icon.setImageResource(R.drawable.install);
			down_tv.setText("安装");
			break;
		case Config.downInProgress:
			down_progress.setProgress(appInfo.getDownPercent());
			down_icon.setImageResource(R.drawable.pause);
			down_tv.setText(appInfo.getDownPercent() + "%");
			break;
		case Config.downLoadPause:
			down_progress.setProgress(appInfo.getDownPercent());
			down_icon.setImageResource(R.drawable.continue1);
			down_tv.setText("继续");
			break;
		case Config.update:
			down_progress.setProgress(100);
			down_icon.setImageResource(R.drawable.down);
			down_tv.setText("升级");
			break;
		case Config.installed:
			down_progress.setProgress(100);
			down_icon.setImageResource(R.drawable.open);
			down_tv.setText("打开");
			break;
		}
	}

	// 下载按钮的点击响应，下载
	private View.OnClickListener progressListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (appInfo.getDownState()) {
			case Config.undownLoad:// 开始下载
				if (isFree == 1) {
					UserInfo userInfo = UserInfo.getInstence(AppDetailActivity.this);
					// Bytes are converted to megabytes with float division, e.g. 52428800 /
					// 1048576 adds 50.0 to the saved total.
					userInfo.setSaveDataFlow(userInfo.getSaveDataFlow() + appInfo.getTotalLength() / (1024 * 1024f));
					UserInfoManager.getInstence(AppDetailActivity.this).update(userInfo);
					final float f = userInfo.getSaveDataFlow();
					// The new total is pushed to two other pages the application may hold, by
					// calling their updateSaveDataFlow script; post runs each load on that view's
					// own thread.
					final WebView meView = (WebView) application.get("meWebView");
					if (meView != null) {
						meView.post(new Runnable() {
							@Override
							public void run() {
								meView.loadUrl("javascript:updateSaveDataFlow('" + f + "')");
							}
						});
					}
					final WebView freeView = (WebView) application.get("activityDetailWebView");
					if (freeView != null) {
						freeView.post(new Runnable() {
							@Override
							public void run() {
								freeView.loadUrl("javascript:updateSaveDataFlow('" + f + "')");
							}
						});
					}

				}
				// The bar shows 0% at once instead of waiting for the first update callback.
				down_progress.setProgress(0);
				down_icon.setImageResource(R.drawable.pause);
				down_tv.setText("0%");
				// addToDownload returns the record to keep, and appInfo is replaced with it before
				// the task is queued.
				appInfo = GameListManage.getInstence(application).addToDownload(appInfo);// addTodownLoadDb;
				DownloadQueue.getInstence().addTask(application, appInfo);
				break;
			case Config.downloadComplete:// 安装已下载
				// Installs the file named download dir plus resName_resId.apk, e.g. Chess_123.apk
				// for name Chess and id 123.
				AppUtil.installApp(application, DirProvider.getInstance().getDownloadDir() + appInfo.getResName() + "_"
						+ appInfo.getResId() + ".apk");
				break;
			case Config.downInProgress: // 暂停下载
				// Pausing only removes the task; the bar is not redrawn here and changes only when
				// update next reports a state.
				DownloadQueue.getInstence().removeTask(appInfo.getResId());
				break;
			case Config.downLoadPause:// 开始下载
				// Resuming keeps the stored percent instead of resetting to 0.
				down_progress.setProgress(appInfo.getDownPercent());
				down_icon.setImageResource(R.drawable.pause);
				down_tv.setText(appInfo.getDownPercent() + "%");
				appInfo = GameListManage.getInstence(application).addToDownload(appInfo);// addTodownLoadDb;
				DownloadQueue.getInstence().addTask(application, appInfo);
				break;
			case Config.update:// 升级
				down_progress.setProgress(0);
				down_icon.setImageResource(R.drawable.pause);
				down_tv.setText("0%");
				appInfo = GameListManage.getInstence(application).addToDownload(appInfo);// addTodownLoadDb;
				DownloadQueue.getInstence().addTask(application, appInfo);
				break;
			case Config.installed:// 打开
				AppUtil.openApp(AppDetailActivity.this, appInfo.getResPackagename());
				break;
			}
		}
	};

	@JavascriptInterface
	public void getAppInfo(String json) {
		try {
			// A missing key or malformed JSON throws JSONException, which is printed and ends
			// parsing, so later fields stay unset and no message reaches the handler, leaving the
			// bar hidden.
			JSONObject jsonRes = new JSONObject(json);
			commentUrl=jsonRes.getString("commentUrl");
			JSONObject info = jsonRes.getJSONObject("product");
			appInfo.setResPackagename(info.getString("resPackagename"));
			appInfo.setResId(info.getString("resId"));
			appInfo.setResLocation(info.getString("resLocation"));
			appInfo.setResIcons(info.getString("resIcons"));
			appInfo.setResName(info.getString("resName"));
			appInfo.setTotalLength(info.getLong("resCapacity"));
			String picUrls = info.getString("resScreenshots");
			// Screenshots arrive as one comma-separated string, and each entry loses _small, e.g.
			// a/b_small.jpg becomes a/b.jpg. A repeated call appends to the existing list.
			if (picUrls != null && !picUrls.equals("")) {
				String[] str = picUrls.split(",");
				for (int i = 0; i < str.length; i++) {
					// 转换为大图地址
					picUrlList.add(str[i].replace("_small", ""));
				}
			}
			mHandler.sendEmptyMessage(0);
			isFree = info.getInt("isFree");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void showPic(String id) {
		Intent intent = new Intent(this, ShowPicActivity.class);
		intent.putExtra("position", Integer.parseInt(id));
		intent.putStringArrayListExtra("urlList", picUrlList);
		startActivity(intent);
	}

	@JavascriptInterface
	public void update(String state) {
		if (StrUtil.isNumeric(state)) {
			appInfo.setDownState(Config.downInProgress);
			appInfo.setDownPercent(Integer.parseInt(state));
		} else if (state.equals("finishDownload")) {
			appInfo.setDownState(Config.downloadComplete);

		} else if (state.equals("finishInstall")) {
			appInfo.setDownState(Config.installed);

		} else if (state.equals("pause")) {
			appInfo.setDownState(Config.downLoadPause);
		}
		mHandler.sendEmptyMessage(1);
	}

	private void share() {
		// content contentURL picUrl
		String content = "我从游戏宝中下载了" + appInfo.getResName() + "，非常好玩,一起来玩吧！";
		String contentUrl = "http://app.qq.com/#id=detail&appid=YOUR_APP_ID";
		String picUrl = appInfo.getResIcons();
		ShareUtil.shareMsg(this, "游戏宝推荐", content, contentUrl, picUrl);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (jpush) {
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 以下是基本页面统计要用到的方法，一定不要删除。
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("AppDetailActivity"); // 统计页面(仅有Activity的应用中可省略)
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("AppDetailActivity"); // （仅有Activity的应用中可省略）
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this screen's WebView from the application's list, matching addWebview in
		// initWebView.
		application.remove(webView);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/** 使用SSO授权必须添加如下代码 */
		UMSsoHandler ssoHandler = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL).getConfig()
				.getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
