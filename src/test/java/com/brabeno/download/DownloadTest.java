/*
 * Robolectric tests of downloading a game APK from the local StoreServer. They cover a full run
 * through DownloadQueue to the file, the completion notification, the install request and the
 * page's updateState call; a pause and a resume that continues with an HTTP Range request; a
 * FileDownloader started again after a cancel; and a 404 that leaves the row paused. Downloads run
 * on other threads, so every test polls with TestSupport.waitFor for a stored state, a listener
 * call or an analytics event before it asserts. The server's chunk delay sets how fast bytes
 * arrive, which is what lets a pause land in mid-file.
 */
package com.brabeno.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.brabeno.TestSupport;
import com.brabeno.activity.GameManageActivity;
import com.brabeno.activity.MainActivity;
import com.brabeno.core.BrabenoApplication;
import com.brabeno.core.Config;
import com.brabeno.core.DownloadQueue;
import com.brabeno.core.GameListManage;
import com.brabeno.core.HolderList;
import com.brabeno.dbManager.AppInfoManager;
import com.brabeno.entity.AppInfo;
import com.brabeno.stub.StoreServer;
import com.brabeno.utils.DirProvider;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private BrabenoApplication app;
	private StoreServer server;
	private NotificationManager nm;
	/**
	 * The APK as the server holds it. Every finished or resumed download must equal these bytes.
	 */
	private byte[] served;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		// Clears the events recorded so far, so waitForFinish sees only this test's "finish"
		// event.
		MobclickAgent.reset();
		server = StoreServer.start();
		server.reset();
		served = Files.readAllBytes(new File(server.filesDir(), "apk/racer.apk").toPath());
		app = TestSupport.app();
		app.initInfo();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		// ResponseCache.setDefault is process-wide. Leaving the recording cache from the resume
		// test in place would put it in front of every later HTTP request.
		ResponseCache.setDefault(null);
	}

	/** As AppDetailActivity's download button: into the download list, then queued by the caller. */
	private AppInfo listed(String file) {
		AppInfo info = new AppInfo();
		info.setResId("101");
		info.setResName("疯狂赛车");
		info.setResPackagename("com.example.game.racer");
		// The file name chooses what the server returns. "racer.apk" exists there; "missing.apk"
		// gives the 404 case.
		info.setResLocation("http://apk.appstore.example:8080/mystore/apk/" + file);
		return GameListManage.getInstence(app).addToDownload(info);
	}

	private File file(String ext) {
		// Downloads are named from resName and resId. ".brabeno" holds a partial or unrenamed
		// file, ".apk" the finished one.
		return new File(DirProvider.getInstance().getDownloadDir() + "疯狂赛车_101" + ext);
	}

	private void waitForStoredState(int state) throws InterruptedException {
		// Exactly one stored row must be in the state. The test's only game is resId 101.
		TestSupport.waitFor(() -> AppInfoManager.getInstence(app).queryAppListByState(state).size() == 1);
	}

	private void waitForFinish() throws InterruptedException {
		// the finish statistic is sent after the notification and the install request
		TestSupport.waitFor(() -> MobclickAgent.getEvents().stream().anyMatch(e -> e.params.containsKey("finish")));
		// Also waits for the row to be stored as complete, since the event can come before the
		// database write.
		waitForStoredState(Config.downloadComplete);
	}

	private static void assertOpensGameManage(Notification n) {
		// The PendingIntent's saved intent must open GameManageActivity with flag 1.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(GameManageActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("flag", 0));
	}

	@Test
	public void downloadRunsToAnApkWithNotificationAndInstall() throws Exception {
		// With the sound setting on, the completion notification must carry DEFAULT_SOUND.
		app.getSharedPreferences("setting_data", Context.MODE_PRIVATE).edit().putBoolean("sound", true).commit();
		// Building MainActivity creates the application's web views. Index 1 is the page that
		// receives the updateState call.
		Robolectric.buildActivity(MainActivity.class).setup();
		WebView page = app.getWebViews().get(1);
		DownloadQueue.getInstence().addTask(app, listed("racer.apk"));
		waitForFinish();

		assertArrayEquals(served, Files.readAllBytes(file(".apk").toPath()));
		// After completion only one notification is posted, id 2. The ongoing id 1, asserted in
		// the pause test, is no longer among them.
		assertEquals(1, shadowOf(nm).size());
		Notification done = shadowOf(nm).getNotification(2);
		assertEquals("疯狂赛车下载完成", done.tickerText);
		assertTrue((done.defaults & Notification.DEFAULT_SOUND) != 0);
		assertOpensGameManage(done);
		// The install request is an ACTION_VIEW on the finished file with the APK MIME type.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(file(".apk")), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Runs what was posted to the main thread, such as the JavaScript call, before the page is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:updateState('com.example.game.racer','finishDownload')", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void pausedDownloadResumesWithARangeRequest() throws Exception {
		// Install off: after the resume completes, no activity may be started.
		app.getSharedPreferences("setting_data", Context.MODE_PRIVATE).edit().putBoolean("install", false).commit();
		List<String> ranges = new CopyOnWriteArrayList<>();
		// HttpURLConnection asks the default ResponseCache before it connects and passes the
		// request headers. Recording the Range header there shows what each request to racer.apk
		// asked for. Returning null sends the request on to the server.
		ResponseCache.setDefault(new ResponseCache() {
			@Override
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				if (uri.getPath().endsWith("racer.apk"))
					ranges.add(String.valueOf(headers.get("Range")));
				return null;
			}

			@Override
			public CacheRequest put(URI uri, URLConnection conn) {
				return null;
			}
		});
		// Each chunk waits 100 ms, so the pause below arrives while the file is only partly
		// written.
		server.setChunkDelayMillis(100);
		AppInfo info = listed("racer.apk");
		DownloadQueue.getInstence().addTask(app, info);
		// downLength is first set by a progress report, so from here some bytes have been saved.
		TestSupport.waitFor(() -> info.getDownLength() != null);
		// Removing the task by resId pauses it: the row must end in downLoadPause with its
		// downloaded length.
		DownloadQueue.getInstence().removeTask("101");
		waitForStoredState(Config.downLoadPause);

		long stored = AppInfoManager.getInstence(app).queryAppListByState(Config.downLoadPause).get(0).getDownLength();
		assertTrue(stored > 0 && stored < served.length);
		// The stored length equals the partial file's size. The resume starts from that offset, as
		// the Range check below shows.
		assertEquals(stored, file(".brabeno").length());
		Notification downloading = shadowOf(nm).getNotification(1);
		// While downloading, notification id 1 is ongoing, silent, and opens the same screen as
		// the finished one.
		assertTrue((downloading.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(0, downloading.defaults & Notification.DEFAULT_SOUND);
		assertOpensGameManage(downloading);

		server.setChunkDelayMillis(0);
		DownloadQueue.getInstence().addTask(app, info);
		waitForFinish();
		// Exactly two requests: the first from byte 0 with no Range, the second from the paused
		// length onward.
		assertEquals(Arrays.asList("null", "[bytes=" + stored + "-]"), ranges);
		assertArrayEquals(served, Files.readAllBytes(file(".apk").toPath()));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void downloaderStartsAgainAfterACancel() throws Exception {
		server.setChunkDelayMillis(100);
		AppInfo info = listed("racer.apk");
		List<String> ends = new CopyOnWriteArrayList<>();
		// The downloader is used without the queue. onDownloadSize sets downLength itself, since
		// nothing else records progress here.
		FileDownloader fd = new FileDownloader(info, file(".brabeno"), new DownloadListener() {
			public void onDownloadSize(long down, long total, AppInfo app) {
				app.setDownLength(down);
			}

			public void onDownloadCancel(long down, long total, AppInfo app) {
				ends.add("cancel");
			}

			public void onDownloadFinish(File saveFile, AppInfo app) {
				ends.add("finish");
			}

			public void onDownloadError(long down, String msg, AppInfo app) {
				ends.add(msg);
			}
		});
		fd.startDownLoad();
		TestSupport.waitFor(() -> info.getDownLength() != null);
		// Cancelling must end the run with exactly one onDownloadCancel before the same instance
		// can be started again.
		fd.cancelDownload();
		TestSupport.waitFor(() -> ends.size() == 1);
		server.setChunkDelayMillis(0);
		fd.startDownLoad();
		TestSupport.waitFor(() -> ends.size() == 2);
		assertEquals(Arrays.asList("cancel", "finish"), ends);
		// FileDownloader leaves the complete bytes in the file it was given. The renaming to .apk
		// seen above happens outside it.
		assertArrayEquals(served, Files.readAllBytes(file(".brabeno").toPath()));
	}

	@Test
	public void missingFileEndsPausedWithTheReasonOnItsRow() throws Exception {
		AppInfo info = listed("missing.apk");
		// Builds the manage screen so the adapter binds the row's views that HolderList hands back
		// for "101".
		Robolectric.buildActivity(GameManageActivity.class).setup();
		DownloadQueue.getInstence().addTask(app, info);
		// The failure's reason is shown as a toast, and it must name HTTP 404.
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		waitForStoredState(Config.downLoadPause);

		assertTrue(ShadowToast.getTextOfLatestToast().contains("HTTP 404"));
		// the row's views as the adapter bound them
		assertEquals("已暂停", HolderList.getInstence().get("101").speed_tv.getText().toString());
	}
}
