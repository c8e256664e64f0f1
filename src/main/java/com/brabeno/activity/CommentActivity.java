/*
 * Shows three comment pages (all, good, bad) as WebViews inside a ViewPager, with tab titles and a
 * sliding cursor image under them. onCreate reads the three page URLs, the comment post URL and
 * the app's package and icon from the launching Intent, then sizes the cursor and builds the
 * pages. Only the first page loads at once; the others load when first selected. Each WebView's
 * tag holds a Boolean "loaded" flag that onPageSelected and onClick both read and write. The
 * comment button opens a CommentDialog bound to the current page's WebView and clears the flags of
 * the other pages.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.brabeno.R;
import com.brabeno.core.Config;
import com.brabeno.core.JsInterface;
import com.brabeno.core.BrabenoWebViewClient;
import com.brabeno.entity.AppInfo;
import com.brabeno.myAdapter.MyViewPagerAdapter;
import com.brabeno.myView.CommentDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 评论界面类
 * 全部评论、好评、差评
 */
public class CommentActivity extends Activity implements View.OnClickListener{
	private Button comment_bt;
	private ImageView cursor;
	private TextView title;
	private ImageView back;
	/** 动画图片偏移量 */
	private int offset = 0;
	/** 当前页卡编号 */
	private int currIndex = 0;
	/** 页卡总数 */
	private int pageNo = 3;
	/** mViewPager动画图片宽度 */
	private int bmpW;
	/** 单个页卡宽度 */
	private int tabWidth;
	
	/**
	 * views, webViews, urls and pageTitles are parallel lists indexed 0 to pageNo-1, in the order
	 * all, good, bad.
	 */
	private List<View> views;
	/** 可以与用户互动的WebView集合 */
	private List<WebView> webViews;
	private List<String> urls;
	private List<TextView> pageTitles;
	private MyViewPagerAdapter adapter;
	private AppInfo appInfo;
	private CommentDialog commentDialog;
	private String commentUrl;
	
	private ViewPager vPager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_comment);
		
		title = (TextView)findViewById(R.id.title_text);
		back = (ImageView)findViewById(R.id.title_button);
		comment_bt = (Button)findViewById(R.id.comment_bt);
		title.setText("全部评论");
		
		// The URL order must match the pageTitles order in initViewPager; a missing extra leaves
		// null at that index.
		urls = new ArrayList<String>();
		Intent intent = getIntent();
		urls.add(intent.getStringExtra("allUrl"));
		urls.add(intent.getStringExtra("goodUrl"));
		urls.add(intent.getStringExtra("badUrl"));
		commentUrl = intent.getStringExtra("commentUrl");
		
		appInfo = new AppInfo();
		appInfo.setResPackagename(intent.getStringExtra("resPackagename"));
		appInfo.setResIcons(intent.getStringExtra("resIcons"));
		
		// InitImageView runs before the pager is built so tabWidth is set before any page change
		// animates the cursor.
		InitImageView();
		initViewPager();
		
		back.setOnClickListener(this);
		comment_bt.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		//标题栏返回按钮
		case R.id.title_button:
			finish();
			break;
		//评论按钮
		case R.id.comment_bt:
			//通过评论框对象评论网页中资源	
			commentDialog = new CommentDialog(this, webViews.get(currIndex), commentUrl, appInfo);
			commentDialog.show();	
			//将除当前页面之外的页面的flag置为false
			for (int i = 0; i < pageNo; i++) {
				// Clearing the other flags makes onPageSelected reload those pages the next time
				// they are shown; the current page keeps its true flag and is not reloaded here.
				if (i != currIndex)
					webViews.get(i).setTag(false);
			}
			break;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initViewPager() {
		LayoutInflater inflater = getLayoutInflater();
		views = new ArrayList<View>();
		pageTitles = new ArrayList<TextView>();
		webViews = new ArrayList<WebView>();
		vPager = (ViewPager) findViewById(R.id.vPager);
		pageTitles.add((TextView)findViewById(R.id.all_comment));
		pageTitles.add((TextView)findViewById(R.id.good_comment));
		pageTitles.add((TextView)findViewById(R.id.bad_comment));
		
		for (int i = 0; i < pageNo; i++) {
			pageTitles.get(i).setOnClickListener(new MyOnClickListener(i));
			
			View layoutView = inflater.inflate(R.layout.layout_webview, null);
			WebView webView = (WebView)layoutView.findViewById(R.id.webView);
			LinearLayout loadLayout = (LinearLayout)layoutView.findViewById(R.id.loading_layout);
			ImageView loading_iv = (ImageView)layoutView.findViewById(R.id.loading_iv);
			TextView tipTv = (TextView)layoutView.findViewById(R.id.loading_tip_tv);
			
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setContentDescription(urls.get(i));
			// Config.LOCAL keeps default caching; otherwise every load of these pages bypasses the
			// cache.
			if(Config.LOCAL){
				webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			} else{
				webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			}
			//设置uxbao对象
			webView.addJavascriptInterface(new JsInterface(webView, this), "brabeno");
			
			//设置Web视图
			webView.setWebViewClient(new BrabenoWebViewClient(this, loadLayout, tipTv, loading_iv));
			
			// false means "not loaded yet"; autoboxing stores Boolean.FALSE, the same instance
			// onPageSelected compares against with ==.
			webView.setTag(false);
			webViews.add(webView);
			views.add(layoutView);
		}
		
		adapter = new MyViewPagerAdapter(views);
		vPager.setAdapter(adapter);
		vPager.setOnPageChangeListener(new MyOnPageChangeListener());
		vPager.setCurrentItem(currIndex);
		
		//第一次初始化选中第一页
		webViews.get(currIndex).loadUrl(urls.get(currIndex));
		// Page 0 is marked loaded here so selecting it later does not load it a second time.
		webViews.get(currIndex).setTag(true);
		pageTitles.get(currIndex).setTextColor(getResources().getColor(R.color.title_selected));
	}
	/** 
	 * 初始化动画 
	 */
	private void InitImageView() {
		cursor = (ImageView) findViewById(R.id.cursor);
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		int screenW = dm.widthPixels;
		// Cursor width is one tab, e.g. a 1080 px screen divided by 3 pages gives 360 px.
		bmpW = screenW / pageNo;// 动画图片宽度
		
		InputStream is = getResources().openRawResource(R.drawable.page_flag);
		Bitmap bm = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		int width = bm.getWidth(); 
		int height = bm.getHeight();
		// Only the width is scaled; e.g. a 120 px wide page_flag gets scale 3.0 and becomes 360
		// px, with its height unchanged.
		float scaleWidth = (float)bmpW/width;
		
		Matrix ma = new Matrix();
		ma.postScale(scaleWidth, 1);
		Bitmap newBm = Bitmap.createBitmap(bm, 0, 0, width, height, ma, true);
		cursor.setImageBitmap(newBm);
		
		// Because bmpW already equals screenW / pageNo, this evaluates to 0 and the cursor starts
		// at the left edge of tab 0.
		offset = (screenW / pageNo - bmpW) / 2;// 计算偏移量
		tabWidth = screenW/pageNo;
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		// 设置动画初始位置
		cursor.setImageMatrix(matrix);
	}
	
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		
		public void onPageScrollStateChanged(int state) {
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		@Override
		public void onPageSelected(int position) {
			for (int i = 0; i < pageNo; i++) {
				if (i == position) {
					pageTitles.get(i).setTextColor(getResources().getColor(R.color.title_selected));
					//该页尚未加载过时加载其内容
					if(webViews.get(i).getTag() == Boolean.FALSE){
						// Only a page whose flag is false loads; the flag then stays true until
						// the comment button clears it.
						webViews.get(i).loadUrl(urls.get(i));
						webViews.get(i).setTag(true);
					}
				} else{
					pageTitles.get(i).setTextColor(getResources().getColor(R.color.title_unselected));
				}
			}
			
			// Built before currIndex is updated so it slides from the old tab to the new one, e.g.
			// with tabWidth 360, going from tab 0 to tab 2 moves 0 to 720 px.
			Animation animation = new TranslateAnimation(tabWidth*currIndex, tabWidth*position, 0, 0);
			currIndex = position;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			cursor.startAnimation(animation);
		}
	}
	
private class MyOnClickListener implements View.OnClickListener {
		
		private int index = 0;
		
		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			// When index differs from the current page, the ViewPager fires onPageSelected, which
			// recolors titles, loads the page if needed and moves the cursor.
			vPager.setCurrentItem(index);
		}
	}
	
	/**
	 * 友盟数据统计
	 */
    @Override
    public void onResume() {
        // Starts the analytics page named CommentActivity; onPause ends the same name, so the two
        // strings must stay equal.
        super.onResume();
        //需要加入的标记页
        MobclickAgent.onPageStart("CommentActivity");
        MobclickAgent.onResume(this); 
    }

/**
   * 友盟数据统计
   */
  @Override
  public void onPause() {
      super.onPause();
      //需要加入的标记页
      MobclickAgent.onPageEnd("CommentActivity"); 
      MobclickAgent.onPause(this);
  }
}
