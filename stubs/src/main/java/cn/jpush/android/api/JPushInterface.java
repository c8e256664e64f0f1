// Stand-in for the JPush SDK's interface: connects to no push service; it keeps the debug mode,
// whether it was initialised, the tags set and whether push is stopped, for tests to read.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class JPushInterface {

	private static final String TAG = "JPushInterface";

	private static volatile boolean debugMode;
	private static final AtomicInteger INITS = new AtomicInteger();
	private static volatile Set<String> tags = Collections.emptySet();
	private static volatile boolean stopped;

	private JPushInterface() {
	}

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
		INITS.incrementAndGet();
	}

	/** Replaces the tags (null means none) and reports success (0) to callback when given. */
	public static void setTags(Context context, Set<String> newTags, TagAliasCallback callback) {
		Set<String> copy = Collections.unmodifiableSet(newTags == null
				? new LinkedHashSet<String>()
				: new LinkedHashSet<String>(newTags));
		tags = copy;
		if (debugMode) {
			Log.d(TAG, "tags " + copy);
		}
		if (callback != null) {
			// Always reports success at once, on the caller's thread. The JPush SDK answers later
			// through the callback and gives a non-zero code when tags are invalid or the request
			// fails.
			callback.gotResult(0, null, copy);
		}
	}

	public static void stopPush(Context context) {
		stopped = true;
	}

	public static void resumePush(Context context) {
		stopped = false;
	}

	/** Whether stopPush was called after the last resumePush (context may be null). */
	public static boolean isPushStopped(Context context) {
		return stopped;
	}

	// ---- read by tests ----

	/** The tags last given to setTags (empty before any). */
	public static Set<String> getTags() {
		return tags;
	}

	public static boolean isDebugMode() {
		return debugMode;
	}

	/** How many times init was called. */
	public static int getInitCount() {
		return INITS.get();
	}

	public static void reset() {
		debugMode = false;
		INITS.set(0);
		tags = Collections.emptySet();
		stopped = false;
	}
}
