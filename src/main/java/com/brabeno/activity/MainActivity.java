/*
 * Main tabbed screen in which a TabHost supplies four tab indicators while the visible page is one
 * of four BaseFragments placed in R.id.realtabcontent. Tab IDs and fragment tags are the same
 * Config.fragmentTags strings, so each tab change looks up the fragments by tag and, in one
 * transaction, hides them all and then adds or shows the selected one. The title bar shows a
 * download-count badge. The badge is refreshed by message 0 to mHandler, which is registered on
 * the application so other code can send it, and message 1 ends the double-back exit window. The
 * menu key toggles a BrabenoMenu popup, and its item clicks are handled by TitleClickEvent.
 */
package com.brabeno.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.brabeno.Fragment.BaseFragment;
import com.brabeno.R;
import com.brabeno.core.Config;
import com.brabeno.core.GameListManage;
import com.brabeno.core.BrabenoApplication;
import com.brabeno.core.BrabenoUmengStat;
import com.brabeno.dbManager.AppInfoManager;
import com.brabeno.myView.BrabenoMenu;
import com.brabeno.utils.DummyTabContent;

public class MainActivity extends FragmentActivity {

	/**
	 * Set up by findTabView, which must run before tabs are added or the change listener is
	 * attached.
	 */
	TabHost tabHost;

	TabWidget tabWidget;
	// 首页标签
	LinearLayout tabIndicatorRecommend;
	// 分类标签
	LinearLayout tabIndicatorClassification;
	// 发现标签
	LinearLayout tabIndicatorFindings;
	RelativeLayout titleLayout;
	ImageView search_bt;
	ImageView download_bt;
	TextView down_num_tv;
	/**
	 * Indexes 0 to 3 are recommend, classification, findings and me; each string is both a tab ID
	 * and a fragment tag.
	 */
	String[] fragmentTags;
	BaseFragment recommendFragment;
	BaseFragment classificationFragment;
	BaseFragment findingsFragment;
	BaseFragment meFragment;
	LinearLayout tabIndicatorMe;
	/**
	 * Shared between onTabChanged and the initAndCheckTag methods; it is created and committed
	 * within a single onTabChanged call.
	 */
	FragmentTransaction ft;
	
	private BrabenoApplication application;
	private BrabenoMenu brabenoMenu;
	/**
	 * True only during the 2000 ms window after a first back press.
	 */
	private boolean isExit = false;
	/**
	 * The dot on the Me tab is set visible in findTabView and hidden whenever the Me tab is
	 * selected; it is also stored in the application under "flagPoint".
	 */
	private ImageView flagPoint;
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Message 0 recomputes the badge: 3 pending downloads show "3", and 0 hides the badge.
			switch(msg.what){
			case 0:
				if(down_num_tv!=null){
					int num = GameListManage.getInstence(application).getDownoadNum();
					if(num!=0){
						down_num_tv.setVisibility(View.VISIBLE);
						down_num_tv.setText(String.valueOf(num));
					}else{
						down_num_tv.setVisibility(View.GONE);
					}
				}
				break;
			case 1:
				// Sent with a 2000 ms delay by exit(), so a second back press after that starts
				// the prompt again.
				isExit = false;
				break;
			}
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
		setContentView(R.layout.layout_main);
		application = (BrabenoApplication) getApplication();
		fragmentTags = Config.fragmentTags;
		titleLayout = (RelativeLayout) this.findViewById(R.id.title_layout);
		search_bt = (ImageView) findViewById(R.id.titlebar_search);
		download_bt = (ImageView) findViewById(R.id.titlebar_download);
		down_num_tv = (TextView) findViewById(R.id.titlebar_download_num);
		
		// Other code can reach the badge and handler through the application; onDestroy clears
		// them only if this instance still owns them.
		application.setDownload_num_tv(down_num_tv);
		application.setMainHandler(mHandler);
		
		// Same badge logic as message 0, applied once for the initial state.
		int num = GameListManage.getInstence(application).getDownoadNum();
		if(num!=0){
			down_num_tv.setVisibility(View.VISIBLE);
			down_num_tv.setText(String.valueOf(num));
		}else{
			down_num_tv.setVisibility(View.GONE);
		}

		// Must come before attaching the tab listener and initTab, because it builds the
		// indicators and calls tabHost.setup().
		findTabView();

		// 通过反射设置 FLAG_NEEDS_MENU_KEY，以显示菜单键
		try {
			// The flag constant is read by reflection; if the field does not exist the error is
			// ignored, and an access failure is only logged.
			getWindow().addFlags(WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null));
		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
			Log.w("menu.example", "Could not access FLAG_NEEDS_MENU_KEY in addLegacyOverflowButton()", e);
		}

		TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {

			public void onTabChanged(String tabId) {
				// The fragments are looked up again on every change, so a field is null until its
				// fragment has been added under its tag.
				FragmentManager fm = getSupportFragmentManager();
				recommendFragment = (BaseFragment) fm
						.findFragmentByTag(fragmentTags[0]);
				classificationFragment = (BaseFragment) fm
						.findFragmentByTag(fragmentTags[1]);
				findingsFragment = (BaseFragment) fm
						.findFragmentByTag(fragmentTags[2]);
				meFragment = (BaseFragment) fm
						.findFragmentByTag(fragmentTags[3]);
				// One transaction per tab change: hide every existing fragment, add or show the
				// chosen one, then commit at the end.
				ft = fm.beginTransaction();

				/**
				 * 隐藏所有Fragment
				 */
				hideFragment(recommendFragment, ft);
				hideFragment(classificationFragment, ft);
				hideFragment(findingsFragment, ft);
				hideFragment(meFragment, ft);

				// IDs match case-insensitively; an ID that matches none of the four only hides all
				// fragments.
				if (tabId.equalsIgnoreCase(fragmentTags[0])) {
					titleLayout.setVisibility(View.VISIBLE);
					BrabenoUmengStat.addUmengClickStat(MainActivity.this, "all", "推荐");
					initAndCheckTagRecommend();

				} else if (tabId.equalsIgnoreCase(fragmentTags[1])) {
					titleLayout.setVisibility(View.VISIBLE);
					BrabenoUmengStat.addUmengClickStat(MainActivity.this, "all", "分类");
					initAndCheckTagClassification();

				} else if (tabId.equalsIgnoreCase(fragmentTags[2])) {
					titleLayout.setVisibility(View.VISIBLE);
					BrabenoUmengStat.addUmengClickStat(MainActivity.this, "all", "发现");
					initAndCheckTagFindings();

				} else if (tabId.equalsIgnoreCase(fragmentTags[3])) {

					// The Me tab hides the title bar and clears the dot; the other tabs make the
					// title bar visible again.
					titleLayout.setVisibility(View.GONE);
					flagPoint.setVisibility(View.GONE);
					BrabenoUmengStat.addUmengClickStat(MainActivity.this, "all", "我");
					initAndCheckTagMe();

				}
				ft.commit();

			}
		};
		tabHost.setOnTabChangedListener(tabChangeListener);
		tabHost.setCurrentTab(0);
		
		initTab();	
		
		// Popup item clicks are passed to TitleClickEvent by position.
		brabenoMenu = new BrabenoMenu(this, new TitleClickEvent(), getResources().getColor(R.color.title_selected), R.style.PopupAnimation);
		brabenoMenu.update();
		
		search_bt.setOnClickListener(clickListener);
		download_bt.setOnClickListener(clickListener);
	}
	

	protected void initAndCheckTagRecommend() {
		// The current fragment is recorded even when null, which happens on first selection before
		// the new fragment is added.
		application.setCurrentFragment(recommendFragment);
		if (recommendFragment == null) {
			ft.add(R.id.realtabcontent, new BaseFragment(fragmentTags[0], this),
					fragmentTags[0]);
		} else {
			ft.show(recommendFragment);
			// hide and show do not run a fragment's lifecycle callbacks, so onResume is called
			// directly when a tab becomes visible again.
			recommendFragment.onResume();
		}
	}

	protected void initAndCheckTagClassification() {
		application.setCurrentFragment(classificationFragment);
		if (classificationFragment == null) {
			
			ft.add(R.id.realtabcontent, new BaseFragment(fragmentTags[1], this),
					fragmentTags[1]);
		} else {
			ft.show(classificationFragment);
			classificationFragment.onResume();
		}

	}

	private void initAndCheckTagFindings() {
		application.setCurrentFragment(findingsFragment);
		if (findingsFragment == null) {
			ft.add(R.id.realtabcontent, new BaseFragment(fragmentTags[2], this),
					fragmentTags[2]);
		} else {
			ft.show(findingsFragment);
			findingsFragment.onResume();
		}
	}

	private void initAndCheckTagMe() {

		application.setCurrentFragment(meFragment);
		if (meFragment == null) {
			ft.add(R.id.realtabcontent, new BaseFragment(fragmentTags[3], this),
					fragmentTags[3]);
		} else {
			// Unlike the other three tabs, an existing Me fragment is only shown, with no direct
			// onResume call.
			ft.show(meFragment);
		}

	}

	

	/**
	 * A fragment whose tab has never been selected is null and is skipped.
	 */
	protected void hideFragment(BaseFragment fragment, FragmentTransaction ft) {
		if (fragment != null) {
			ft.hide(fragment);
		}
	}

	public void findTabView() {

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		// Relies on the layout nesting: the tab host's first child is a LinearLayout whose second
		// child is the TabWidget, and it is used only as the inflate parent.
		LinearLayout layout = (LinearLayout) tabHost.getChildAt(0);
		TabWidget tw = (TabWidget) layout.getChildAt(1);

		// 设置首页标签内容
		// ------------------------------------------------------------------------------
		tabIndicatorRecommend = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.tab_indicator, tw, false);
		// In tab_indicator, child 0 is the icon and child 1 is the label.
		TextView tvTab1 = (TextView) tabIndicatorRecommend.getChildAt(1);
		ImageView ivTab_1 = (ImageView) tabIndicatorRecommend.getChildAt(0);
		ivTab_1.setBackgroundResource(R.drawable.selector_mood_home);
		tvTab1.setText(R.string.buttom_recommend);

		// 设置分类标签内容
		// ---------------------------------------------------------------------
		tabIndicatorClassification = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.tab_indicator, tw, false);
		TextView tvTab2 = (TextView) tabIndicatorClassification.getChildAt(1);
		ImageView ivTab2 = (ImageView) tabIndicatorClassification.getChildAt(0);
		ivTab2.setBackgroundResource(R.drawable.selector_mood_wall);
		tvTab2.setText(R.string.buttom_classification);

		// 设置发现标签内容
		// ---------------------------------------------------------------------
		tabIndicatorFindings = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.tab_indicator, tw, false);
		TextView tvTab3 = (TextView) tabIndicatorFindings.getChildAt(1);
		ImageView ivTab3 = (ImageView) tabIndicatorFindings.getChildAt(0);
		ivTab3.setBackgroundResource(R.drawable.selector_mood_photograph);
		tvTab3.setText(R.string.buttom_findings);

		// 设置个人中心标签内容
		// ---------------------------------------------------------------------

		tabIndicatorMe = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.tab_indicator_me, tw, false);
		// The Me tab uses its own layout, so its views are found by ID rather than by child index.
		TextView tvTab4 = (TextView) tabIndicatorMe
				.findViewById(R.id.title);
		ImageView ivTab4 = (ImageView) tabIndicatorMe
				.findViewById(R.id.icon);
		
		flagPoint =  (ImageView) tabIndicatorMe
				.findViewById(R.id.flag);
		application.put("flagPoint", flagPoint);
		ivTab4.setBackgroundResource(R.drawable.selector_mood_message);
		tvTab4.setText(R.string.buttom_me);
		
		SharedPreferences sp = getSharedPreferences("setting_data",	MODE_PRIVATE);
		int giftNum = 	sp.getInt("unused_gift_num", 0);
		// The dot appears if any app is stored with the Config.update state or unused_gift_num is
		// above 0; for example, no updates and 2 gifts still show it.
		if(AppInfoManager.getInstence(this).queryAppListByState(Config.update).size()>0||giftNum>0){
			flagPoint.setVisibility(View.VISIBLE);
		}

		// setup() is required before addTab on a TabHost obtained with findViewById.
		tabHost.setup();
	}

	public void initTab() {
		// Tab IDs are the fragment tags, which is what lets onTabChanged match a tab to its
		// fragment.
		TabHost.TabSpec tSpecRecommend = tabHost.newTabSpec(fragmentTags[0]);
		tSpecRecommend.setIndicator(tabIndicatorRecommend);
		// The visible page comes from the fragment in R.id.realtabcontent, not from this tab
		// content.
		tSpecRecommend.setContent(new DummyTabContent(getBaseContext()));
		tabHost.addTab(tSpecRecommend);

	

		TabHost.TabSpec tSpecClassification = tabHost.newTabSpec(fragmentTags[1]);
		tSpecClassification.setIndicator(tabIndicatorClassification);
		tSpecClassification.setContent(new DummyTabContent(getBaseContext()));
		tabHost.addTab(tSpecClassification);

		TabHost.TabSpec tSpecFindings = tabHost.newTabSpec(fragmentTags[2]);
		tSpecFindings.setIndicator(tabIndicatorFindings);
		tSpecFindings.setContent(new DummyTabContent(getBaseContext()));
		tabHost.addTab(tSpecFindings);

		TabHost.TabSpec tSpecMe = tabHost.newTabSpec(fragmentTags[3]);
		tSpecMe.setIndicator(tabIndicatorMe);
		tSpecMe.setContent(new DummyTabContent(getBaseContext()));
		tabHost.addTab(tSpecMe);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// A single item makes the system call onMenuOpened, which shows the popup instead.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if(brabenoMenu!=null){
			if (brabenoMenu.isShowing()) {
				brabenoMenu.dismiss();
			} else {
				brabenoMenu.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM, 0, 0);
			}
		}
		// Returning false stops the system menu from opening, so only brabenoMenu is shown or
		// dismissed.
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is never passed to the superclass; exit() alone decides whether anything happens.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
		
	public void exit() {
		// 两次按返回键退出应用
		try {
			// The first press sets the flag, shows a toast and schedules message 1; a second press
			// within 2000 ms opens the home screen and ends the process with System.exit(0).
			if (!isExit) {
				isExit = true;
				Toast.makeText(getApplicationContext(),
						"再按一次返回键退出应用", Toast.LENGTH_SHORT)
						.show();
				mHandler.sendEmptyMessageDelayed(1, 2000);
			} else {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
				System.exit(0);
			}
		

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public void onResume(){
		super.onResume();
		
		MobclickAgent.onResume(this); //统计时长
	}
	
	public void onPause(){
	    super.onPause();

	    MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The check keeps this instance from clearing a handler and badge that a newer
		// MainActivity has already registered.
		if (application.getMainHandler() == mHandler) {
			application.setMainHandler(null);
			application.setDownload_num_tv(null);
		}
	}
	
	private View.OnClickListener clickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.titlebar_search:
				Intent intent = new Intent(MainActivity.this,SearchActivity.class);
				startActivity(intent);
				break;
			case R.id.titlebar_download:
				BrabenoUmengStat.addUmengClickStat(MainActivity.this, "all", "下载");
				Intent intent1 = new Intent(MainActivity.this,GameManageActivity.class);
				startActivity(intent1);
				break;
			default:
				break;
			}
			
		}
	};
	
	/**
	 * Position 0 opens feedback, 1 opens settings and 2 finishes this activity.
	 */
	class TitleClickEvent implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (position) {
			case 0:
				FeedbackAgent agent = new FeedbackAgent(MainActivity.this);
				agent.startFeedbackActivity();
				break;

			case 1:
				Intent intent = new Intent(MainActivity.this,SettingActivity.class);
				startActivity(intent);
				break;
			case 2:
				finish();
				break;

			default:
				break;
			}
			// The popup is dismissed after every item click, including positions that have no
			// action.
			brabenoMenu.dismiss();
		}

	}
}
