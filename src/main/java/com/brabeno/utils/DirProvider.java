/*
 * Holds the app's download, cache and user directories as absolute path strings ending in a
 * separator, so callers can append file names directly. init must run before the getters, which
 * return null until then. The root is the app's external files directory, or the internal files
 * directory when that is unusable.
 */
package com.brabeno.utils;

import android.content.Context;

import com.brabeno.core.Config;

import java.io.File;

/**
 * 文件目录管理：下载、缓存、用户数据目录
 */
public class DirProvider {

	private static DirProvider instance = null;

	private String downloadDir;// 下载目录，以"/"结尾
	private String cacheDir;// 缓存目录，以"/"结尾
	private String userDir;// 用户数据目录，以"/"结尾

	private DirProvider() {
	}

	/**
	 * synchronized, so threads that call this at the same time for the first time still share one
	 * instance.
	 */
	public static synchronized DirProvider getInstance() {
		if (instance == null) {
			instance = new DirProvider();
		}
		return instance;
	}

	/**
	 * 选择根目录并创建各子目录；外部存储不可用时用内部存储
	 */
	public void init(Context context) {
		File baseDir = context.getExternalFilesDir(null);
		// Falls back when there is no external storage, or when its directory is missing and
		// cannot be created.
		if (baseDir == null || (!baseDir.exists() && !baseDir.mkdirs())) {
			baseDir = context.getFilesDir();
		}
		downloadDir = makeDir(baseDir, Config.DOWNLOAD_DIR);
		cacheDir = makeDir(baseDir, Config.CACHE_DIR);
		userDir = makeDir(baseDir, Config.USER_DATA_DIR);
	}

	private String makeDir(File baseDir, String name) {
		File dir = new File(baseDir, name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String path = dir.getAbsolutePath();
		// A separator is appended only when it is missing, so ".../download" becomes
		// ".../download/".
		return path.endsWith(File.separator) ? path : path + File.separator;
	}

	public String getDownloadDir() {
		return downloadDir;
	}

	public String getCacheDir() {
		return cacheDir;
	}

	public String getUserDir() {
		return userDir;
	}
}
