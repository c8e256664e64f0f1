/*
 * Robolectric tests of how MyInstalledReceiver handles a package-added broadcast for a downloaded
 * game. The game moves from list 0 to list 2 of GameListManage as installed, the page gets a
 * finishInstall call, and the APK is deleted only when the delete setting is on. APKs are copied
 * from the server's files into the download directory so they look like finished downloads, and
 * the receiver is called directly with the broadcast intent. A second test sends the broadcast
 * before any screen is built, with only the application running.
 */
package com.brabeno.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.brabeno.TestSupport;
import com.brabeno.activity.MainActivity;
import com.brabeno.core.BrabenoApplication;
import com.brabeno.core.Config;
import com.brabeno.core.GameListManage;
import com.brabeno.dbManager.AppInfoManager;
import com.brabeno.entity.AppInfo;
import com.brabeno.stub.StoreServer;
import com.brabeno.utils.DirProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstalledReceiverTest {
	private BrabenoApplication app;
	private StoreServer server;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		server = StoreServer.start();
		server.reset();
		app = TestSupport.app();
	}

	private File downloaded(String served, String name) throws Exception {
		File apk = new File(DirProvider.getInstance().getDownloadDir() + name);
		// Places a served APK under the name a finished download would have, so the download
		// directory holds it as if it had been fetched.
		Files.copy(new File(server.filesDir(), "apk/" + served).toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return apk;
	}

	private void packageAdded(boolean deleteSetting) {
		// The "delete" setting decides whether the receiver removes the installed game's APK.
		app.getSharedPreferences("setting_data", Context.MODE_PRIVATE).edit().putBoolean("delete", deleteSetting).commit();
		// Robolectric registers manifest receivers without their data scheme, so a package broadcast never reaches them
		new MyInstalledReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game.racer")));
		// Runs the main-thread work the receiver posted, such as the page's JavaScript call,
		// before anything is asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void installMovesTheGameAndDeletesItsApkOnlyWhenSet() throws Exception {
		File racer = downloaded("racer.apk", "疯狂赛车_101.apk");
		File gems = downloaded("gems.apk", "宝石消除_103.apk");
		PackageInfo guard = new PackageInfo();
		guard.packageName = "com.example.game.guard";
		guard.applicationInfo = new ApplicationInfo();
		guard.applicationInfo.packageName = guard.packageName;
		// A package already installed. After the update check answers, list 2 holds one entry, so
		// racer lands at index 1.
		shadowOf(app.getPackageManager()).installPackage(guard);
		app.initInfo();
		GameListManage lists = GameListManage.getInstence(app);
		// Both copied APKs are listed as downloaded before any install.
		assertEquals(2, lists.getList(0).size());
		// the update check has answered: it rewrites the installed list
		TestSupport.waitFor(() -> lists.getList(2).size() == 1);
		Robolectric.buildActivity(MainActivity.class).setup();
		WebView page = app.getWebViews().get(1);

		packageAdded(false);
		// Racer leaves list 0 and is appended to list 2 in state installed; gems stays in list 0.
		assertEquals(1, lists.getList(0).size());
		assertEquals("com.example.game.racer", lists.getList(2).get(1).getResPackagename());
		assertEquals(Config.installed, (int) lists.getList(2).get(1).getDownState());
		assertEquals("javascript:updateState('com.example.game.racer','finishInstall')", shadowOf(page).getLastLoadedUrl());
		// With delete off, the APK stays on disk.
		assertTrue(racer.exists());

		// The second broadcast for the same package, now with delete on, removes racer's APK only;
		// gems' file is left.
		packageAdded(true);
		assertFalse(racer.exists());
		assertTrue(gems.exists());
	}

	@Test
	public void broadcastBeforeAnyScreenUsesTheRunningApplication() {
		AppInfo stored = new AppInfo();
		stored.setResId("101");
		stored.setResPackagename("com.example.game.racer");
		stored.setDownState(Config.downLoadPause);
		AppInfoManager.getInstence(app).insert(stored);
		packageAdded(false);
		assertTrue(GameListManage.getInstence(app).getList(0).isEmpty());
	}
}
