/*
 * Builds AppInfo lists from two sources: APK files in DirProvider's download directory, and the
 * non-system packages installed on the device. For each APK, the package name and version come
 * from parsing the archive, while the display name and resource id come from its file name.
 * Installed apps take their label from the package manager. Both lists mark their entries with a
 * Config state, so callers can set them beside download records.
 */
package com.brabeno.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.brabeno.core.Config;
import com.brabeno.entity.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 读取下载目录里的安装包和手机上已安装的应用
 */
public class PackageUtil {

	private Context context;
	private PackageManager pm;

	public PackageUtil(Context context) {
		this.context = context;
		this.pm = context.getPackageManager();
	}

	/**
	 * 下载目录里已下载完成的安装包（文件名为 resName_resId.apk）
	 * 
	 * @return "completeList" 对应的ArrayList
	 */
	public Map<String, List<AppInfo>> getDownFile() {
		Map<String, List<AppInfo>> map = new HashMap<String, List<AppInfo>>();
		ArrayList<AppInfo> completeList = new ArrayList<AppInfo>();
		// The map always holds the "completeList" key, even when the directory is missing,
		// unreadable or empty.
		map.put("completeList", completeList);

		String dir = DirProvider.getInstance().getDownloadDir();
		// The path is null when DirProvider.init has not run yet.
		if (dir == null) {
			return map;
		}
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return map;
		}
		// 按下载完成的先后排序
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				// Oldest modification time comes first, and equal times are ordered by name.
				// Comparing the sign of the long difference keeps it from overflowing the way an
				// int cast could.
				long d = f1.lastModified() - f2.lastModified();
				if (d != 0) {
					return d < 0 ? -1 : 1;
				}
				return f1.getName().compareTo(f2.getName());
			}
		});
		for (File file : files) {
			String fileName = file.getName();
			if (!file.isFile() || !fileName.toLowerCase().endsWith(".apk")) {
				continue;
			}
			try {
				PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
				if (info == null) {
					continue;// 不是有效的安装包
				}
				// The split is at the last underscore: "疯狂赛车_101.apk" gives resName "疯狂赛车" and
				// resId "101", "a_b_7.apk" gives "a_b" and "7", and a name with no underscore
				// keeps the whole base name with an empty resId.
				String baseName = fileName.substring(0, fileName.length() - 4);
				int index = baseName.lastIndexOf('_');
				String resName = index >= 0 ? baseName.substring(0, index) : baseName;
				String resId = index >= 0 ? baseName.substring(index + 1) : "";

				AppInfo appInfo = new AppInfo();
				appInfo.setResPackagename(info.packageName);
				appInfo.setResVersionCode(info.versionCode);
				appInfo.setResVersion(info.versionName);
				appInfo.setResName(resName);
				appInfo.setResId(resId);
				appInfo.setDownState(Config.downloadComplete);
				// The file is taken as finished, so total and downloaded length are both its size
				// and the percent is 100.
				appInfo.setDownPercent(100);
				appInfo.setTotalLength(file.length());
				appInfo.setDownLength(file.length());
				completeList.add(appInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * 手机上安装的非系统应用（不含本应用）
	 */
	public ArrayList<AppInfo> getInstalledApps() {
		ArrayList<AppInfo> list = new ArrayList<AppInfo>();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		if (packages == null) {
			return list;
		}
		String selfName = context.getPackageName();
		for (PackageInfo info : packages) {
			try {
				// The app's own package is left out.
				if (info.packageName == null || info.packageName.equals(selfName)) {
					continue;
				}
				ApplicationInfo ai = info.applicationInfo;
				// FLAG_SYSTEM marks apps built into the system. A package with no applicationInfo
				// is kept and named by its package name.
				if (ai != null && (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
					continue;// 系统应用
				}
				AppInfo appInfo = new AppInfo();
				appInfo.setResPackagename(info.packageName);
				appInfo.setResName(ai != null ? ai.loadLabel(pm).toString() : info.packageName);
				appInfo.setResVersionCode(info.versionCode);
				appInfo.setResVersion(info.versionName);
				appInfo.setDownState(Config.installed);
				list.add(appInfo);
			} catch (Exception e) {
				// A failing package skips only its own entry.
				e.printStackTrace();
			}
		}
		return list;
	}
}
