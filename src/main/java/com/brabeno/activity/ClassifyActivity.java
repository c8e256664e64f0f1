/*
 * Shows one category as two tabs, hottest and newest, each a WebView page in a ViewPager with a
 * sliding cursor under the tab titles. onCreate reads both URLs from the intent, InitImageView
 * sizes the cursor to one tab width, and initViewPager builds one page per URL. Only the first tab
 * loads at start; each WebView's tag records whether it has loaded, and MyOnPageChangeListener
 * loads a tab the first time it is selected, recolors the titles, slides the cursor and tells the
 * application which view is current.
 */
package com.brabeno.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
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
import com.brabeno.myAdapter.MyViewPagerAdapter;
import com.brabeno.myView.BrabenoWebView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 游戏分类页（最热/最新）
 * 
 */
public class ClassifyActivity extends Activity implements View.OnClickListener {
	private TextView title;
	private ImageView back, search_bt;
	private ViewPager vPager; // 页卡内容
	private List<View> views; // Tab页面列表
	private List<TextView> pageTitles;// 页卡标题
	private List<String> urls;
	private List<WebView> webViews;
	private MyViewPagerAdapter adapter;
	private ImageView cursorView;// 动画图片
	private int offset = 0;// 动画图片偏移量
	private int currIndex = 0;// 当前页卡编号
	private int bmpW;// 动画图片宽度
	private int tabWidth;// 单个水平动画位移
	private BrabenoApplication application;
	/**
	 * Must equal the sizes of urls and pageTitles, which are filled with exactly two entries each;
	 * it also divides the screen width for the cursor.
	 */
	private int pageNo = 2;// 页卡总数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_classify);
		application = (BrabenoApplication) this.getApplication();

		title = (TextView) findViewById(R.id.title_text);
		back = (ImageView) findViewById(R.id.title_button);
		search_bt = (ImageView) findViewById(R.id.titlebar_search);
		urls = new ArrayList<String>();
		Intent intent = getIntent();
		title.setText(intent.getStringExtra("name"));
		// Index 0 is hottest and index 1 newest; initViewPager pairs them with the title views by
		// the same index.
		urls.add(intent.getStringExtra("hotUrl"));
		urls.add(intent.getStringExtra("newUrl"));
		// InitImageView runs first so tabWidth is set before any page change animates the cursor.
		InitImageView();
		initViewPager();
		back.setOnClickListener(this);
		search_bt.setOnClickListener(this);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initViewPager() {
		LayoutInflater inflater = this.getLayoutInflater();
		views = new ArrayList<View>();
		pageTitles = new ArrayList<TextView>();
		webViews = new ArrayList<WebView>();
		vPager = (ViewPager) findViewById(R.id.vPager);
		pageTitles.add((TextView) findViewById(R.id.hottest));
		pageTitles.add((TextView) findViewById(R.id.newest));
		for (int i = 0; i < pageNo; i++) {
			pageTitles.get(i).setOnClickListener(new MyOnClickListener(i));
			View layoutView = inflater.inflate(R.layout.layout_brabeno_webview,
					null);
			BrabenoWebView webView = (BrabenoWebView) layoutView
					.findViewById(R.id.webView);
			LinearLayout loadLayout = (LinearLayout) layoutView
					.findViewById(R.id.loading_layout);
			TextView tipTv = (TextView) layoutView
					.findViewById(R.id.loading_tip_tv);
			ImageView loading_iv = (ImageView) layoutView
					.findViewById(R.id.loading_iv);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setContentDescription(urls.get(i));
			if (Config.LOCAL)
				webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			else
				webView.getSettings().setCacheMode(
						WebSettings.LOAD_NO_CACHE);// 不使用缓存
		    webView.addJavascriptInterface(new JsInterface(webView, this), "brabeno");
			webView.setWebViewClient(new BrabenoWebViewClient(this, loadLayout,
					tipTv, loading_iv));
			// Tag false marks a page not yet loaded; onPageSelected compares it with Boolean.FALSE
			// by identity, which holds because autoboxing false always yields that constant.
			webView.setTag(false);
			webViews.add(webView);
			application.addWebview(webView);
			views.add(layoutView);
		}
		adapter = new MyViewPagerAdapter(views);
		vPager.setAdapter(adapter);
		vPager.setOnPageChangeListener(new MyOnPageChangeListener());
		vPager.setCurrentItem(currIndex);
		// Only the starting tab loads now; the other waits for its first selection.
		webViews.get(currIndex).loadUrl(urls.get(currIndex));
		application.setCurrentWebView(webViews.get(currIndex));
		webViews.get(currIndex).setTag(true);
		pageTitles.get(currIndex).setTextColor(
				getResources().getColor(R.color.title_selected));
	}

	/*
	 * 初始化动画
	 */
	private void InitImageView() {
		cursorView = (ImageView) findViewById(R.id.cursor);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		// On a 1080-pixel-wide screen bmpW and tabWidth are both 540 and offset is (540 - 540) / 2
		// = 0, so the cursor starts at the left edge; integer division drops any odd pixel.
		bmpW = screenW / pageNo;
		// 按页卡宽度缩放游标图片
		InputStream is = getResources().openRawResource(R.drawable.page_flag);
		Bitmap bm = BitmapFactory.decodeStream(is);// 转换成bitmap
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		int width = bm.getWidth();// 获取图片的宽高
		int height = bm.getHeight();
		float scaleWidth = ((float) bmpW) / width;
		Matrix ma = new Matrix();
		// Only the width is scaled, so a 100-pixel-wide flag becomes 540 wide on that screen while
		// its height is kept.
		ma.postScale(scaleWidth, 1f);
		Bitmap newBm = Bitmap.createBitmap(bm, 0, 0, width, height, ma, true);// 得到新的图片
		cursorView.setImageBitmap(newBm);// 更换图标
		offset = (screenW / pageNo - bmpW) / 2;// 计算偏移量
		tabWidth = screenW / pageNo;// 水平滚动一次的宽度
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		cursorView.setImageMatrix(matrix);// 设置动画初始位置

	}

	/*
	 * 设置导航按钮的点击事件
	 */
	private class MyOnClickListener implements View.OnClickListener {
		/**
		 * Tapping a title only switches the pager; loading, recoloring and cursor movement then
		 * happen in onPageSelected.
		 */
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		public void onClick(View v) {
			vPager.setCurrentItem(index);
		}

	};

	/**
	 * 滑动触发的事件,选项卡滑动的监听器
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		public void onPageScrollStateChanged(int state) {

		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		public void onPageSelected(int position) {
			// 页面滚动事件
			WebView v = webViews.get(position);
			// Scrolls the selected WebView one pixel down and straight back, leaving its scroll
			// position unchanged.
			int temp_ScrollY = v.getScrollY();
			v.scrollTo(v.getScrollX(), v.getScrollY() + 1);
			v.scrollTo(v.getScrollX(), temp_ScrollY);
			for (int i = 0; i < pageNo; i++) {
				if (i == position) {
					pageTitles.get(i).setTextColor(
							getResources().getColor(R.color.title_selected));
					// 首次选中时才加载页面
					if (webViews.get(i).getTag() == Boolean.FALSE) {
						webViews.get(i).loadUrl(urls.get(i));
						webViews.get(i).setTag(true);
					}
				} else {
					pageTitles.get(i).setTextColor(
							getResources().getColor(R.color.title_unselected));
				}

			}
			// Keeps the application's current-view slot pointing at the visible page.
			application.setCurrentWebView(webViews.get(position));

			// The cursor slides from the old tab's x to the new one, e.g. from 0 to 540 when
			// moving to tab 1 on a 1080-pixel screen; currIndex must be read before the next line
			// overwrites it.
			Animation animation = new TranslateAnimation(tabWidth * currIndex, tabWidth
					* position, 0, 0);
			currIndex = position;
			// Without fill-after the cursor would jump back to its start position when the
			// animation ends.
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			cursorView.startAnimation(animation);
		}

	}

	/*
	 * 按钮点击事件响应
	 */
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.title_button:
			finish();
			break;
		case R.id.titlebar_search:
			intent = new Intent(this, SearchActivity.class);
			startActivity(intent);
			break;
		}
	}

	// 以下是基本页面统计要用到的方法，一定不要删除。
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ClassifyActivity"); // 统计页面(仅有Activity的应用中可省略)
		MobclickAgent.onResume(this); // 统计时长
		// Reclaims the application's current-view slot on return, since other screens such as
		// AppDetailActivity set their own view there.
		application.setCurrentWebView(webViews.get(currIndex));
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ClassifyActivity"); // （仅有Activity的应用中可省略）
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes every page's WebView that initViewPager registered with the application.
		for (WebView webView : webViews)
			application.remove(webView);
	}
}
