/*
 * File deletion helpers: one deletes a file or a whole directory tree, the other removes the APKs
 * in one folder whose package name matches.
 */
package com.brabeno.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * 文件操作
 */
public class FileUtil {

	/**
	 * 删除文件，目录则递归删除
	 * 
	 * @param file
	 * @return 是否已不存在
	 */
	public static boolean deleteFile(File file) {
		// A null or missing file counts as already deleted, so calling it again returns true.
		if (file == null || !file.exists()) {
			return true;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					// The children's results are ignored; if any child is left, the directory
					// delete below fails and returns false.
					deleteFile(child);
				}
			}
		}
		return file.delete();
	}

	/**
	 * 删除目录下包名为packageName的安装包
	 * 
	 * @param context
	 * @param rootDir
	 *            安装包所在目录
	 * @param packageName
	 *            包名
	 */
	public static void deleteFileByName(Context context, File rootDir, String packageName) {
		if (rootDir == null || packageName == null) {
			return;
		}
		File[] files = rootDir.listFiles();
		if (files == null) {
			return;
		}
		PackageManager pm = context.getPackageManager();
		for (File file : files) {
			// Only files ending in .apk, in any letter case, are parsed; subdirectories are not
			// searched.
			if (!file.isFile() || !file.getName().toLowerCase().endsWith(".apk")) {
				continue;
			}
			try {
				// Matching uses the package name read from inside the archive, not the file name,
				// so a renamed APK is still found.
				PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
				if (info != null && packageName.equals(info.packageName)) {
					file.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
