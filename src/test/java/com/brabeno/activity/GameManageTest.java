/*
 * Tests GameManageActivity's three list pages: downloads at index 0, updates at 1 and installed
 * games at 2. They run against StoreServer and Robolectric's package manager. setUp installs three
 * launchable fake games. open() then waits until the app's update check has listed all three as
 * installed. The rows are reached through GameListManage's lists and adapters, DownloadQueue and
 * HolderList, which are shared singletons. So a test that starts a download waits for it to end
 * before the next test runs.
 */
package com.brabeno.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brabeno.R;
import com.brabeno.TestSupport;
import com.brabeno.core.BrabenoApplication;
import com.brabeno.core.Config;
import com.brabeno.core.DownloadQueue;
import com.brabeno.core.GameListManage;
import com.brabeno.core.HolderList;
import com.brabeno.dbManager.AppInfoManager;
import com.brabeno.entity.AppInfo;
import com.brabeno.entity.AppListViewHolder;
import com.brabeno.stub.StoreServer;
import com.brabeno.utils.DirProvider;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameManageTest {
	private BrabenoApplication app;
	private StoreServer server;
	private GameListManage lists;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		// Cleared so that the final wait in the first test only sees events from this test's
		// download.
		MobclickAgent.reset();
		server = StoreServer.start();
		server.reset();
		app = TestSupport.app();
		app.getSharedPreferences("setting_data", Context.MODE_PRIVATE).edit().putBoolean("install", false).commit();
		install("com.example.game.racer", 1);
		install("com.example.game.guard", 1);
		install("com.example.game.gems", 5);
	}

	/**
	 * Adds a package plus a launcher activity pkg.Main with a MAIN/LAUNCHER filter, so launch
	 * intents for it resolve. The version codes 1, 1 and 5 give the stub's update check something
	 * to compare.
	 */
	private void install(String pkg, int versionCode) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	/** Starts as the app does; the server's update check then fills the update and installed lists. */
	private GameManageActivity open() throws InterruptedException {
		// initInfo is skipped when a test has already run it, as the first test does.
		if (!app.isInitFinished())
			app.initInfo();
		lists = GameListManage.getInstence(app);
		// All three packages installed in setUp must reach the installed list before the activity
		// is built.
		TestSupport.waitFor(() -> lists.getList(2).size() == 3);
		return Robolectric.buildActivity(GameManageActivity.class).setup().get();
	}

	private AppInfo stored(String id, String name, String file, int state) {
		AppInfo info = new AppInfo();
		info.setResId(id);
		info.setResName(name);
		info.setResPackagename("com.example.game." + file);
		info.setResLocation("http://apk.appstore.example:8080/mystore/apk/" + file + ".apk");
		info.setDownState(state);
		AppInfoManager.getInstence(app).insert(info);
		return info;
	}

	private View row(GameManageActivity manage, int page, int id) {
		// Idled first so that posted adapter changes are laid out before rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup pager = (ViewGroup) manage.findViewById(R.id.vPager);
		// The pager's page order is not assumed: each child's list is matched against the page's
		// adapter. With no match this runs past the last child and throws. Only the first row is
		// read, and null means the list is empty.
		for (int c = 0;; c++) {
			ListView list = (ListView) pager.getChildAt(c).findViewById(R.id.app_list);
			if (list.getAdapter() == lists.getAdapter(page))
				return list.getChildCount() == 0 ? null : list.getChildAt(0).findViewById(id);
		}
	}

	@Test
	public void pagesUpdateRowsAndInstalledRows() throws Exception {
		app.initInfo();
		app.getDownloadNoti().initNotification("a", "b", "c");
		app.getCompleteNoti().initNotification("a", "b", "c");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both notifications are posted before the screen opens, and opening it must clear them.
		assertEquals(2, shadowOf(nm).size());
		GameManageActivity manage = open();
		assertEquals(0, shadowOf(nm).size());
		// The manage screen does not consume volume keys.
		assertFalse(manage.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		TextView badge = (TextView) manage.findViewById(R.id.update_num);
		// The stub reports two of the three installed games as updatable.
		assertEquals("2", badge.getText().toString());

		ViewPager pager = (ViewPager) manage.findViewById(R.id.vPager);
		manage.findViewById(R.id.install).performClick();
		assertEquals(2, pager.getCurrentItem());
		// The installed row's button launches that game by its package.
		row(manage, 2, R.id.operateBtn).performClick();
		assertEquals(lists.getList(2).get(0).getResPackagename(),
				shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

		manage.findViewById(R.id.update).performClick();
		assertEquals(1, pager.getCurrentItem());
		AppInfo skipped = lists.getList(1).get(0);
		// Ignoring an update stores the game with state notUpdate and lowers the badge from 2 to
		// 1.
		row(manage, 1, R.id.notupdate_bt).performClick();
		assertEquals(skipped.getResPackagename(),
				AppInfoManager.getInstence(app).queryAppListByState(Config.notUpdate).get(0).getResPackagename());
		assertEquals("1", badge.getText().toString());

		AppInfo upgraded = lists.getList(1).get(0);
		// Upgrading the last update toasts, moves the game into the downloads list and starts it
		// in the queue. It empties the update list and hides the badge at zero.
		row(manage, 1, R.id.operateBtn).performClick();
		assertEquals("正在下载！", ShadowToast.getTextOfLatestToast());
		assertNull(row(manage, 1, R.id.operateBtn));
		assertEquals(View.GONE, badge.getVisibility());
		assertTrue(lists.getList(0).contains(upgraded));
		assertTrue(DownloadQueue.getInstence().isDownloading(upgraded.getResId()));
		// let the download end before the next test
		TestSupport.waitFor(() -> MobclickAgent.getEvents().stream().anyMatch(e -> e.params.containsKey("finish")));
	}

	@Test
	public void downloadRowOperatesThroughEveryState() throws Exception {
		GameManageActivity manage = open();
		// The download counter lives in MainActivity's title bar, so that screen is built only to
		// be watched.
		TextView downloading = (TextView) Robolectric.buildActivity(MainActivity.class).setup().get()
				.findViewById(R.id.titlebar_download_num);
		lists.getList(0).add(stored("103", "宝石消除", "gems", Config.undownLoad));
		// Adding to the list alone shows no row until the adapter is notified.
		lists.getAdapter(0).notifyDataSetChanged();
		TextView operate = (TextView) row(manage, 0, R.id.operateBtn);
		assertEquals("下载", operate.getText().toString());

		// A 100 ms delay per chunk keeps the download running long enough for the pause click to
		// land mid-transfer.
		server.setChunkDelayMillis(100);
		operate.performClick();
		TestSupport.waitFor(() -> downloading.getVisibility() == View.VISIBLE);
		assertEquals("1", downloading.getText().toString());
		assertEquals("暂停", operate.getText().toString());
		operate.performClick();
		TestSupport.waitFor(() -> downloading.getVisibility() == View.GONE);
		// The button label cycles from download to pause to resume, and the counter hides while
		// paused.
		assertEquals("继续", operate.getText().toString());

		// With no delay the resumed download ends quickly and the row turns to install.
		server.setChunkDelayMillis(0);
		operate.performClick();
		TestSupport.waitFor(() -> "安装".equals(operate.getText().toString()));
		TestSupport.waitFor(() -> AppInfoManager.getInstence(app).queryAppListByState(Config.downloadComplete).size() == 1);
		operate.performClick();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The apk is saved in the download folder as name_id.apk, here 宝石消除_103.apk, and the
		// installer views that file.
		assertEquals(Uri.fromFile(new File(DirProvider.getInstance().getDownloadDir() + "宝石消除_103.apk")), install.getData());
	}

	@Test
	public void downloadRowOpensDetailAndDeletes() throws Exception {
		// A paused record plus a 1000-byte partial file named name_id.brabeno make a download that
		// can be resumed.
		stored("101", "疯狂赛车", "racer", Config.downLoadPause);
		File part = new File(DirProvider.getInstance().getDownloadDir() + "疯狂赛车_101.brabeno");
		Files.write(part.toPath(), new byte[1000]);
		GameManageActivity manage = open();
		// HolderList keys row holders by resource id.
		AppListViewHolder holder = HolderList.getInstence().get("101");

		holder.infoLayout.performClick();
		assertEquals(View.VISIBLE, holder.operateLayout.getVisibility());
		holder.detailBt.performClick();
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail page URL is Config.BASE_URL + "/game_detail.html?resId=" + the id.
		assertEquals(Config.BASE_URL + "/" + "game_detail.html?resId=101", detail.getStringExtra("url"));

		server.setChunkDelayMillis(100);
		// Resumed with slow chunks, so the delete below hits a download still in progress.
		holder.operate_bt.performClick();
		AppInfo info = lists.getList(0).get(0);
		TestSupport.waitFor(() -> info.getDownState() == Config.downInProgress);
		// Delete takes the game off the queue and returns it to the paused state. It removes the
		// partial file and the database record, and leaves the list with no rows.
		holder.deleteBt.performClick();
		assertFalse(DownloadQueue.getInstence().isDownloading("101"));
		TestSupport.waitFor(() -> info.getDownState() == Config.downLoadPause);
		assertFalse(part.exists());
		assertTrue(AppInfoManager.getInstence(app).queryDownloadAppList().isEmpty());
		assertNull(row(manage, 0, R.id.operateBtn));
	}
}
