/*
 * Opens the system share chooser for a plain-text message, using the title as both the subject and
 * the chooser heading.
 */
package com.brabeno.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * 调用系统分享
 */
public class ShareUtil {

	/**
	 * 分享文字
	 * 
	 * @param context
	 * @param title
	 *            标题，也是选择框的标题
	 * @param content
	 *            内容
	 * @param contentUrl
	 *            链接，可为null
	 * @param picUrl
	 *            图片地址，可为null
	 */
	public static void shareMsg(Context context, String title, String content, String contentUrl,
			String picUrl) {
		// Content, link and picture address are joined with single spaces, and null or empty parts
		// are skipped: content "A", link "L" and no picture give "A L".
		StringBuilder text = new StringBuilder(content == null ? "" : content);
		if (contentUrl != null && !"".equals(contentUrl)) {
			text.append(" ").append(contentUrl);
		}
		if (picUrl != null && !"".equals(picUrl)) {
			text.append(" ").append(picUrl);
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text.toString());

		Intent chooser = Intent.createChooser(intent, title);
		// Starting an activity from a context that is not an Activity needs NEW_TASK; an Activity
		// starts the chooser in its own task.
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
