/*
 * Receives download callbacks for one app and passes each one to every listening surface. It
 * updates the shared AppInfo, posts an updateState call into the web pages, sends a coded Message
 * to the download-manager handler and an empty message to the main handler, then saves the record
 * through DBThread. Progress reports are throttled by a per-instance counter, while finish, error
 * and cancel are always handled in full. On finish the file is renamed to fileString plus .apk, a
 * completion notification replaces the progress one, and installation starts unless the install
 * setting is off. If a callback throws, the exception is printed and the record is still saved.
 */
package com.brabeno.myListener;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;

import com.brabeno.core.Config;
import com.brabeno.core.GameListManage;
import com.brabeno.core.BrabenoApplication;
import com.brabeno.core.BrabenoUmengStat;
import com.brabeno.download.DownloadListener;
import com.brabeno.entity.AppInfo;
import com.brabeno.utils.AppUtil;
import com.brabeno.utils.DBThread;
import com.brabeno.utils.StrUtil;

import java.io.File;

public class AppDownloadListener implements DownloadListener {
	private BrabenoApplication application;

	/**
	 * Counts the progress callbacks this listener has received; onDownloadSize acts only when the
	 * count is a multiple of 10 and saves only when it is a multiple of 50.
	 */
	private int updateCount=0;
	/**
	 * Target path without an extension; the finished file is renamed to this plus .apk and
	 * installed from there.
	 */
	private String fileString;
	/**
	 * Both handlers are re-read from the application in every callback, so a screen that registers
	 * or clears its handler later is seen; null means no such screen, and its update is skipped.
	 */
	private Handler gameManageHandler = null;
	private Handler mainHandler = null;

	public AppDownloadListener(BrabenoApplication application,String fileString) {
		this.application = application;
		this.fileString=fileString;
	}

	@Override
	public void onDownloadSize(long downLen, long totalLen, AppInfo appInfo) {
		Log.i("brabenoDown",appInfo.getResName()+ "   onDownLoadSize   " + downLen
				+ " Total  " + totalLen);
		try {
			// Only calls 0, 10, 20 and so on update state and the UI, which keeps frequent
			// progress reports from flooding the handlers and the WebView.
			if(updateCount%10==0){
				gameManageHandler = application.getGameManageHandler();
				mainHandler = application.getMainHandler();
				appInfo.setDownLength(downLen);
				appInfo.setTotalLength(totalLen);
				// Multiplying before dividing keeps precision in long arithmetic: 512 of 2048
				// bytes gives 51200/2048 = 25, whereas 512/2048 would already be 0. A totalLen of
				// 0 throws ArithmeticException, which the catch turns into a save; updateCount++
				// is then skipped, so the next call passes the %10 test again.
				appInfo.setDownPercent((int) (100 * downLen / totalLen));
				appInfo.setDownState(Config.downInProgress);
				final WebView currentWebView = application.getCurrentWebView();
				final String resPackagename=appInfo.getResPackagename();
				final String downPercent=""+appInfo.getDownPercent();
				// loadUrl is posted so it runs on the WebView's own thread, and the values are
				// copied into finals first for the Runnable. Progress goes only to the current
				// page, while the other callbacks reach every page in getWebViews().
				currentWebView.post(new Runnable() {
					
					@Override
					public void run() {
						currentWebView.loadUrl("javascript:updateState('" + resPackagename + "',"
								+ downPercent + ")");
					}
				});
				/**
				 * 下载管理回调函数
				 */
				if (gameManageHandler != null) {
					Message msg = new Message();
					// This listener sends code 0 for progress, 1 for finish, 2 for error and 3 for
					// cancel, and every Bundle carries res_id.
					msg.what = 0;
					Bundle data = new Bundle();
					msg.setData(data);
					data.putString("res_id", appInfo.getResId());
					data.putInt("percent", appInfo.getDownPercent());
					// percent_tv holds the readable sizes, downloaded over total, each formatted
					// by StrUtil.getSizeDesc.
					data.putString("percent_tv",
							StrUtil.getSizeDesc(downLen) + "/"
									+ StrUtil.getSizeDesc(totalLen));
					gameManageHandler.sendMessage(msg);
				}
				/**
				 * 下载界面回调
				 */
				if (mainHandler != null) {
					mainHandler.sendEmptyMessage(0);
				}
				/**
				 * 更新数据
				 */
				if(updateCount%50==0){
					// Because this sits inside the %10 check, the record is written on calls 0,
					// 50, 100 and so on, so stored progress trails the live value by fewer than 50
					// reports.
					new DBThread(application,appInfo).start();
				}
			}
			updateCount++;
		} catch (Exception e) {
			e.printStackTrace();
			// Saving on failure still stores whatever fields were set before the exception.
			new DBThread(application,appInfo).start();
		}
	}

	@Override
	public void onDownloadFinish(File file, AppInfo appInfo) {
		Log.i("brabenoDown",appInfo.getResName() + "   onDownloadFinish   File "+file.getPath());
		try {
			gameManageHandler = application.getGameManageHandler();
			mainHandler = application.getMainHandler();
			// Completion sets 100 percent directly, since this callback receives no lengths.
			appInfo.setDownPercent(100);
			appInfo.setDownState(Config.downloadComplete);
			// installApp below opens this same renamed path.
			file.renameTo(new File(fileString + ".apk"));
			final String resPackagename=appInfo.getResPackagename();
			for (final WebView webView : application.getWebViews()) {
				webView.post(new Runnable() {
					
					@Override
					public void run() {
						webView.loadUrl("javascript:updateState('" + resPackagename + "','finishDownload')");
					}
				});
			}
			/**
			 * 显示下载完成通知
			 */
			application.getDownloadNoti().cancel();
			// The progress notification is cancelled first so only the completion one remains; its
			// text counts finished tasks from GameListManage.
			application.getCompleteNoti().initNotification(
					appInfo.getResName() + "下载完成",
					GameListManage.getInstence(application).getCompleteNum()
							+ "个任务下载完成", "点击进入下载管理");
			// 读取设置是否自动安装
			SharedPreferences sp = application.getSharedPreferences(
					"setting_data", Context.MODE_PRIVATE);
			// Auto-install defaults to on when the setting has never been saved.
			boolean isInstall = sp.getBoolean("install", true);
			// 如果自动安装
			if (isInstall) {
				AppUtil.installApp(application, fileString + ".apk");
			}
			// 友盟统计
			BrabenoUmengStat.addUmengDownloadStat(application, "finish",
					appInfo.getResName());
			if (mainHandler != null) {
				// 通知界面渲染
				mainHandler.sendEmptyMessage(0);
			}
			/*
			 * 通知下载管理绘制按钮
			 */
			if (gameManageHandler != null) {
				Message msg = new Message();
				// Code 1 tells the manager handler that this res_id has finished.
				msg.what = 1;
				Bundle data = new Bundle();
				msg.setData(data);
				data.putString("res_id", appInfo.getResId());
				gameManageHandler.sendMessage(msg);
			}
			/**
			 * 更新数据库信息
			 */
			new DBThread(application,appInfo).start();
		} catch (Exception e) {
			e.printStackTrace();
			new DBThread(application,appInfo).start();
		}
	}

	@Override
	public void onDownloadError(long downLen, String desc, AppInfo appInfo) {
		Log.i("brabenoDown",appInfo.getResName() + "   onDownloadError   " + downLen
				+ " Desc  " + desc);
		try {
			gameManageHandler = application.getGameManageHandler();
			mainHandler = application.getMainHandler();
			appInfo.setDownLength(downLen);
			// An error is stored as a pause, not as a state of its own, so the item shows as
			// paused and a click in OnClickDownloadListener queues it again; desc reaches only the
			// manager handler, under code 2.
			appInfo.setDownState(Config.downLoadPause);
			final String resPackagename=appInfo.getResPackagename();
			for (final WebView webView : application.getWebViews()) {
				webView.post(new Runnable() {
					
					@Override
					public void run() {
						webView.loadUrl("javascript:updateState('" + resPackagename + "','pause')");
					}
				});
			}
			if (mainHandler != null) {
				mainHandler.sendEmptyMessage(0);
			}
			if (gameManageHandler != null) {
				Message msg = new Message();
				msg.what = 2;
				Bundle data = new Bundle();
				data.putString("res_id", appInfo.getResId());
				data.putString("desc", desc);
				msg.setData(data);
				gameManageHandler.sendMessage(msg);
			}
			/**
			 * 更新数据库信息
			 */
			new DBThread(application,appInfo).start();
		} catch (Exception e) {
			e.printStackTrace();
			new DBThread(application,appInfo).start();
		}
	}

	@Override
	public void onDownloadCancel(long downLen, long totalLen, AppInfo appInfo) {
		Log.i("brabenoDown",appInfo.getResName() + "   onDownloadCancel   " + downLen
				+ " Total  " + totalLen);
		try {
			gameManageHandler = application.getGameManageHandler();
			mainHandler = application.getMainHandler();
			appInfo.setDownLength(downLen);
			appInfo.setTotalLength(totalLen);
			// Uses the same percent formula as progress: 300 of 1200 bytes gives 25. Cancel is
			// also stored as a pause, so it resumes the same way as an error.
			appInfo.setDownPercent((int) (100 * downLen / totalLen));
			appInfo.setDownState(Config.downLoadPause);
			final String resPackagename=appInfo.getResPackagename();
			for (final WebView webView : application.getWebViews()) {
				webView.post(new Runnable() {
					
					@Override
					public void run() {
						webView.loadUrl("javascript:updateState('" + resPackagename + "','pause')");
					}
				});
			}
			if (mainHandler != null) {
				mainHandler.sendEmptyMessage(0);
			}
			if (gameManageHandler != null) {
				Message msg = new Message();
				msg.what = 3;
				Bundle data = new Bundle();
				msg.setData(data);
				data.putString("res_id", appInfo.getResId());
				gameManageHandler.sendMessage(msg);
			}
			/**
			 * 更新数据库信息
			 */
			new DBThread(application,appInfo).start();
		} catch (Exception e) {
			e.printStackTrace();
			new DBThread(application,appInfo).start();
		}
	}
}
