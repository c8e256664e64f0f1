/*
 * Wraps one status-bar notification whose id is the flag passed in: 1 marks a download in
 * progress, 2 a completed one. initNotification builds the notification and posts it under that
 * id, so each call replaces the previous entry for the same flag. cancel removes it again. Both
 * kinds open GameManageActivity when tapped.
 */
package com.brabeno.core;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brabeno.R;
import com.brabeno.activity.GameManageActivity;
import com.brabeno.entity.UserInfo;

public class BrabenoNotification {
	private BrabenoApplication application;
	private PendingIntent contentIntent;
	private NotificationManager mNotificationManager;
	private Notification notification;
	/**
	 * Used both as the NotificationManager id and to choose the download-specific flags.
	 */
	private int flag;// 1下载 2 完成

	public BrabenoNotification(BrabenoApplication application, int flag) {
		this.application = application;
		this.flag = flag;
		String ns = Context.NOTIFICATION_SERVICE;
		mNotificationManager = (NotificationManager) application
				.getSystemService(ns);

	}

	/**
	 * 创建通知栏消息
	 * 
	 * @param tickerText
	 *            状态栏滚动文字
	 * @param contentTitle
	 *            通知标题
	 * @param contentText
	 *            通知内容
	 */
	public void initNotification(String tickerText, String contentTitle,
			String contentText) {

		int icon = R.drawable.ic_launcher;
		try {
			long when = System.currentTimeMillis();

			notification = new Notification(icon, tickerText, when);
			SharedPreferences sp = application.getSharedPreferences(
					"setting_data", Activity.MODE_PRIVATE);
			// Sound is added only when the sound setting in setting_data is on; it defaults to
			// off.
			if (sp.getBoolean("sound", false))
				notification.defaults |= Notification.DEFAULT_SOUND;
			// Download notifications are made ongoing and not clearable, except when the stored OS
			// version starts with 4.4.
			if (flag == 1 && !UserInfo.getInstence(application).getOs_version().startsWith("4.4")) {
				notification.flags = Notification.FLAG_ONGOING_EVENT
						| Notification.FLAG_NO_CLEAR;
			}

			Intent notificationIntent = new Intent(application,
					GameManageActivity.class);
			// The extra is 1 for both flag values, so either notification opens the same screen
			// state.
			notificationIntent.putExtra("flag", 1);
			contentIntent = PendingIntent.getActivity(application, 0,
					notificationIntent, 0);

			notification.setLatestEventInfo(application, contentTitle,
					contentText, contentIntent);
			// Posting under the same id updates the existing entry instead of adding a second one.
			mNotificationManager.notify(flag, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取消通支
	 */
	public void cancel() {
		try {
			mNotificationManager.cancel(flag);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
