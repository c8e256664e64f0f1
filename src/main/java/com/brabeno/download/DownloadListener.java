package com.brabeno.download;

import com.brabeno.entity.AppInfo;

import java.io.File;

/**
 * Callbacks report byte counts as longs; each call passes the AppInfo of the download it concerns.
 */
public interface DownloadListener {

	/**
	 * 进度回调
	 * 
	 * @param downLength
	 *            已经下载数量
	 */
	void onDownloadSize(long downLength, long totalLength, AppInfo app);

	/**
	 * 停止下载回调
	 * 
	 * @param downLength
	 *            已经下载数量
	 */
	void onDownloadCancel(long downLength, long totalLength, AppInfo app);

	/**
	 * 下载完成后回调
	 * 
	 * @param saveFile
	 *            下载文件
	 */
	void onDownloadFinish(File saveFile, AppInfo app);

	/**
	 * downLength is what was already downloaded when the failure happened; msg is a readable
	 * reason.
	 */
	void onDownloadError(long downLength, String msg, AppInfo app);

}
