/*
 * Runs a WebView's loading screen and error handling. While a page loads, a layout with an
 * animated image and a tip text replaces the WebView, and the WebView is shown again when loading
 * finishes. Failed loads, not-found titles and unapproved links are all sent to Config.ERROR_URL.
 * The tip is chosen once, in the constructor: a first-run message, or a random entry from the
 * cached LoadingTipManager list.
 */
package com.brabeno.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.common.Log;
import com.brabeno.dbManager.LoadingTipManager;
import com.brabeno.entity.LoadingTip;

import java.util.List;
import java.util.Random;

public class BrabenoWebViewClient extends WebViewClient {
	
	private Context context;
	private AnimationDrawable anim;
	private LinearLayout loadLayout;
	private TextView tipTv;
	
	public BrabenoWebViewClient(Context context,LinearLayout loadLayout,TextView tipTv,ImageView loadingIv){
		this.context = context;
		this.loadLayout = loadLayout;
		this.tipTv = tipTv;
		// The image's background must already be an AnimationDrawable, or this cast throws outside
		// any catch.
		anim = (AnimationDrawable)loadingIv.getBackground();
		
		initTip();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		try {
			view.stopLoading();
			view.loadUrl(Config.ERROR_URL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		try {
			if (!url.equals(Config.ERROR_URL)) {
				loadLayout.setVisibility(View.VISIBLE);
				view.setVisibility(View.GONE);
			}
			// Stopping before starting makes the animation begin again at its first frame, even if
			// it is already running.
			anim.stop();
			anim.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		try {
			CharSequence pnotfound = "The page cannot be found";
			if (view.getTitle() != null && 
					(view.getTitle().contains(pnotfound) || 
					view.getTitle().contains("无法找到该页") ||
					view.getTitle().contains("找不到网页")))
			{
				view.stopLoading();
				view.loadUrl(Config.ERROR_URL);
			}
			
			//滚动一像素再滚回，刷新界面
			int temp_ScrollY = view.getScrollY();
			view.scrollTo(view.getScrollX(), view.getScrollY() + 1);
			view.scrollTo(view.getScrollX(), temp_ScrollY);
			
			// These lines also run after the redirect above. The error page's own onPageStarted
			// skips hiding the WebView, so it stays visible.
			loadLayout.setVisibility(View.GONE);
			view.setVisibility(View.VISIBLE);
			anim.stop();
			Log.d("BOBO","load complete");
			System.out.println("load complete");
			Log.e("Brabeno","load complete");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		try {
			if (url.startsWith("http://")) {//只允许http协议跳转
				// A link is followed only when it equals the WebView's content description. Every
				// other link, including non-http ones, ends at the error page.
				if (url.equals(view.getContentDescription())) {
					view.loadUrl(url);
					return true;
				}
			}
			view.stopLoading();
			view.loadUrl(Config.ERROR_URL);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every path returns true, so the WebView never handles a navigation on its own.
		return true;
	}
	
	private void initTip()
	{
		try {
			SharedPreferences sp = ((Activity) context).getSharedPreferences("brabeno_info", Context.MODE_PRIVATE);
			// The flag defaults to true, so the first run shows a fixed message and clears the
			// flag. commit writes it before the method continues.
			if(sp.getBoolean("isFirstIn", true))
			{
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("isFirstIn", false);
				editor.commit();
				tipTv.setText("初次使用游戏宝，需要一定的载入时间，不要急哦！");
			}else
			{
				LoadingTipManager manager = LoadingTipManager.getInstence(context);
				List<LoadingTip> list = manager.getList();
				Random random = new Random();
				// Example: if nextInt gives -7 and the list holds 3 tips, abs gives 7 and 7 % 3
				// picks index 1. An empty list throws here, and the catch leaves the text and
				// width unchanged.
				int i = Math.abs(random.nextInt())%list.size();
				tipTv.setText(list.get(i).getContent());
			}
			DisplayMetrics dm = new DisplayMetrics();  
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
			ViewGroup.LayoutParams params = tipTv.getLayoutParams();
			// The tip is widened to 80% of the screen width, for example 576 px on a 720 px
			// display.
			params.width=(int) (dm.widthPixels*0.8);  
			tipTv.setLayoutParams(params);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
