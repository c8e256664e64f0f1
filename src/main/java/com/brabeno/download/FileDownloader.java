package com.brabeno.download;

import com.brabeno.entity.AppInfo;

import java.io.File;
import java.io.IOException;

/**
 * 文件下载器
 */
public class FileDownloader{

	// 下载工具
	private DownloadThread downThread;
	private AppInfo app; // 应用信息
	private File saveFile; // 存储文件
	private volatile boolean isCancel = false;
	private DownloadListener downloadListener;

	public FileDownloader(AppInfo app, File saveFile, DownloadListener downloadListener) {
		super();
		this.app = app;
		this.saveFile = saveFile;
		this.downloadListener = downloadListener;
		downThread = new DownloadThread(this.saveFile, this.app,
				this, this.downloadListener);
	}

	// 启动下载
	public void startDownLoad() {

		// If the file cannot be created, the listener gets an error carrying the stored length,
		// with null reported as 0, and the download does not start.
		if (!this.saveFile.exists()) {
			try {
				this.saveFile.createNewFile();
			} catch (IOException e1) {
				this.downloadListener.onDownloadError(
						(this.app.getDownLength() == null ? 0 : this.app.getDownLength()), "创建下载文件失败", this.app);
				return;
			}
		}
		// Cleared before start so a cancel from an earlier run does not carry over.
		this.isCancel = false;
		// A thread runs once: a later start (after a pause or cancel) gets a new one.
		if (this.downThread.getState() != Thread.State.NEW) {
			this.downThread = new DownloadThread(this.saveFile, this.app, this, this.downloadListener);
		}
		this.downThread.start();
	}

	public boolean isCancel() {
		return isCancel;
	}

	/**
	 * Only sets the flag; nothing here stops the thread directly.
	 */
	public void cancelDownload() {
		this.isCancel = true;
	}
}
