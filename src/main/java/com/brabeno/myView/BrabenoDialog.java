/*
 * Shows a URL in a WebView inside a dialog sized as fractions of the screen, with a title bar
 * whose right icon closes it. The page gets two JavaScript bridges: a JsInterface named brabeno,
 * and this object named activity, whose dismiss() lets the page close the dialog. show() inflates
 * and wires a fresh layout each time it is called.
 */
package com.brabeno.myView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabeno.R;
import com.brabeno.core.JsInterface;
import com.brabeno.core.BrabenoWebChromeClient;
import com.brabeno.core.BrabenoWebViewClient;

/**
 * 创建一个Dialog 显示一个WebView 加载一个HTML页面
 * 
 */
public class BrabenoDialog {
	/**
	 * Message code that makes handler dismiss the dialog.
	 */
	final int CLOSE_DIAG = 10001;
	private Context context;
	private WebView web;
	private Dialog dlg;
	private String title;
	private String url;
	/**
	 * Fractions of the screen size: a width of 0.9 on a 1080-pixel-wide screen gives a 972-pixel
	 * dialog.
	 */
	private float width;
	private float hight;

	public BrabenoDialog(Context context, String title, String url,
			float width, float hight) {
		this.context = context;
		this.title = title;
		this.url = url;
		this.width = width;
		this.hight = hight;
		dlg = new Dialog(context, R.style.dialog);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void show() {
		dlg.show();
		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		lp.width = (int) (dm.widthPixels * width); // 宽度
		lp.height = (int) (dm.heightPixels * hight); // 高度
		dlg.getWindow().setAttributes(lp);
		
		LinearLayout view = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.dialog, null);
		dlg.getWindow().setContentView(view);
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

		dialogTitle.setText(title);
		/**
		 * 不用web的tag的描述 记录网页链接
		 */
		web.setContentDescription(url);
		web.getSettings().setJavaScriptEnabled(true); // 开启JS功能
		web.addJavascriptInterface(new JsInterface(web, context),
				"brabeno"); // 添加一个名为"brabeno"的JS接口
		// Exposes dismiss() to the page as activity.dismiss().
		web.addJavascriptInterface(this, "activity");
		web.setWebViewClient(new BrabenoWebViewClient(context, loadLayout, tipTv,
				loading_iv));
		web.setWebChromeClient(new BrabenoWebChromeClient());
		// The URL is read back from the content description, the same field CommentDialog reloads
		// from, so code holding only the WebView can reload its page.
		web.loadUrl((String) web.getContentDescription());

		exit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CLOSE_DIAG:
				dlg.dismiss();
				break;
			}
		}
	};

	@JavascriptInterface
	public void dismiss() {
		dlg.dismiss();
	}

}
