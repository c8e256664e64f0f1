/*
 * Sends custom analytics events through MobclickAgent. Each method wraps one key and value in a
 * single-entry map and sends it under its own fixed event id: download, view, click or test.
 */
package com.brabeno.core;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * 友盟消息统计
 */
public class BrabenoUmengStat {
	/*
	 * 友盟下载统计
	 */

	public static void addUmengDownloadStat(Context context, String key,
			String value) {
		// A new map per call holds exactly one key-value pair for this event.
		HashMap<String, String> parm = new HashMap<String, String>();
		parm.put(key, value);
		MobclickAgent.onEvent(context, "brabeno_down", parm);

	}

	/*
	 * 友盟查看统计
	 */
	public static void addUmengViewStat(Context context, String key,
			String value) {
		HashMap<String, String> parm = new HashMap<String, String>();
		parm.put(key, value);
		MobclickAgent.onEvent(context, "brabeno_view", parm);
	}

	/*
	 * 友盟消息点击统计
	 */
	public static void addUmengClickStat(Context context, String key,
			String value) {
		HashMap<String, String> parm = new HashMap<String, String>();
		parm.put(key, value);
		MobclickAgent.onEvent(context, "brabeno_click", parm);
	}

	/*
	 * 友盟内测统计
	 */
	public static void addUmengTestStat(Context context, String key,
			String value) {
		HashMap<String, String> parm = new HashMap<String, String>();
		parm.put(key, value);
		MobclickAgent.onEvent(context, "brabeno_test", parm);
	}


}
