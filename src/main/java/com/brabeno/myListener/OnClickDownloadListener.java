/*
 * Turns a click on an app row's button into the next step of its download: queue it, pause it,
 * resume it or install the finished APK. The row's view holder and the APK path are looked up once
 * at construction, so both stay fixed for this listener's life.
 */
package com.brabeno.myListener;

import android.view.View;

import com.brabeno.core.Config;
import com.brabeno.core.DownloadQueue;
import com.brabeno.core.HolderList;
import com.brabeno.core.BrabenoApplication;
import com.brabeno.entity.AppInfo;
import com.brabeno.entity.AppListViewHolder;
import com.brabeno.utils.AppUtil;
import com.brabeno.utils.DirProvider;

public class OnClickDownloadListener implements View.OnClickListener {
	private BrabenoApplication application;
	private AppInfo mAppInfo;

	private AppListViewHolder holder;
	private String fileString;

	public OnClickDownloadListener(BrabenoApplication application,
			AppInfo appInfo) {
		this.application = application;
		mAppInfo = appInfo;
		// Looked up by resId; if no holder is registered this is null, the setText in onClick
		// throws, the catch only prints it, and the task is not queued.
		holder = HolderList.getInstence().get(appInfo.getResId());
		// Path without an extension, such as the download dir plus Game_42; the finished file is
		// expected at this plus .apk.
		fileString = DirProvider.getInstance().getDownloadDir()
				+ appInfo.getResName() + "_" + appInfo.getResId(); // 文件名
	}

	@Override
	public void onClick(View v) {
		try {
			// The state is read at click time from the shared AppInfo, which AppDownloadListener
			// keeps updated, so each click acts on the latest state.
			switch (mAppInfo.getDownState()) {
			case Config.undownLoad:
				holder.operate_bt.setText("暂停");
				holder.speed_tv.setText("等待下载");

				DownloadQueue.getInstence().addTask(application, mAppInfo);
				break;
			case Config.downloadComplete:
				// 安装应用
				AppUtil.installApp(application, fileString + ".apk");
				break;
			case Config.downInProgress:
				holder.operate_bt.setText("继续");
				holder.speed_tv.setText("已暂停");

				// Removing the task pauses it; the label already shows 继续 (continue) for the next
				// click.
				DownloadQueue.getInstence().removeTask(mAppInfo.getResId());
				break;
			case Config.downLoadPause:
				holder.operate_bt.setText("暂停");
				holder.speed_tv.setText("等待下载");

				DownloadQueue.getInstence().addTask(application, mAppInfo);
				break;
			// States other than these four ignore the click.
			default:

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
