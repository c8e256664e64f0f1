/*
 * Checks the game detail page against GameListManage. The bottom bar's label should come from
 * which list holds the package and its state, and clicking it should download, pause, upgrade,
 * install or open. Text updates should move the bar, and share, comment, screenshot and back
 * should start the expected intents. The page's WebView should leave the application's list when
 * the page is destroyed. Product data is fed in with productJson and games are added with listed,
 * so no server is needed.
 */
package com.brabeno.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brabeno.R;
import com.brabeno.TestSupport;
import com.brabeno.core.BrabenoApplication;
import com.brabeno.core.DownloadQueue;
import com.brabeno.core.GameListManage;
import com.brabeno.entity.AppInfo;
import com.brabeno.entity.UserInfo;
import com.brabeno.stub.StoreServer;
import com.brabeno.utils.DirProvider;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppDetailTest {
	/**
	 * Prefix of the screenshot URLs; productJson lists the "_small" files, and showPic is expected
	 * to pass them on without "_small".
	 */
	static final String PIC = "http://apk.appstore.example:8080/mystore/pic/racer_";
	private BrabenoApplication app;
	private GameListManage games;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		if (StoreServer.current() != null)
			StoreServer.current().stop(); // its update check would rewrite the game lists
		app = TestSupport.app();
		app.initInfo();
		games = GameListManage.getInstence(app);
	}

	/**
	 * Written with single quotes, which are then replaced by double quotes to avoid escaping.
	 * resCapacity 3145728 bytes is 3 MB, the saved-traffic figure the download test expects for a
	 * free game.
	 */
	public static String productJson(String pkg, String id, int isFree) {
		return ("{'commentUrl':'http://web.appstore.example/V305/comment.html?id=" + id + "','product':{'resPackagename':'" + pkg
				+ "','resId':'" + id + "','resLocation':'http://apk.appstore.example:8080/mystore/apk/racer.apk','resIcons':'i',"
				+ "'resName':'疯狂赛车','resCapacity':3145728,'resScreenshots':'" + PIC + "1_small.png," + PIC + "2_small.png','isFree':" + isFree + "}}")
				.replace('\'', '"');
	}

	/**
	 * Names the entry "game" plus the id, so the install test expects the file "game1_1.apk".
	 */
	public static AppInfo listed(int list, String pkg, String id, int state, int percent) {
		AppInfo info = new AppInfo();
		info.setResPackagename(pkg);
		info.setResId(id);
		info.setResName("game" + id);
		info.setDownState(state);
		info.setDownPercent(percent);
		GameListManage.getInstence(TestSupport.app()).getList(list).add(info);
		return info;
	}

	private AppDetailActivity detail(String pkg, String id, int isFree, boolean jpush) {
		Intent intent = new Intent(app, AppDetailActivity.class).putExtra("id", id).putExtra("name", "疯狂赛车")
				.putExtra("url", "http://web.appstore.example/V305/detail.html?id=" + id).putExtra("jpush", jpush);
		AppDetailActivity a = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
		// Before any product data arrives, the bottom bar is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.bottom_layout).getVisibility());
		a.getAppInfo(productJson(pkg, id, isFree));
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** Installs a package with a launcher activity. */
	public static ComponentName launcher(String pkg) {
		// The MAIN/LAUNCHER filter is what lets getLaunchIntentForPackage find the package, so
		// opening it starts this component.
		ComponentName c = new ComponentName(pkg, pkg + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(TestSupport.app().getPackageManager()).addActivityIfNotPresent(c);
		shadowOf(TestSupport.app().getPackageManager()).addIntentFilterForActivity(c, filter);
		return c;
	}

	private static String bar(AppDetailActivity a) {
		return ((TextView) a.findViewById(R.id.down_text)).getText().toString();
	}

	@Test
	public void barShowsTheStateTheGameListsGive() {
		// State codes per list: in list 0, 1 means install, 2 shows the percent and 3 means
		// continue; state 4 in list 1 means upgrade; state 5 in list 2 means open; an unlisted
		// package shows download.
		listed(0, "p.install", "1", 1, 100);
		listed(0, "p.pause", "2", 2, 37);
		listed(0, "p.cont", "3", 3, 60);
		listed(1, "p.upgrade", "4", 4, 0);
		listed(2, "p.open", "5", 5, 0);
		String[][] cases = { { "p.new", "9", "下载" }, { "p.install", "1", "安装" }, { "p.pause", "2", "37%" },
				{ "p.cont", "3", "继续" }, { "p.upgrade", "4", "升级" }, { "p.open", "5", "打开" } };
		for (String[] c : cases) {
			AppDetailActivity a = detail(c[0], c[1], 0, false);
			assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_layout).getVisibility());
			// The package name is the failure message, so a failing case can be told apart.
			assertEquals(c[0], c[2], bar(a));
		}
	}

	@Test
	public void barButtonDoesWhatItsStateSays() throws Exception {
		// download (free game: the saved traffic is stored)
		AppDetailActivity a = detail("p.new", "9", 1, false);
		a.findViewById(R.id.down_layout).performClick();
		// The bar switches to "0%" as soon as the download is queued.
		assertEquals("0%", bar(a));
		assertTrue(DownloadQueue.getInstence().isDownloading("9"));
		// Stored as megabytes: 3145728 bytes is 3, and only a free game (isFree 1) stores it.
		assertEquals(3f, UserInfo.getInstence(app).getSaveDataFlow(), 0f);
		// pause: the download (failing, the server is down) is taken off the queue
		TestSupport.waitFor(() -> games.getDownloadAppInfo("9").getDownState() == 3);
		a.update("10");
		shadowOf(Looper.getMainLooper()).idle();
		a.findViewById(R.id.down_layout).performClick();
		assertFalse(DownloadQueue.getInstence().isDownloading("9"));
		// upgrade: leaves the update list for the download list
		AppInfo old = listed(1, "p.upgrade", "4", 4, 0);
		detail("p.upgrade", "4", 0, false).findViewById(R.id.down_layout).performClick();
		assertFalse(games.getList(1).contains(old));
		assertTrue(DownloadQueue.getInstence().isDownloading("4"));
		// The task is removed so it does not keep running into the later steps.
		DownloadQueue.getInstence().removeTask("4");
		// install
		listed(0, "p.install", "1", 1, 100);
		detail("p.install", "1", 0, false).findViewById(R.id.down_layout).performClick();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(DirProvider.getInstance().getDownloadDir() + "game1_1.apk", install.getData().getPath());
		// open
		ComponentName launcher = launcher("p.open");
		listed(2, "p.open", "5", 5, 0);
		a = detail("p.open", "5", 0, false);
		a.findViewById(R.id.down_layout).performClick();
		assertEquals(launcher, shadowOf(a).getNextStartedActivity().getComponent());
	}

	@Test
	public void pageUpdatesMoveTheBar() {
		AppDetailActivity a = detail("p.new", "9", 0, false);
		// A number sets the percent, finishDownload gives install, finishInstall gives open and
		// pause gives continue; the progress bar keeps the last number, 42.
		String[][] steps = { { "42", "42%" }, { "finishDownload", "安装" }, { "finishInstall", "打开" }, { "pause", "继续" } };
		for (String[] s : steps) {
			a.update(s[0]);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(s[1], bar(a));
		}
		assertEquals(42, ((ProgressBar) a.findViewById(R.id.down_progress)).getProgress());
	}

	@Test
	public void shareCommentScreenshotsAndBackFromPush() {
		// jpush set to true makes back start MainActivity and finish the page, as checked at the
		// end.
		AppDetailActivity a = detail("p.new", "9", 0, true);
		a.findViewById(R.id.share_bt).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("疯狂赛车"));

		a.findViewById(R.id.comment_bt).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("http://web.appstore.example/V305/comment.html?id=9",
				shadowOf((WebView) dialog.findViewById(R.id.webView)).getLastLoadedUrl());
		dialog.dismiss();

		// Screenshot "1" opens ShowPicActivity at position 1 with every full-size URL, "_small"
		// taken out.
		a.showPic("1");
		Intent pics = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowPicActivity.class.getName(), pics.getComponent().getClassName());
		assertEquals(Arrays.asList(PIC + "1.png", PIC + "2.png"), pics.getStringArrayListExtra("urlList"));
		assertEquals(1, pics.getIntExtra("position", -1));

		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void closedPageLeavesTheApplicationsWebViews() {
		// Built with only a url extra and no product JSON; after setup the page's WebView is
		// expected in the application's list.
		ActivityController<AppDetailActivity> c = Robolectric.buildActivity(AppDetailActivity.class,
				new Intent(app, AppDetailActivity.class).putExtra("url", "http://web.appstore.example/V305/detail.html?id=9")).setup();
		WebView web = (WebView) c.get().findViewById(R.id.webView);
		assertTrue(app.getWebViews().contains(web));
		// Destroying the page must remove its WebView from the application's list.
		c.pause().stop().destroy();
		assertFalse(app.getWebViews().contains(web));
	}
}
