// Stand-in for the Umeng common library's logger: passes messages to android.util.Log.
package com.umeng.common;

public class Log {

	private Log() {
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg == null ? "null" : msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg == null ? "null" : msg);
	}
}
