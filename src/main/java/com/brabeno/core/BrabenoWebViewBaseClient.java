/*
 * Drives a WebView's loading overlay and error handling. Page start shows the overlay, hides the
 * page and restarts the loading animation; page finish reverses this. A load error, or a title
 * that looks like a not-found page, sends the view to Config.ERROR_URL. Links ending in .apk go to
 * an external ACTION_VIEW activity. The constructor picks the tip text shown on the overlay, using
 * the isFirstIn preference shared with BrabenoApplication.
 */
package com.brabeno.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabeno.dbManager.LoadingTipManager;
import com.brabeno.entity.LoadingTip;

import java.util.List;
import java.util.Random;

public class BrabenoWebViewBaseClient extends WebViewClient {
	private Context context;
	private LinearLayout loadLayout;
	private TextView tipTv;
	private AnimationDrawable anim;

	public BrabenoWebViewBaseClient(Context context, LinearLayout loadLayout,
			TextView tipTv, ImageView loadingIv) {
		super();
		this.context = context;
		this.loadLayout = loadLayout;
		this.tipTv = tipTv;
		// The ImageView background must be an AnimationDrawable, otherwise this cast throws in the
		// constructor.
		this.anim = (AnimationDrawable) loadingIv.getBackground();
		initTip();

	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		// Stops the failed load before showing the error page in the same view.
		view.stopLoading();
		view.loadUrl(Config.ERROR_URL);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		try {
			// The error page itself does not bring up the overlay, but the animation is still
			// restarted below.
			if (!url.equals(Config.ERROR_URL)) {
				loadLayout.setVisibility(View.VISIBLE);
				view.setVisibility(View.GONE);

			}

			// Stopping first makes start run the animation again from its first frame, since start
			// has no effect on an animation that is already running.
			anim.stop();
			anim.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		try {
			String pnotfound = "The page cannot be found";
			// Matches the title against English and Chinese not-found texts; a null title skips
			// the check.
			if (view.getTitle() != null && (view.getTitle().contains(pnotfound)
					|| view.getTitle().contains("无法找到该页")
					|| view.getTitle().contains("找不到网页"))) {
				view.stopLoading();
				view.loadUrl(Config.ERROR_URL);
			}
			// 滚动一像素再复原以刷新显示
			int temp_ScrollY = view.getScrollY();
			view.scrollTo(view.getScrollX(), view.getScrollY() + 1);
			view.scrollTo(view.getScrollX(), temp_ScrollY);
			// Runs even after an error page was requested above, so the overlay hides and
			// reappears when the error page starts loading.
			loadLayout.setVisibility(View.GONE);
			view.setVisibility(View.VISIBLE);
			anim.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		try {
			// Returning false for .apk links lets the WebView also handle the URL after the
			// external activity is started.
			if (url.endsWith(".apk")) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startActivity(intent);
				return false;
			}else
				view.loadUrl(url);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * 页面载入时提示初始化
	 */
	private void initTip() {
		// The context must be an Activity, because it is cast here and again for the display
		// metrics below.
		try {
			SharedPreferences sp = ((Activity) context).getSharedPreferences(
					"brabeno_info", Activity.MODE_PRIVATE);
			if (sp.getBoolean("isFirstIn", true)) {
				// Clearing the flag here also stops BrabenoApplication from importing the bundled
				// tips on its next start.
				Editor editor = sp.edit();
				editor.putBoolean("isFirstIn", false);
				editor.commit();
				tipTv.setText("初次使用游戏宝，需要一定的载入时间，不要急哦！");
			} else {
				LoadingTipManager manager = LoadingTipManager
						.getInstence(context);
				List<LoadingTip> list = manager.getList();
				Random random = new Random();
				// With an empty tip list the modulo throws; the exception is caught, so the tip
				// text and its width stay unchanged.
				int i = Math.abs(random.nextInt()) % list.size();
				tipTv.setText(list.get(i).getContent());
			}
			DisplayMetrics dm = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			ViewGroup.LayoutParams params = tipTv.getLayoutParams();
			// The tip is sized to 80 percent of the screen width, e.g. 1080 pixels gives 864.
			params.width = (int) (dm.widthPixels * 0.8);
			tipTv.setLayoutParams(params);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
