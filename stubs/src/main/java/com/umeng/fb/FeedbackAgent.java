// Stand-in for the Umeng feedback SDK's agent: opens no feedback screen; it counts how often the
// feedback screen was asked for, for tests to read.
package com.umeng.fb;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

public class FeedbackAgent {

	private static final AtomicInteger OPENED = new AtomicInteger();

	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	/** Records that the feedback screen was asked for. */
	public void startFeedbackActivity() {
		OPENED.incrementAndGet();
	}

	// ---- read by tests ----

	/** How many times startFeedbackActivity was called. */
	public static int getOpenCount() {
		return OPENED.get();
	}

	public static void reset() {
		OPENED.set(0);
	}
}
