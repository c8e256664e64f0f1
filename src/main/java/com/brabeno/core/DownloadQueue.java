/*
 * Keeps one process-wide map from resource id to a DownloadTask that wraps a FileDownloader.
 * addTask cancels and drops any task already held for the id, builds a new downloader into the
 * download directory, registers it and starts it. removeTask cancels and drops the entry.
 * isDownloading only checks whether an entry exists. Exceptions are caught and printed, so
 * failures show up to callers as a null downloader or no change.
 */
package com.brabeno.core;

import com.brabeno.download.FileDownloader;
import com.brabeno.entity.AppInfo;
import com.brabeno.entity.DownloadTask;
import com.brabeno.myListener.AppDownloadListener;
import com.brabeno.utils.DirProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloadQueue {
	private Map<String, DownloadTask> resId2TaskMap;
	private static DownloadQueue downloadQueue = null;

	private DownloadQueue() {
		resId2TaskMap = new HashMap<String, DownloadTask>();
	}

	/**
	 * Lazily creates the single instance on first call.
	 */
	public static DownloadQueue getInstence() {
		if (downloadQueue == null) {
			downloadQueue = new DownloadQueue();
		}
		return downloadQueue;
	}

	/**
	 * 向下载队列添加一条任务
	 * 
	 * @param application
	 * @param appInfo
	 */
	public void addTask(BrabenoApplication application, AppInfo appInfo) {
		// Calling removeTask first makes a repeated add for the same id restart the download
		// instead of leaving two downloaders running.
		try {
			// 先保证任务队列里没有过该任务
			removeTask(appInfo.getResId());

			// 创建新的下载任务
			String path = DirProvider.getInstance().getDownloadDir() + appInfo.getResName() + "_" + appInfo.getResId();
			AppDownloadListener listener = new AppDownloadListener(application, path);
			// The downloader writes to path plus ".brabeno", while the listener gets the bare path.
			// For example, name "Foo" and id "12" give downloadDir + "Foo_12.brabeno".
			FileDownloader fd = new FileDownloader(appInfo, new File(path + ".brabeno"), listener);
			DownloadTask downTask = new DownloadTask();
			downTask.setFileDownloader(fd);
			// Registered before startDownLoad, so getDownloader and isDownloading already see the
			// task once the download begins.
			resId2TaskMap.put(appInfo.getResId(), downTask);
			fd.startDownLoad();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取正在下载的任务
	 * 
	 * @param resId
	 * @return
	 */
	public FileDownloader getDownloader(String resId) {
		FileDownloader result = null;
		try {
			DownloadTask downTask = resId2TaskMap.get(resId);
			if (downTask != null) {
				result = downTask.getFileDownloader();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 从下载进行中的队列移除任务并停止下载。
	 * 
	 * @param resId
	 */
	public void removeTask(String resId) {
		try {
			FileDownloader fd = getDownloader(resId);
			if (fd != null) {
				fd.cancelDownload();
			}
			// The entry is removed even when no downloader was found, so an id with a null task is
			// also cleared.
			resId2TaskMap.remove(resId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only removeTask, also reached through addTask, takes entries out, so a download that has
	 * finished still counts here until it is removed.
	 */
	public boolean isDownloading(String resId) {
		DownloadTask downTask = resId2TaskMap.get(resId);
		return downTask != null;
	}
}
