/*
 * Shows a comment page for one app in a WebView dialog at 80 by 60 percent of the screen, with the
 * app's icon in the title bar. The page talks back through this object, bridged as brabeno: it
 * fetches the user as JSON, reports the comment result by code and can ask for a reload. WebView
 * work the page asks for goes through mHandler, so it runs on the thread that built the dialog. A
 * successful comment closes the dialog and reloads the WebView passed to the constructor.
 */
package com.brabeno.myView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabeno.R;
import com.brabeno.core.AsyncBitmapLoader;
import com.brabeno.core.Config;
import com.brabeno.core.BrabenoApplication;
import com.brabeno.core.BrabenoWebChromeClient;
import com.brabeno.core.BrabenoWebViewClient;
import com.brabeno.entity.AppInfo;
import com.brabeno.entity.UserInfo;
import com.brabeno.utils.JsonMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * 创建一个Dialog 显示一个WebView 加载一个HTML页面
 * 
 */
public class CommentDialog {
	private BrabenoApplication application;

	private Context context;
	private WebView web;
	/**
	 * The WebView that opened the dialog; after a successful comment it reloads the URL kept in
	 * its content description.
	 */
	private WebView webView;
	private Dialog dlg;
	private String url;

	private AppInfo appInfo;

	public CommentDialog(Context context, WebView webView, String url,
			AppInfo appInfo) {
		this.context = context;
		this.webView=webView;
		this.url = url;
		this.appInfo = appInfo;
		// The context must be an Activity; its application is cast to BrabenoApplication, which is
		// used to cache the icon.
		application = (BrabenoApplication) ((Activity) context).getApplication();
		dlg = new Dialog(context, R.style.dialog);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void show() {
		dlg.show();
		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		// On a 1080 by 1920 screen this gives 864 by 1152 pixels.
		lp.width = (int) (dm.widthPixels * 0.8); // 宽度
		lp.height = (int) (dm.heightPixels * 0.6); // 高度
		dlg.getWindow().setAttributes(lp);

		LinearLayout view = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.dialog_comment, null);
		dlg.getWindow().setContentView(view);
		ImageView icon = (ImageView) view.findViewById(R.id.title_left);
		ImageView exit = (ImageView) view.findViewById(R.id.title_right);
		TextView dialogTitle = (TextView) view.findViewById(R.id.title_text);

		web = (WebView) view.findViewById(R.id.webView);
		web.setWebChromeClient(new BrabenoWebChromeClient());
		web.setVerticalScrollBarEnabled(false);
		web.setVerticalFadingEdgeEnabled(false);

		LinearLayout loadLayout = (LinearLayout) view
				.findViewById(R.id.loading_layout);
		TextView tipTv = (TextView) view.findViewById(R.id.loading_tip_tv);
		ImageView loading_iv = (ImageView) view.findViewById(R.id.loading_iv);

		dialogTitle.setText("评论");
		/**
		 * 不用web的tag的描述 记录网页链接
		 */
		web.setContentDescription(url);
		web.getSettings().setJavaScriptEnabled(true); // 开启JS功能
		/*
		 * 选择渲染页面的方式 是否启用离线缓存
		 */
		if (Config.LOCAL) {
			web.getSettings().setCacheMode(
					WebSettings.LOAD_DEFAULT);
		} else {
			web.getSettings().setCacheMode(
					WebSettings.LOAD_NO_CACHE);
		}
		// Only this object is bridged, so the page sees comment, userInfo and reload; dismiss
		// lacks @JavascriptInterface, so the page cannot call it.
		web.addJavascriptInterface(this, "brabeno");
		web.setWebViewClient(new BrabenoWebViewClient(context, loadLayout, tipTv,
				loading_iv));
		web.loadUrl((String) web.getContentDescription());

		exit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		// A non-null bitmap from loadBitmap is shown at once and cached in the application under
		// the package name. On null, the launcher icon stands in, and the callback can replace it
		// when it sets the image.
		if (appInfo.getResIcons() != null) {
			Bitmap bitmap = new AsyncBitmapLoader().loadBitmap(icon,
					appInfo.getResIcons(),

					new AsyncBitmapLoader.ImageCallBack() {

						@Override
						public void imageLoad(ImageView imageView,
								Bitmap bitmap) {
							imageView.setImageBitmap(bitmap);
						}
					});
			if (bitmap == null) {
				icon.setImageResource(R.drawable.ic_launcher);
			} else {
				application
						.putIcon(
								appInfo.getResPackagename(),
								new BitmapDrawable(application.getResources(),
										bitmap));
				icon.setImageBitmap(bitmap);
			}
		} else {
			icon.setImageResource(R.drawable.ic_launcher);
		}

	}

	public void dismiss() {
		dlg.dismiss();
	}

	@JavascriptInterface
	public void comment(String state) {
		// 0评论成功 1失败
		if (state.equals("0")) {
			showToast("评论成功");
			// JavaScript bridge calls arrive on a background thread, so closing and reloading are
			// handed to mHandler instead of touching the WebViews here.
			mHandler.sendEmptyMessage(1);
		} else if (state.equals("1")) {
			showToast("评论失败，请检查网络连接");
		} else if (state.equals("2")) {
			showToast("评论失败，您评论太快了，先玩玩再评论呗！");
		}else if (state.equals("3")) {
			showToast("评论失败，请重试!");
		}
	}
	
	@JavascriptInterface
	public String userInfo() {
		JsonMapper mapper = JsonMapper.buildNormalMapper();
		// Returns {"userInfo": ...}, with the user serialized by JsonMapper.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("userInfo", UserInfo.getInstence(context));
		String resString = mapper.toJson(resultMap);
		System.out.println(resString);
		return resString;
	}

	@JavascriptInterface
	public void reload() {
		mHandler.sendEmptyMessage(0);
	}

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				web.loadUrl((String) web.getContentDescription());
				break;
			case 1:
				dismiss();
				webView.loadUrl((String) webView.getContentDescription());
				break;

			}
		}
	};

	private void showToast(String str) {
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}
}
