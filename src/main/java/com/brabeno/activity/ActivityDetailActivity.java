/*
 * Shows an event page in a WebView and, once the page's script reports a product, a bottom bar
 * whose progress, icon and label follow that product's download state. The script calls getAppInfo
 * and update through the "activity" bridge. Those calls run off the main thread, so they only
 * change appInfo and post a message to mHandler, which redraws the bar on the UI thread. Clicking
 * the bar acts on the current state: start, pause or resume a download, install the downloaded
 * apk, or open the installed app. Leaving through the back button or back key first starts
 * MainActivity when the page was opened with the jpush flag.
 */
package com.brabeno.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.brabeno.R;
import com.brabeno.core.Config;
import com.brabeno.core.DownloadQueue;
import com.brabeno.core.GameListManage;
import com.brabeno.core.JsInterface;
import com.brabeno.core.BrabenoApplication;
import com.brabeno.core.BrabenoWebChromeClient;
import com.brabeno.core.BrabenoWebViewClient;
import com.brabeno.entity.AppInfo;
import com.brabeno.myView.BrabenoDialog;
import com.brabeno.utils.AppUtil;
import com.brabeno.utils.DirProvider;
import com.brabeno.utils.StrUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动详细页
 */
public class ActivityDetailActivity extends Activity {
    private TextView title;
    private ImageView back_bt;
    private WebView webView;
    private LinearLayout loadLayout;
    private TextView tipTv;
    private ImageView loading_iv; 
    private FrameLayout bottomLayout;
    private LinearLayout down_layout;
    private ProgressBar down_progress;
    private ImageView down_icon;
    private TextView down_tv;

    /**
     * Starts empty in onCreate and is filled by getAppInfo. It can be replaced by the instance
     * GameListManage returns, so every later state read and write goes to whichever object is
     * current.
     */
    private AppInfo appInfo;
    private BrabenoApplication application;
    private String url;
    /**
     * Read from the "jpush" intent extra, defaulting to false. When true, both back paths start
     * MainActivity before finishing.
     */
    private boolean jpush;

    /**
     * Created as a field while the activity is constructed on the main thread, so handleMessage
     * runs on the UI thread. getAppInfo sends message 0 and update sends message 1.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {   
            switch (msg.what) {   
                case 0:    
                    // Looks up the package the page reported. A known record, with its stored
                    // state and percent, replaces the parsed object; otherwise the parsed object
                    // is marked not downloaded at 0%. The bar becomes visible only here, so it
                    // never appears before a product is known.
                    AppInfo tempInfo = GameListManage.getInstence(application).getAppInfo(appInfo.getResPackagename());
                	if(tempInfo != null){
                		appInfo = tempInfo;
                	}else{
                		appInfo.setDownState(Config.undownLoad);
                        appInfo.setDownPercent(0);
                	}
                  	bottomLayout.setVisibility(View.VISIBLE);
                    refreshProgressBar();
                    break;   
                case 1: //状态改变
                    refreshProgressBar();
                    break;
            }   
        }   
    };  

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_detail);
        title = (TextView)findViewById(R.id.title_text);
        back_bt = (ImageView) findViewById(R.id.title_button);
        webView = (WebView) findViewById(R.id.webView);
        loadLayout = (LinearLayout)findViewById(R.id.loading_layout);
        tipTv = (TextView)findViewById(R.id.loading_tip_tv);
        loading_iv = (ImageView) findViewById(R.id.loading_iv);
        bottomLayout = (FrameLayout) findViewById(R.id.bottom_layout);
        down_layout = (LinearLayout) findViewById(R.id.down_layout);
        down_progress = (ProgressBar) findViewById(R.id.down_progress);
        down_icon = (ImageView) findViewById(R.id.down_icon);
        down_tv = (TextView) findViewById(R.id.down_text);

        bottomLayout.setVisibility(View.GONE); //默认隐藏游戏信息
        
        appInfo = new AppInfo();
        Intent intent = getIntent();
        title.setText(intent.getStringExtra("title"));
        url = intent.getStringExtra("url");
        jpush = intent.getBooleanExtra("jpush", false);
        
        application = (BrabenoApplication)getApplication();
        // Runs the application's own setup if it has not finished yet, before the WebView is
        // registered with the application below.
        if(!application.isInitFinished()){
            application.initInfo();
        }

        // Without a "url" extra no page loads, so getAppInfo is never called and the download bar
        // stays hidden.
        if(url != null){
            initWebView();
        }
        
        back_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(jpush){
					Intent intent = new Intent(ActivityDetailActivity.this, MainActivity.class);
					startActivity(intent);
				}
				finish();
			}
        });
        
        down_layout.setOnClickListener(progressListener);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(){

        // The URL is stored as the content description and loaded back from it at the end of this
        // method.
        webView.setContentDescription(url);
        webView.getSettings().setJavaScriptEnabled(true);
        if(Config.LOCAL){
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }else{
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        // Two bridges are installed. "brabeno" goes to JsInterface, and "activity" exposes this
        // class's @JavascriptInterface methods getAppInfo, update and copy.
        webView.addJavascriptInterface(new JsInterface(webView, this), "brabeno");
        webView.addJavascriptInterface(this, "activity");
        webView.setWebChromeClient(new BrabenoWebChromeClient() );
        webView.setWebViewClient(new BrabenoWebViewClient(this, loadLayout, tipTv, loading_iv));
        webView.setTag(false);
        // Registers the WebView with the application. onResume sets it as current again whenever
        // this page returns to the front, and onDestroy removes it.
        application.addWebview(webView);
        application.setCurrentWebView(webView);
        application.put("activityDetailWebView", webView);
        webView.loadUrl((String)webView.getContentDescription());
        
    }
    
    /**
     * Maps the download state onto the bar. For example, downInProgress at 42 gives a bar at 42, a
     * pause icon and "42%". Paused keeps the stored percent, and the other states fill the bar to
     * 100. Any state outside these six leaves the bar unchanged.
     */
    private void refreshProgressBar() {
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
		        down_tv.setText(appInfo.getDownPercent()+"%");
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

    @JavascriptInterface
    public void getAppInfo(String json) {
        try {
            // Expects a top-level "product" object holding all five string keys. If any key is
            // missing, a JSONException is logged, no message is sent, and the bar keeps its
            // previous look.
            JSONObject info = new JSONObject(json).getJSONObject("product");
            appInfo.setResPackagename(info.getString("resPackagename"));
            appInfo.setResId(info.getString("resId"));
            appInfo.setResLocation(info.getString("resLocation"));
            appInfo.setResIcons(info.getString("resIcons"));
            appInfo.setResName(info.getString("resName"));

            mHandler.sendEmptyMessage(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void update(String state){
       // A numeric string means downloading at that percent, so "37" gives downInProgress at 37.
       // The three known words set complete, installed or paused. Any other string leaves the
       // state unchanged but still triggers a redraw.
       if(StrUtil.isNumeric(state)){
    	   appInfo.setDownState(Config.downInProgress);
           appInfo.setDownPercent(Integer.parseInt(state));
       }else if(state.equals("finishDownload")){
    	   appInfo.setDownState(Config.downloadComplete);
       }else if(state.equals("finishInstall")){
    	   appInfo.setDownState(Config.installed);
       }else if(state.equals("pause")){
    	   appInfo.setDownState(Config.downLoadPause);
       }
       mHandler.sendEmptyMessage(1);
    }
    
    private View.OnClickListener progressListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (appInfo.getDownState()) {
			// Shows 0% at once, then swaps in the instance addToDownload returns before queueing
			// it. This way the queue and this page share one object.
			case Config.undownLoad:// 下载状态 点击下载
                down_progress.setProgress(0);
                down_icon.setImageResource(R.drawable.pause);
                down_tv.setText("0%");
            	appInfo = GameListManage.getInstence(application).addToDownload(appInfo);
            	DownloadQueue.getInstence().addTask(application, appInfo);
				break;
			case Config.downInProgress: // 下载中 点击暂停
            	// Only removes the task from the queue. The bar changes later, when update reports
            	// the new state.
            	DownloadQueue.getInstence().removeTask(appInfo.getResId());
				break;
			// Resumes from the stored percent instead of 0, re-registering and re-queueing just
			// like a fresh download.
			case Config.downLoadPause:// 暂停状态
                down_progress.setProgress(appInfo.getDownPercent());
                down_icon.setImageResource(R.drawable.pause);
                down_tv.setText(appInfo.getDownPercent()+"%");
            	appInfo = GameListManage.getInstence(application).addToDownload(appInfo);
            	DownloadQueue.getInstence().addTask(application, appInfo);
				break;
			case Config.downloadComplete:// 下载完成 点击安装
				// The apk path is the download directory followed by resName, an underscore, resId
				// and ".apk". For example, name "Foo" and id "12" give Foo_12.apk in that
				// directory.
				AppUtil.installApp(application, DirProvider.getInstance().getDownloadDir()+appInfo.getResName()+"_"+appInfo.getResId()+".apk");
				break;
			case Config.installed:// 已安装 点击打开
				AppUtil.openApp(ActivityDetailActivity.this, appInfo.getResPackagename());
				break;
			// An upgrade follows the same steps as a fresh download, starting the bar at 0%.
			case Config.update:// 升级
                down_progress.setProgress(0);
                down_icon.setImageResource(R.drawable.pause);
                down_tv.setText("0%");
            	appInfo = GameListManage.getInstence(application).addToDownload(appInfo);
            	DownloadQueue.getInstence().addTask(application, appInfo);
				break;
			}
        }
    };
    
    @JavascriptInterface
    @SuppressLint("NewApi")
    public void copy(String str){
        // Any failure while copying is logged, and then the toast is skipped, so the toast appears
        // only after the text was set.
        try {
            ClipboardManager clipBoard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipBoard.setText(str);
            showToast("兑换码已复制到粘贴板");

        } catch (Exception e){
            e.printStackTrace();
        }
    }
    
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors the title back button: it may start MainActivity, then finishes and consumes the
        // key. Other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(jpush){
				Intent intent = new Intent(ActivityDetailActivity.this, MainActivity.class);
				startActivity(intent);
			}
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showToast(String str){
        Toast.makeText(this,str,Toast.LENGTH_SHORT).show();
    }
    
    @Override
	public void onResume() {
		super.onResume();
		// Page timing and session timing start here and are closed by the matching calls in
		// onPause.
		MobclickAgent.onPageStart("ActivityDetailActivity"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
		application.setCurrentWebView(webView);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ActivityDetailActivity");
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		application.remove(webView);
	}
	

    @Override
    protected void onActivityResult(int request_code, int result_code,
            Intent data) {
        super.onActivityResult(request_code, result_code, data);
        // Only result code 1 opens the dialog showing Config.TIP_URL. Any other result is ignored.
        if (result_code == 1) { 
            BrabenoDialog dialog = new BrabenoDialog(
            		this,
            		"获取特权成功",
            		Config.TIP_URL,
            		0.8f, 
					0.4f
    		);   
    		dialog.show();
        }
    }
}
