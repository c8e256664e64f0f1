/*
 * Helpers shared by the Robolectric tests. They clear the app's lazily created singletons so each
 * test builds fresh ones, give the application object typed as the app's class, run the main
 * looper until a condition holds, and resolve the manifest's launcher intent.
 */
package com.brabeno;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.brabeno.core.BrabenoApplication;
import com.brabeno.core.DownloadQueue;
import com.brabeno.core.GameListManage;
import com.brabeno.core.HolderList;
import com.brabeno.dbManager.AppInfoManager;
import com.brabeno.dbManager.GiftInfoManager;
import com.brabeno.dbManager.LoadingTipManager;
import com.brabeno.dbManager.UserInfoManager;
import com.brabeno.entity.UserInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

/** Shared test helpers: fresh singletons per test, and waiting for background work. */
public final class TestSupport {
	private TestSupport() {
	}

	/** The app's singletons outlive a test in Robolectric's sandbox; each test starts without them. */
	public static void resetSingletons() throws Exception {
		Class<?>[] classes = { GameListManage.class, DownloadQueue.class, HolderList.class, AppInfoManager.class,
				GiftInfoManager.class, LoadingTipManager.class, UserInfoManager.class, UserInfo.class };
		for (Class<?> c : classes) {
			for (Field f : c.getDeclaredFields()) {
				// Only static, non-final fields whose type is the class itself are nulled, which
				// matches a lazily filled singleton field. The next getInstence call then creates
				// a new instance; classes not listed, such as DirProvider, keep theirs.
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	public static BrabenoApplication app() {
		// The application object Robolectric built from the manifest, cast so the tests can call
		// the app's own methods.
		return (BrabenoApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds (background threads post there), at most 15 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// Each pass runs the tasks posted to the main thread before checking, so results that
			// background threads post there become visible; after the 15 s deadline it fails with
			// an AssertionError.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		throw new AssertionError("condition not met in time");
	}

	public static Intent launchIntent() {
		// Resolves the manifest's launcher activity through the package manager, the same way
		// AppUtil.openApp resolves other packages.
		return app().getPackageManager().getLaunchIntentForPackage("com.brabeno");
	}
}
