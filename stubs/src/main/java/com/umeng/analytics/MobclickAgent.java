// Stand-in for the Umeng analytics SDK's agent: sends nothing anywhere; it keeps every event,
// page start/end and resume/pause it is told about, for tests to read.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	/** One recorded onEvent call. */
	public static final class Event {
		public final String id;
		/** A copy of the parameters (empty when none were given), in their iteration order. */
		public final Map<String, String> params;

		Event(String id, Map<String, String> params) {
			this.id = id;
			this.params = Collections.unmodifiableMap(params == null
					? new LinkedHashMap<String, String>()
					: new LinkedHashMap<String, String>(params));
		}

		@Override
		public String toString() {
			return id + params;
		}
	}

	private static final List<Event> EVENTS = new CopyOnWriteArrayList<Event>();
	private static final List<String> PAGE_STARTS = new CopyOnWriteArrayList<String>();
	private static final List<String> PAGE_ENDS = new CopyOnWriteArrayList<String>();
	private static final AtomicInteger RESUMES = new AtomicInteger();
	private static final AtomicInteger PAUSES = new AtomicInteger();
	private static final AtomicInteger CONFIG_UPDATES = new AtomicInteger();

	private MobclickAgent() {
	}

	public static void updateOnlineConfig(Context context) {
		CONFIG_UPDATES.incrementAndGet();
	}

	public static void onEvent(Context context, String eventId, Map<String, String> params) {
		Event e = new Event(eventId, params);
		EVENTS.add(e);
		Log.d(TAG, "event " + e);
	}

	public static void onResume(Context context) {
		RESUMES.incrementAndGet();
	}

	public static void onPause(Context context) {
		PAUSES.incrementAndGet();
	}

	public static void onPageStart(String page) {
		PAGE_STARTS.add(page);
	}

	public static void onPageEnd(String page) {
		PAGE_ENDS.add(page);
	}

	// ---- read by tests ----

	/** The recorded events, oldest first (a copy). */
	public static List<Event> getEvents() {
		return new ArrayList<Event>(EVENTS);
	}

	/** The page names given to onPageStart, oldest first (a copy). */
	public static List<String> getPageStarts() {
		return new ArrayList<String>(PAGE_STARTS);
	}

	/** The page names given to onPageEnd, oldest first (a copy). */
	public static List<String> getPageEnds() {
		return new ArrayList<String>(PAGE_ENDS);
	}

	public static int getResumeCount() {
		return RESUMES.get();
	}

	public static int getPauseCount() {
		return PAUSES.get();
	}

	public static int getOnlineConfigUpdateCount() {
		return CONFIG_UPDATES.get();
	}

	/** Forgets everything recorded so far. */
	public static void reset() {
		EVENTS.clear();
		PAGE_STARTS.clear();
		PAGE_ENDS.clear();
		RESUMES.set(0);
		PAUSES.set(0);
		CONFIG_UPDATES.set(0);
	}
}
