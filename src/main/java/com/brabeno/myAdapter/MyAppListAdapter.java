/*
 * Builds the rows of an app list from mAppInfoList, with flag choosing the mode. Flag 1 shows
 * download progress and state with delete and detail actions, 2 shows upgrade rows, and 3 shows
 * installed apps with an open button. getView inflates a fresh row on every call, fills an
 * AppListViewHolder, and takes the icon from the application's cache or loads it asynchronously.
 * It then attaches click listeners that close over that row's AppInfo. Any removal edits the
 * shared list and calls notifyDataSetChanged, which also refreshes the update-count badge from
 * GameListManage list 1.
 */
package com.brabeno.myAdapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabeno.R;
import com.brabeno.activity.AppDetailActivity;
import com.brabeno.core.AsyncBitmapLoader;
import com.brabeno.core.Config;
import com.brabeno.core.DownloadQueue;
import com.brabeno.core.GameListManage;
import com.brabeno.core.HolderList;
import com.brabeno.core.BrabenoApplication;
import com.brabeno.dbManager.AppInfoManager;
import com.brabeno.entity.AppInfo;
import com.brabeno.entity.AppListViewHolder;
import com.brabeno.myListener.OnClickDownloadListener;
import com.brabeno.utils.AppUtil;
import com.brabeno.utils.DirProvider;
import com.brabeno.utils.FileUtil;
import com.brabeno.utils.StrUtil;

import java.io.File;
import java.util.ArrayList;

public class MyAppListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private BrabenoApplication application;
	/**
	 * Only the values 1, 2 and 3 give a row its buttons and listeners. Any other value leaves only
	 * the name and icon filled in.
	 */
	private int flag;
	private AsyncBitmapLoader asyncBitmapLoader;
	/**
	 * The list is kept by reference, so the click handlers' removals change the caller's list as
	 * well.
	 */
	private ArrayList<AppInfo> mAppInfoList;

	public MyAppListAdapter(BrabenoApplication application, int flag,
			ArrayList<AppInfo> mAppInfoList) {
		super();
		this.application = application;
		this.flag = flag;
		this.mAppInfoList = mAppInfoList;

		mInflater = LayoutInflater.from(application);

		asyncBitmapLoader = new AsyncBitmapLoader();
	}

	/**
	 * After the normal refresh, shows the size of GameListManage list 1 in the TextView stored in
	 * the application under "updateNumTv". For example, 3 shows "3", and 0 hides the view. Nothing
	 * is touched if no view was stored.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		TextView updateNumTv = (TextView) application.get("updateNumTv");
		int num = GameListManage.getInstence(application).getList(1).size();

		if (updateNumTv != null) {
			if (num > 0) {
				updateNumTv.setVisibility(View.VISIBLE);
				updateNumTv.setText(num + "");
			} else {
				updateNumTv.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public int getCount() {
		return mAppInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mAppInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row's position serves as its id, so ids shift when an earlier item is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		final AppInfo mAppInfo;
		try {
			mAppInfo = mAppInfoList.get(position);

			Log.v("MyListViewBase", "getView " + position + " " + convertView);
			// A fresh view is inflated with no parent on every call, so convertView is never
			// reused and each call builds a new holder.
			v = mInflater.inflate(R.layout.layout_app_item, null);
			final AppListViewHolder holder = new AppListViewHolder();

			holder.infoLayout = (RelativeLayout) v
					.findViewById(R.id.app_info_layout);
			holder.operateLayout = (LinearLayout) v
					.findViewById(R.id.operaion_layout);
			holder.notUpdateLayout = (LinearLayout) v
					.findViewById(R.id.notupdate_layout);

			holder.detailBt = (Button) v.findViewById(R.id.detail_bt);
			holder.deleteBt = (Button) v.findViewById(R.id.delete_bt);
			holder.notUpdateBt = (Button) v.findViewById(R.id.notupdate_bt);

			holder.app_icon_iv = (ImageView) v.findViewById(R.id.itemsIcon);
			holder.app_name_tv = (TextView) v.findViewById(R.id.itemsTitle);
			holder.app_desc_tv = (TextView) v.findViewById(R.id.itemsDesc);
			holder.speed_tv = (TextView) v
					.findViewById(R.id.received_progress_speed);
			holder.percent_tv = (TextView) v
					.findViewById(R.id.received_progress_percent);
			holder.progress_pb = (ProgressBar) v
					.findViewById(R.id.received_progress);
			holder.operate_bt = (Button) v.findViewById(R.id.operateBtn);

			// 应用名称
			holder.app_name_tv
					.setText(mAppInfoList.get(position).getResName());
			// 查看内存中是否有icon
			if (application.getIcon(mAppInfo.getResPackagename()) != null)
				holder.app_icon_iv.setImageDrawable(application.getIcon(mAppInfo.getResPackagename()));
			else if (mAppInfo.getResIcons() != null) {
				// The icon cache is keyed by package name. A bitmap returned at once is cached and
				// shown. A null return puts the launcher icon in place, and the callback given to
				// the loader sets the image on the view it is handed.
				Bitmap bitmap = asyncBitmapLoader.loadBitmap(
						holder.app_icon_iv, mAppInfo.getResIcons(),
						new AsyncBitmapLoader.ImageCallBack() {

							@Override
							public void imageLoad(ImageView imageView,
									Bitmap bitmap) {
								imageView.setImageBitmap(bitmap);
							}
						});
				// 设置本地默认图片
				if (bitmap == null)
					holder.app_icon_iv.setImageResource(R.drawable.ic_launcher);
				else{
					application.putIcon(mAppInfo.getResPackagename(), new BitmapDrawable(application.getResources(),bitmap));
					holder.app_icon_iv.setImageBitmap(bitmap);
				}

			} else
				holder.app_icon_iv.setImageResource(R.drawable.ic_launcher);

			// Download-list mode. The holder is registered in HolderList under resId, then the
			// size text, progress bar and a label for the current downState are drawn.
			if (flag == 1) {
				// 添加进度组件
				HolderList.getInstence().add(mAppInfo.getResId(), holder);

				Log.d("BOBOBUG", "CREATE   " + v.toString());

				// 设置进度
				if (mAppInfo.getDownLength() != null
						&& mAppInfo.getTotalLength() != null)
					mAppInfo.setDownPercent(
							mAppInfo.getDownPercent());
				else
					mAppInfo.setDownPercent(0);
				// With both lengths null, the size text reads "0KB/0KB".
				String downSize = (mAppInfo.getDownLength() == null ? "0KB"
						: StrUtil.getSizeDesc(mAppInfo.getDownLength()));
				String totalSize = (mAppInfo.getTotalLength() == null ? "0KB"
						: StrUtil.getSizeDesc(mAppInfo.getTotalLength()));

				// 已下载大小/总共大小
				holder.percent_tv.setText(downSize + "/" + totalSize);
				holder.progress_pb
						.setProgress(mAppInfo.getDownPercent());

				// An unmatched downState falls to the default case, which leaves the button and
				// status text as inflated.
				switch (mAppInfo.getDownState()) {
				case Config.undownLoad:
					holder.operate_bt.setText("下载");
					holder.speed_tv.setText("等待下载");
					break;
				// A finished download hides the progress bar, the speed text and the size text,
				// and shows a completion note instead.
				case Config.downloadComplete:
					holder.operate_bt.setText("安装");

					holder.progress_pb.setVisibility(View.GONE);
					holder.speed_tv.setVisibility(View.GONE);
					holder.percent_tv.setVisibility(View.GONE);
					holder.app_desc_tv.setText("下载完成");
					break;
				case Config.downInProgress:
					holder.operate_bt.setText("暂停");
					holder.speed_tv.setText(mAppInfo.getDownPercent() + "%");
					break;
				case Config.downLoadPause:
					holder.operate_bt.setText("继续");
					holder.speed_tv.setText("已暂停");
					break;
				default:
					break;
				}

				// The operate button's action is delegated to OnClickDownloadListener for this
				// row's AppInfo.
				holder.operate_bt.setOnClickListener(new OnClickDownloadListener(
						application, mAppInfo));

				// 事件监听
				holder.infoLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Tapping the info area toggles the delete/detail panel between shown and
						// gone.
						if (holder.operateLayout.isShown())
							holder.operateLayout.setVisibility(View.GONE);
						else
							holder.operateLayout.setVisibility(View.VISIBLE);
					}
				});

				holder.detailBt.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 查看详情
						try {
							Intent intent = new Intent(application,
									AppDetailActivity.class);
							// The detail screen gets the resId, the name, and a page URL built
							// from Config.BASE_URL plus game_detail.html with the resId as a query
							// parameter.
							intent.putExtra("id", mAppInfo.getResId());
							intent.putExtra("name", mAppInfo.getResName());
							intent.putExtra("url", Config.BASE_URL + "/"
									+ "game_detail.html?resId="
									+ mAppInfo.getResId());
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							application.startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});

				// Order: leave the queue, delete the database row, delete the file, then drop the
				// row from the list. The file name is built as getDownloadDir() + resName + "_" +
				// resId, e.g. "Foo_12.brabeno", so the directory must end with a separator. The
				// .brabeno file is tried before .apk.
				holder.deleteBt.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// 取消下载
							DownloadQueue.getInstence().removeTask(
									mAppInfo.getResId());
							// The database row is removed by its primary key _id, while the queue
							// task is removed by resId.
							AppInfoManager.getInstence(application).delete(
									mAppInfo.get_id());
							// 删除文件
							String filename = DirProvider.getInstance()
									.getDownloadDir()
									+ mAppInfo.getResName()
									+ "_" + mAppInfo.getResId();
							File file = new File(filename + ".brabeno");
							if (!file.exists())
								file = new File(filename + ".apk");
							FileUtil.deleteFile(file);

							// 刷新列表
							mAppInfoList.remove(mAppInfo);
							// This calls this adapter's override, so the update badge is refreshed
							// along with the list.
							MyAppListAdapter.this.notifyDataSetChanged();

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
			} else if (flag == 2) {
				holder.operate_bt.setText("升级");
				holder.progress_pb.setVisibility(View.GONE);
				holder.app_desc_tv.setText("等待升级");
				// Upgrade mode. The click first removes the row from GameListManage list 1 and
				// refreshes that list's adapter. The removal happens even when the app is already
				// downloading and the method returns early.
				holder.operate_bt.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 移出升级列表
						GameListManage.getInstence(application).getList(1)
								.remove(mAppInfo);
						GameListManage.getInstence(application).getAdapter(1)
								.notifyDataSetChanged();

						// 进入下载列表
						if (DownloadQueue.getInstence().isDownloading(
								mAppInfo.getResId()))
							return;

						// addToDownload returns the record to act on. If it is already
						// downloadComplete, only a toast asking to install is shown. Otherwise the
						// record joins the DownloadQueue.
						AppInfo tempInfo = GameListManage.getInstence(
								application).addToDownload(mAppInfo);

						if (tempInfo.getDownState() != Config.downloadComplete) {
							// 添加到下载队列
							DownloadQueue.getInstence().addTask(application,
									tempInfo);
							Toast.makeText(application, "正在下载！",
									Toast.LENGTH_SHORT).show();
						} else{
							Toast.makeText(application, "已经下载完成，请点击安装！",
									Toast.LENGTH_SHORT).show();
						}
								

					}
				});

				holder.infoLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (holder.notUpdateLayout.isShown())
							holder.notUpdateLayout.setVisibility(View.GONE);
						else
							holder.notUpdateLayout.setVisibility(View.VISIBLE);
					}
				});

				// Order: the row leaves this list and the view refreshes first, then downState
				// becomes Config.notUpdate and the record is written through
				// AppInfoManager.update. An exception at any of these steps is printed and
				// swallowed.
				holder.notUpdateBt.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 不更新
						try {
							// 刷新列表
							mAppInfoList.remove(mAppInfo);
							MyAppListAdapter.this.notifyDataSetChanged();
							// 状态更新为不更新
							mAppInfo.setDownState(Config.notUpdate);
							AppInfoManager.getInstence(application).update(
									mAppInfo);

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
			} else if (flag == 3) {
				// Installed mode. The button opens the app by its package name through
				// AppUtil.openApp.
				holder.operate_bt.setText("打开");
				holder.progress_pb.setVisibility(View.GONE);
				holder.app_desc_tv.setText("已经安装");
				holder.operate_bt.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 打开应用
						AppUtil.openApp(application,
								mAppInfo.getResPackagename());
					}
				});
			}
		} catch (Exception e1) {
			// Errors are only printed. The caller still gets v, which is null if the failure came
			// before inflation.
			e1.printStackTrace();
		}

		return v;
	}
}
