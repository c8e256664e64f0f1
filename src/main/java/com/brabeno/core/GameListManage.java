/*
 * Owns three app lists and an adapter for each: index 0 holds downloads, index 1 pending updates
 * and index 2 installed games. The constructor fills them from downloaded files, installed
 * packages and the database, then hands each list to its adapter, so mutating a list and calling
 * notifyDataSetChanged refreshes that view. initUpdateList then posts the installed apps to the
 * server and, in the callback, replaces lists 1 and 2 and persists them. It signals the handler to
 * refresh the matching adapters. addToDownload and InstallCompelete move entries between the
 * lists.
 */
package com.brabeno.core;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;

import com.ab.http.AbRequestParams;
import com.brabeno.dbManager.AppInfoManager;
import com.brabeno.entity.AppInfo;
import com.brabeno.myAdapter.MyAppListAdapter;
import com.brabeno.myListener.HttpResponseListener;
import com.brabeno.utils.JsonMapper;
import com.brabeno.utils.PackageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameListManage {

	private BrabenoApplication application;

	/**
	 * Bound to the looper of the thread that creates the manager. The HTTP callback sends message
	 * 0 to refresh the update adapter and message 1 to refresh the installed adapter.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 0:
					adapters.get(1).notifyDataSetChanged();
					break;
				case 1:
					adapters.get(2).notifyDataSetChanged();
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Indexes in adapters and appLists correspond: adapter i was built over list i.
	 */
	private List<MyAppListAdapter> adapters;
	private List<ArrayList<AppInfo>> appLists;

	private static GameListManage manage = null;

	private GameListManage(BrabenoApplication application) {
		adapters = new ArrayList<MyAppListAdapter>();
		appLists = new ArrayList<ArrayList<AppInfo>>();
		initManage(application);
	}

	/**
	 * The argument is used only on the first call; later calls return the existing instance and
	 * ignore it.
	 */
	public static GameListManage getInstence(BrabenoApplication application) {
		if (manage == null) {
			manage = new GameListManage(application);
		}
		return manage;
	}

	/**
	 * initApps must run first, because adapter i is created with type i+1 over appLists.get(i).
	 * Both lists are appended to, so indexes 0–2 always refer to the first three entries.
	 */
	public void initManage(BrabenoApplication application) {
		this.application = application;
		initApps();
		for (int i = 0; i < 3; i++) {
			this.adapters.add(new MyAppListAdapter(application, i + 1, this.appLists.get(i)));
		}
	}

	public MyAppListAdapter getAdapter(int i) {
		return adapters.get(i);
	}

	public ArrayList<AppInfo> getList(int i) {
		return appLists.get(i);
	}

	/**
	 * 统一请求下载接口
	 * 
	 * @param appInfo
	 */
	public AppInfo addToDownload(AppInfo appInfo) {
		// Returns the existing download entry when one with the same resId is already in list 0.
		// Otherwise it marks the new app in progress at 0%, persists it, adds it, shows a
		// notification, records the download and removes the matching update entry. If a step
		// throws inside that branch, the result is null.
		AppInfo tempInfo = getDownloadAppInfo(appInfo.getResId());
		try {
			if (tempInfo == null) {
				appInfo.setDownState(Config.downInProgress);
				appInfo.setDownPercent(0);
				// 不再原列表中
				AppInfoManager.getInstence(application).insert(appInfo);
				this.appLists.get(0).add(appInfo);
				this.adapters.get(0).notifyDataSetChanged();

				// The count is taken after the add, so it includes the new task; with two already
				// running the text reports three.
				application.getDownloadNoti().initNotification(appInfo.getResName() + "开始下载",
						getDownoadNum() + "个任务正在下载", "点击进入下载管理");

				application.setDownloadRecord(appInfo.getResId(), appInfo.getResVersion());
				BrabenoUmengStat.addUmengDownloadStat(application, Config.UMENG_KEY_APKNAME, appInfo.getResName());

				// Only the first update entry with the same package name is removed. The break
				// right after remove keeps the for-each from continuing over the modified list.
				for (AppInfo info : this.appLists.get(1)) {
					if (info.getResPackagename().equals(appInfo.getResPackagename())) {
						// 同级更新中的app移除
						this.appLists.get(1).remove(info);
						this.adapters.get(1).notifyDataSetChanged();
						AppInfoManager.getInstence(application).delete(info.get_id());
						break;
					}
				}
				return appInfo;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return tempInfo;
	}

	/**
	 * Clears and refills the existing list so the adapter keeps the same object. If the stored
	 * value is missing, addAll throws after the clear and the list stays empty.
	 */
	public void refreshUpdate() {
		try {
			this.appLists.get(1).clear();
			this.appLists.get(1).addAll((ArrayList<AppInfo>) application.get("updateList"));
			adapters.get(1).notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the script call to every WebView so it runs on each view's thread. It then moves the
	 * first download entry with this package to the installed list with state installed. The
	 * return right after remove ends the for-each before it touches the modified list.
	 */
	public void InstallCompelete(final String packageName) {
		try {
			for (final WebView webView : application.getWebViews()) {
				webView.post(new Runnable() {

					@Override
					public void run() {
						webView.loadUrl("javascript:updateState('" + packageName + "','" + Config.FINISHINSTALL + "')");
					}
				});
			}
			
			for (AppInfo info : this.appLists.get(0)) {
				if (info.getResPackagename().equals(packageName)) {
					info.setDownState(Config.installed);
					this.appLists.get(0).remove(info);

					this.appLists.get(2).add(info);
					this.adapters.get(0).notifyDataSetChanged();
					this.adapters.get(2).notifyDataSetChanged();
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Searches only the download list, matching by resId.
	 */
	public AppInfo getDownloadAppInfo(String resId) {
		try {
			for (AppInfo info : this.appLists.get(0)) {
				if (info.getResId().equals(resId)) {
					return info;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Lists are searched in order 0, 1, 2, so a download entry wins over update or installed
	 * entries for the same package. An exception stops the search and yields null.
	 */
	public AppInfo getAppInfo(String resPackagename) {
		for (int i = 0; i < 3; i++) {
			try {
				for (AppInfo info : this.appLists.get(i)) {
					if (info.getResPackagename().equals(resPackagename)) {
						return info;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		return null;
	}

	public int getCompleteNum() {
		int num = 0;
		for (AppInfo info : this.appLists.get(0)) {
			if (info.getDownState() == Config.downloadComplete) {
				num++;
			}
		}
		return num;
	}

	public int getDownoadNum() {
		int num = 0;
		for (AppInfo info : this.appLists.get(0)) {
			if (info.getDownState() == Config.downInProgress) {
				num++;
			}
		}
		return num;
	}

	/**
	 * Starts from the downloaded-file list and drops files whose package and version code both
	 * match an installed app. For example, a downloaded v3 with v3 installed is dropped, while v3
	 * with v2 installed stays. The database download records are then appended. The add order
	 * fixes indexes 0, 1, 2, and initUpdateList runs last because its callback reads list 0.
	 */
	private void initApps() {
		try {
			// 获取下载列表
			PackageUtil pkgUtil = new PackageUtil(application);
			Map<String, List<AppInfo>> map = pkgUtil.getDownFile();
			List<AppInfo> installList = pkgUtil.getInstalledApps();
			List<AppInfo> completeList = map.get("completeList");
			List<AppInfo> dbloadList = AppInfoManager.getInstence(application).queryDownloadAppList();

			List<AppInfo> delList = new ArrayList<AppInfo>();
			for (AppInfo cInfo : completeList) {
				// 下载完成应用列表和安装完成
				for (AppInfo iInfo : installList) {
					if (cInfo.getResPackagename().equals(iInfo.getResPackagename())
							&& cInfo.getResVersionCode().equals(iInfo.getResVersionCode())) {
						delList.add(cInfo);
						break;
					}
				}
			}
			// Removal happens after both loops so the iterated list is never changed mid-loop.
			completeList.removeAll(delList);
			completeList.addAll(dbloadList);
			// 从安装包拿下载列表
			this.appLists.add((ArrayList<AppInfo>) completeList);
			this.appLists.add((ArrayList<AppInfo>) AppInfoManager.getInstence(application).queryAppListByState(
					Config.update));
			this.appLists.add((ArrayList<AppInfo>) AppInfoManager.getInstence(application).queryAppListByState(
					Config.installed));

			initUpdateList();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the installed apps as JSON under "product" to the update endpoint. The response must
	 * hold an "updateList" array and a "gameList" array.
	 */
	private void initUpdateList() {
		try {
			final List<AppInfo> allAppList = new PackageUtil(application).getInstalledApps();

			HttpClient httpClient = new HttpClient(application);
			AbRequestParams params = new AbRequestParams();

			String str = JsonMapper.buildNormalMapper().toJson(allAppList);
			params.put("product", str);
			httpClient.setDebug(true);
			httpClient.post(HttpClient.UPDATEAPP, params, new HttpResponseListener() {
				@Override
				public void onSuccess(int statusCode, String content) {
					Log.d("brabenoHTTP", "onSuccess");
					Log.d("brabenoHTTP", content);
					try {
						List<AppInfo> updateList = new ArrayList<AppInfo>();
						JSONObject jo = new JSONObject(content);
						JSONArray updateArray = (JSONArray) jo.get("updateList");
						for (int i = 0; i < updateArray.length(); i++) {
							AppInfo appInfo = new AppInfo();
							JSONObject info = (JSONObject) updateArray.get(i);
							appInfo.setResPackagename(info.getString("resPackagename"));
							appInfo.setResId(info.getString("resId"));
							appInfo.setResLocation(info.getString("resLocation"));
							appInfo.setResIcons(info.getString("resIcons"));
							appInfo.setResName(info.getString("resName"));
							appInfo.setDownState(Config.update);
							updateList.add(appInfo);
						}

						// Every stored update row is deleted and only the filtered set is
						// re-inserted, so the database matches the latest response.
						AppInfoManager.getInstence(application).deleteAllByState(Config.update);

						// Drops update candidates whose package is already in the download list or
						// stored as notUpdate. A candidate matched twice is listed twice, which
						// removeAll handles.
						List<AppInfo> delList = new ArrayList<AppInfo>();
						for (AppInfo uInfo : updateList) {
							for (AppInfo dInfo : appLists.get(0)) {
								if (uInfo.getResPackagename().equals(dInfo.getResPackagename())) {
									delList.add(uInfo);
								}
							}
						}

						List<AppInfo> notUpdateList = AppInfoManager.getInstence(application).queryAppListByState(
								Config.notUpdate);
						for (AppInfo uInfo : updateList) {
							for (AppInfo nInfo : notUpdateList) {
								if (uInfo.getResPackagename().equals(nInfo.getResPackagename())) {
									delList.add(uInfo);
								}
							}
						}
						updateList.removeAll(delList);
						for (AppInfo uInfo : updateList) {
							AppInfoManager.getInstence(application).insert(uInfo);
						}
						// Refilled in place so adapter 1 keeps its list, then message 0 refreshes
						// it.
						appLists.get(1).clear();
						appLists.get(1).addAll(updateList);
						mHandler.sendEmptyMessage(0);

						// Only package names are read here, taken from "domainName".
						List<AppInfo> gameList = new ArrayList<AppInfo>();
						JSONArray installArray = (JSONArray) jo.get("gameList");
						for (int i = 0; i < installArray.length(); i++) {
							AppInfo appInfo = new AppInfo();
							JSONObject info = (JSONObject) installArray.get(i);
							appInfo.setResPackagename(info.getString("domainName"));
							gameList.add(appInfo);
						}

						AppInfoManager.getInstence(application).deleteAllByState(Config.installed);

						List<AppInfo> installList = new ArrayList<AppInfo>();
						// Keeps installed apps in device-scan order, once each because of the
						// break, when their package appears in the server's game list. Each one is
						// also persisted.
						for (AppInfo aInfo : allAppList) {
							for (AppInfo gInfo : gameList) {
								if (gInfo.getResPackagename().equals(aInfo.getResPackagename())) {
									installList.add(aInfo);
									AppInfoManager.getInstence(application).insert(aInfo);
									break;
								}
							}
						}

						appLists.get(2).clear();
						appLists.get(2).addAll(installList);
						mHandler.sendEmptyMessage(1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
