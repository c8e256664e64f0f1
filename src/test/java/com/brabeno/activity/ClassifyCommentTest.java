/*
 * Tests ClassifyActivity's two lists (hottest and newest) and CommentActivity's three comment
 * lists with the dialog that posts a comment. Each page is loaded only when its tab is first
 * shown. A page that failed keeps the error page when shown again. The helpers find a page by the
 * URL kept in its content description and fake a load error through the WebView client the
 * activity installed. After each click the main looper is idled, so work the click posts has run
 * before anything is asserted.
 */
package com.brabeno.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.brabeno.R;
import com.brabeno.TestSupport;
import com.brabeno.core.BrabenoApplication;
import com.brabeno.core.Config;
import com.brabeno.myView.CommentDialog;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClassifyCommentTest {
	private static final String BASE = "http://web.appstore.example/V305/";
	private BrabenoApplication app;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = TestSupport.app();
		app.initInfo();
	}

	/**
	 * The looper is idled because tab switches and page loads are posted rather than run inline.
	 */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Null when the WebView has not loaded anything yet.
	 */
	private static String last(WebView w) {
		return shadowOf(w).getLastLoadedUrl();
	}

	/** The page failed: the app's web client sends it to the error page. */
	private static void fail(WebView w) {
		// Error code -2 is passed, and the failing URL is read from the content description the
		// activity set on the page.
		shadowOf(w).getWebViewClient().onReceivedError(w, -2, "offline", (String) w.getContentDescription());
	}

	private static WebView page(View root, String url) {
		ArrayList<View> found = new ArrayList<View>();
		// Matches on content description. found.get(0) throws if no view carries the URL.
		root.findViewsWithText(found, url, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return (WebView) found.get(0);
	}

	@Test
	public void classifyLoadsEachPageOnceWhenFirstShown() {
		Intent intent = new Intent(app, ClassifyActivity.class).putExtra("name", "角色扮演")
				.putExtra("hotUrl", BASE + "hot.html").putExtra("newUrl", BASE + "new.html");
		ClassifyActivity c = Robolectric.buildActivity(ClassifyActivity.class, intent).setup().get();
		assertEquals("角色扮演", ((TextView) c.findViewById(R.id.title_text)).getText().toString());
		// The app registers the hottest page at index 0 and the newest at index 1.
		WebView hot = app.getWebViews().get(0), fresh = app.getWebViews().get(1);
		assertEquals(BASE + "hot.html", last(hot));
		// Null proves the newest page is not loaded until its tab is first shown.
		assertNull(last(fresh));

		click(c, R.id.newest);
		assertEquals(BASE + "new.html", last(fresh));
		assertSame(fresh, app.getCurrentWebView());
		fail(hot);
		click(c, R.id.hottest);
		// The failed page stays on the error page instead of reloading when shown again.
		assertEquals(Config.ERROR_URL, last(hot));
		assertSame(hot, app.getCurrentWebView());
		assertEquals(c.getResources().getColor(R.color.title_selected), ((TextView) c.findViewById(R.id.hottest)).getCurrentTextColor());
	}

	@Test
	public void commentPagesAndTheCommentDialogsPageCalls() {
		Intent intent = new Intent(app, CommentActivity.class).putExtra("allUrl", BASE + "all.html")
				.putExtra("goodUrl", BASE + "good.html").putExtra("badUrl", BASE + "bad.html")
				.putExtra("commentUrl", BASE + "post.html").putExtra("resPackagename", "com.example.game.racer");
		CommentActivity c = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
		View root = c.getWindow().getDecorView();
		WebView all = page(root, BASE + "all.html");
		assertEquals(BASE + "all.html", last(all));
		fail(all);
		click(c, R.id.good_comment);
		WebView good = page(root, BASE + "good.html");
		assertEquals(BASE + "good.html", last(good));
		assertEquals(Config.ERROR_URL, last(all));

		click(c, R.id.comment_bt);
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView form = (WebView) dialog.findViewById(R.id.webView);
		// The dialog's own WebView loads commentUrl, and the dialog itself is the bridge for that
		// page.
		assertEquals(BASE + "post.html", last(form));
		CommentDialog bridge = (CommentDialog) shadowOf(form).getJavascriptInterface("brabeno");
		assertTrue(bridge.userInfo().contains("\"userInfo\""));
		// Result codes 1 to 3 are failures: each must toast its own message and leave the dialog
		// open for another try.
		String[][] failures = { { "1", "评论失败，请检查网络连接" }, { "2", "评论失败，您评论太快了，先玩玩再评论呗！" }, { "3", "评论失败，请重试!" } };
		for (String[] f : failures) {
			bridge.comment(f[0]);
			assertEquals(f[1], ShadowToast.getTextOfLatestToast());
		}
		assertTrue(dialog.isShowing());

		// Marks the good page as failed so that the check at the end shows success made it load
		// its URL again.
		fail(good);
		bridge.comment("0");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
		// The success code "0" toasts, dismisses the dialog and reloads the page being shown.
		assertEquals(BASE + "good.html", last(good));
		// the other pages load again when next shown
		click(c, R.id.all_comment);
		assertEquals(BASE + "all.html", last(all));
	}
}
