/*
 * Starts other apps from this one: it launches an installed package through its launcher intent,
 * or hands an APK file to the system installer. Both add FLAG_ACTIVITY_NEW_TASK so any Context can
 * start them, and both print and swallow exceptions.
 */
package com.brabeno.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

/**
 * 应用的打开与安装
 */
public class AppUtil {

	/**
	 * 打开已安装的应用；没有启动入口时只提示
	 * 
	 * @param context
	 * @param packageName
	 *            应用包名
	 */
	public static void openApp(Context context, String packageName) {
		try {
			Intent intent = null;
			// A null or empty package name skips the lookup and ends at the toast, the same as a
			// package with no launch activity.
			if (packageName != null && !"".equals(packageName)) {
				intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			}
			if (intent == null) {
				Toast.makeText(context, "无法打开该应用", Toast.LENGTH_SHORT).show();
				return;
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 调起系统安装界面
	 * 
	 * @param context
	 * @param apkPath
	 *            安装包的完整路径
	 */
	public static void installApp(Context context, String apkPath) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Uri.fromFile gives a file URI for the path, and the APK MIME type lets the system
			// send the view intent to an installer.
			intent.setDataAndType(Uri.fromFile(new File(apkPath)),
					"application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
