// Stand-in for the Umeng update SDK's agent: checks nothing; it keeps the Wi-Fi-only setting and
// counts update checks, for tests to read.
package com.umeng.update;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

public class UmengUpdateAgent {

	private static final AtomicInteger UPDATES = new AtomicInteger();
	private static volatile Boolean updateOnlyWifi = null;

	private UmengUpdateAgent() {
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}

	/** Records an update check. */
	public static void update(Context context) {
		UPDATES.incrementAndGet();
	}

	// ---- read by tests ----

	/** The last value given to setUpdateOnlyWifi, or null if it was never called. */
	public static Boolean getUpdateOnlyWifi() {
		return updateOnlyWifi;
	}

	/** How many times update(Context) was called. */
	public static int getUpdateCount() {
		return UPDATES.get();
	}

	public static void reset() {
		UPDATES.set(0);
		updateOnlyWifi = null;
	}
}
