/*
 * Saves one AppInfo row away from the calling thread. A non-zero _id means the row exists and is
 * updated; zero means a new row is inserted. Errors are printed and dropped.
 */
package com.brabeno.utils;

import android.content.Context;

import com.brabeno.dbManager.AppInfoManager;
import com.brabeno.entity.AppInfo;

/**
 * 在后台线程保存应用信息：已有行id则更新，否则插入
 */
public class DBThread extends Thread {

	private Context context;
	private AppInfo appInfo;

	public DBThread(Context context, AppInfo appInfo) {
		this.context = context;
		this.appInfo = appInfo;
	}

	@Override
	public void run() {
		try {
			AppInfoManager manager = AppInfoManager.getInstence(context);
			// 同一时间只有一个线程读写，插入后的_id对下一个线程可见
			synchronized (manager) {
				if (appInfo.get_id() != 0) {
					manager.update(appInfo);
				} else {
					manager.insert(appInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
