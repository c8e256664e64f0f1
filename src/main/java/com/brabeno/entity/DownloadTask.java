/*
 * Holds a single FileDownloader reference, which is set and read through a plain getter and setter
 * pair.
 */
package com.brabeno.entity;

import com.brabeno.download.FileDownloader;

public class DownloadTask {

	private FileDownloader fileDownloader; // 下载工具

	public FileDownloader getFileDownloader() {
		return fileDownloader;
	}

	public void setFileDownloader(FileDownloader fileDownloader) {
		this.fileDownloader = fileDownloader;
	}
}
