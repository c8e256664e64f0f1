/*
 * Shows three game lists (download, update, install) as ListViews inside a ViewPager, with tab
 * titles and a sliding cursor. The list adapters and the update count come from the GameListManage
 * singleton. Download progress reaches the rows through mHandler, which onCreate registers on the
 * application and onDestroy unregisters. Each message carries a res_id that picks a row holder
 * from HolderList, and msg.what chooses progress, finished, paused with a toast, or paused
 * silently. Leaving by the title back button or the Back key first starts MainActivity when the
 * application holds no WebViews.
 */
package com.brabeno.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.brabeno.R;
import com.brabeno.core.GameListManage;
import com.brabeno.core.HolderList;
import com.brabeno.core.BrabenoApplication;
import com.brabeno.entity.AppListViewHolder;
import com.brabeno.myAdapter.MyViewPagerAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 游戏管理界面
 *
 */
public class GameManageActivity extends Activity{
	private TextView title;
	private ImageView back;
	private ImageView cursorView;
	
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
	
	private BrabenoApplication application;
	private List<View> views;
	private List<ListView> listViews;
	private List<TextView> pageTitles;
	private MyViewPagerAdapter adapter;
	private ViewPager vPager;
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		try{
    			Bundle data = msg.getData();
        		AppListViewHolder holder = HolderList.getInstence().get(data.getString("res_id"));
        		if(holder != null){
        			switch(msg.what){
        			case 0://更新UI
        				//设置进度
    					holder.progress_pb.setProgress(data.getInt("percent"));
    					// The integer percent drives both the bar and speed_tv, while percent_tv
    					// shows a string already formatted by the sender.
    					holder.speed_tv.setText(data.getInt("percent") + "%");
    					holder.percent_tv.setText(data.getString("percent_tv"));
    					holder.operate_bt.setText("暂停");
    					break;
        			case 1://下载完成
    					// A finished row hides all progress views and switches the button to
    					// install.
    					holder.progress_pb.setVisibility(View.GONE);
    					holder.speed_tv.setVisibility(View.GONE);
    					holder.percent_tv.setVisibility(View.GONE);
    					holder.app_desc_tv.setText("下载完成");
    					holder.operate_bt.setText("安装");
    					showToast("下载完成");
    					break;
        			case 2://暂停
        				holder.speed_tv.setText("已暂停");
    					holder.operate_bt.setText("继续");
    					// what 2 toasts the sender's desc; what 3 makes the same row change
    					// without a toast.
    					showToast(data.getString("desc"));
    					break;
        			case 3://直接暂停
        				holder.speed_tv.setText("已暂停");
    					holder.operate_bt.setText("继续");
    					break;
        			}
        		}
    		} catch(Exception e){
    			e.printStackTrace();
    		}
    	};
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_game_manage);
		application = (BrabenoApplication)getApplication();
		// Registered before the lists are built so download updates sent from now on reach these
		// rows.
		application.setGameManageHandler(mHandler);
		
		title = (TextView)findViewById(R.id.title_text);
		back = (ImageView)findViewById(R.id.title_button);
		title.setText("游戏管理");
		//设置返回按钮
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//如果webView个数为0，则先打开主界面
				if(application.getWebViews().size() == 0){
					Intent intent = new Intent(GameManageActivity.this, MainActivity.class);
					startActivity(intent);
				}
				finish();
			}
		});
		// Initial tab from the caller, default 0; it must be 0 to pageNo-1 or the pageTitles.get
		// in initViewPager throws.
		currIndex = getIntent().getIntExtra("currIndex", 0);
		
		//将通知取消
	    application.getDownloadNoti().cancel();
	    application.getCompleteNoti().cancel();
	    
		// initInfo runs only when isInitFinished is false, and it runs before the adapters are
		// requested from GameListManage.
		if(!application.isInitFinished())
			application.initInfo();
		
		InitImageView();
		initViewPager();
	}
	
	private void initViewPager() {
		views = new ArrayList<View>();
		pageTitles = new ArrayList<TextView>();
		listViews = new ArrayList<ListView>();
		LayoutInflater inflater = getLayoutInflater();
		vPager = (ViewPager) findViewById(R.id.vPager);
		pageTitles.add((TextView)findViewById(R.id.download));
		pageTitles.add((TextView)findViewById(R.id.update));
		pageTitles.add((TextView)findViewById(R.id.install));
		//设置更新小红点
		TextView updateNumTv = (TextView)findViewById(R.id.update_num);
		// Stored on the application under the key updateNumTv so other code can reach the red dot
		// view by that key.
		application.put("updateNumTv", updateNumTv);
		// List 1 holds the updates; its size is shown on the dot, e.g. 3 pending updates shows
		// "3". With 0 the dot keeps its layout visibility.
		int num = GameListManage.getInstence(application).getList(1).size();
		if(num > 0){
			updateNumTv.setVisibility(View.VISIBLE);
			updateNumTv.setText(num + "");
		}
		
		for (int i = 0; i < pageNo; i++) {
			views.add(inflater.inflate(R.layout.layout_app_list, null));
			listViews.add((ListView)views.get(i).findViewById(R.id.app_list));
			
			//设置标题点击事件
			pageTitles.get(i).setOnClickListener(new MyOnClickListener(i));
			// Page i uses GameListManage adapter i, so page order must match list indices 0, 1 and
			// 2.
			listViews.get(i).setAdapter(GameListManage.getInstence(application).getAdapter(i));
		}
		//初始化几个页卡的viewpager
		adapter = new MyViewPagerAdapter(views);
		vPager.setAdapter(adapter);
		vPager.setOnPageChangeListener(new MyOnPageChangeListener());
		// Opens on the requested tab; the matching title is highlighted directly just below.
		vPager.setCurrentItem(currIndex);
		//初始化选中当前页
		pageTitles.get(currIndex).setTextColor(getResources().getColor(R.color.title_selected));
	}
	/** 初始化动画 */
	private void InitImageView() {
		cursorView = (ImageView) findViewById(R.id.cursor);
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		int screenW = dm.widthPixels;
		// One tab wide, e.g. 1080 / 3 = 360 px.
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
		// Horizontal scale only, stretching page_flag to exactly one tab width.
		float scaleWidth = (float)bmpW/width;
		
		Matrix ma = new Matrix();
		ma.postScale(scaleWidth, 1);
		Bitmap newBm = Bitmap.createBitmap(bm, 0, 0, width, height, ma, true);
		cursorView.setImageBitmap(newBm);
		
		// Evaluates to 0 because bmpW equals screenW / pageNo.
		offset = (screenW / pageNo - bmpW) / 2;// 计算偏移量
		tabWidth = screenW/pageNo;
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		// 设置动画初始位置
		cursorView.setImageMatrix(matrix);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same rule as the title back button: start MainActivity when no WebViews exist, then
		// finish and consume the key so the default Back handling does not run.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			//如果webView个数为0，则先打开主界面
			if(application.getWebViews().size() == 0){
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
			}
			finish();
			return  true;
		}
		return super.onKeyDown(keyCode, event);
	}
	private class MyOnClickListener implements View.OnClickListener {
		
		private int index = 0;
		
		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			vPager.setCurrentItem(index);
		}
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
				} else{
					pageTitles.get(i).setTextColor(getResources().getColor(R.color.title_unselected));
				}
			}
			
			// Slides from the old currIndex to position in tabWidth steps, e.g. with 360 px tabs,
			// going from tab 2 to tab 1 moves 720 to 360 px. It is built before currIndex changes.
			Animation animation = new TranslateAnimation(tabWidth*currIndex, tabWidth*position, 0, 0);
			currIndex = position;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			cursorView.startAnimation(animation);
		}
	}
	
	private void showToast(String text){
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	/**
	 * 友盟数据统计
	 */
    @Override
    public void onResume() {
        super.onResume();
        //需要加入的标记页
        MobclickAgent.onPageStart("GameManageActivity");
        // Analytics page name must match the one ended in onPause.
        MobclickAgent.onResume(this); 
    }

	/**
	 * 友盟数据统计
	 */
    @Override
    public void onPause() {
        super.onPause();
        //需要加入的标记页
        MobclickAgent.onPageEnd("GameManageActivity"); 
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the registration only if it still holds this instance's handler, so a newer
        // GameManageActivity that registered its own handler keeps receiving updates.
        if (application.getGameManageHandler() == mHandler)
            application.setGameManageHandler(null);
    }
}
