/*
 * Splash screen. It fades the start layout from 0.3 to full opacity, calls initInfo on the
 * application, then after START_DELAY opens MainActivity or IntroActivity depending on the
 * "introduced" flag in the "brabeno_info" preferences. It finishes itself so that Back does not
 * return here.
 */
package com.brabeno.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;
import com.brabeno.R;
import com.brabeno.core.BrabenoApplication;

/**
 * 启动页：初始化应用信息，首次运行进入引导页，否则进入主界面
 */
public class StartActivity extends Activity {
	/**
	 * Milliseconds. The same value is used for the fade and for the delay before leaving, so both
	 * end together.
	 */
	private static final long START_DELAY = 1500;

	private BrabenoApplication application;
	private RelativeLayout startLayout;
	/**
	 * The Handler is created on the main thread when the activity is constructed, so goNext runs
	 * on the UI thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_start);
		startLayout = (RelativeLayout) findViewById(R.id.start_layout);
		AlphaAnimation animation = new AlphaAnimation(0.3f, 1.0f);
		animation.setDuration(START_DELAY);
		startLayout.startAnimation(animation);

		application = (BrabenoApplication) getApplication();
		application.initInfo();

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				goNext();
			}
		}, START_DELAY);
	}

	private void goNext() {
		SharedPreferences sp = getSharedPreferences("brabeno_info", MODE_PRIVATE);
		Intent intent;
		// A missing flag reads as false, so the first run goes to IntroActivity.
		if (sp.getBoolean("introduced", false)) {
			intent = new Intent(this, MainActivity.class);
		} else {
			intent = new Intent(this, IntroActivity.class);
		}
		startActivity(intent);
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
