/*
 * Robolectric tests of the web screen that BaseActivity opens from a title and a url. They cover
 * the loading tip shown while a page loads, how the WebViewClient swaps the loading panel and the
 * page, which page titles, errors and links send the view to Config.ERROR_URL, and the content
 * provider that serves a page's CSS from a stored .xmf asset. Each test builds a fresh activity
 * through open(). The client's callbacks are then called directly on the shadowed WebView, so no
 * network is used and the test decides the order of page events.
 */
package com.brabeno.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brabeno.R;
import com.brabeno.TestSupport;
import com.brabeno.activity.BaseActivity;
import com.brabeno.dbManager.LoadingTipManager;
import com.brabeno.entity.LoadingTip;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebClientTest {
	/**
	 * The page the activity is opened on. The client's own loads are checked against it, and every
	 * page event below is reported for it.
	 */
	private static final String URL = "http://web.appstore.example/V305/about_us.html";
	private BrabenoApplication app;

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so state one test leaves in TestSupport's singletons is not seen
		// by the next.
		TestSupport.resetSingletons();
		app = TestSupport.app();
		app.initInfo();
	}

	private BaseActivity open() {
		// The activity reads its page from the "url" extra. The assertion that the overridden load
		// goes to URL depends on this.
		Intent intent = new Intent(app, BaseActivity.class).putExtra("title", "关于我们").putExtra("url", URL);
		return Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
	}

	private static String tip(BaseActivity a) {
		return ((TextView) a.findViewById(R.id.loading_tip_tv)).getText().toString();
	}

	@Test
	public void loadingPanelShowsAStoredTipWhileAPageLoads() {
		BaseActivity first = open();
		// The first open shows this fixed first-use text. The second open must show a different
		// tip, one of the rows LoadingTipManager holds.
		assertEquals("初次使用游戏宝，需要一定的载入时间，不要急哦！", tip(first));
		BaseActivity later = open();
		List<String> stored = new ArrayList<String>();
		for (LoadingTip t : LoadingTipManager.getInstence(app).getList())
			stored.add(t.getContent());
		assertNotEquals(tip(first), tip(later));
		assertTrue(tip(later), stored.contains(tip(later)));

		WebView web = (WebView) later.findViewById(R.id.webView);
		View panel = later.findViewById(R.id.loading_layout);
		// The client the activity installed on its WebView. Calling it by hand stands in for real
		// page loads.
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A page start shows the loading panel and hides the page; the finish reverses both.
		client.onPageStarted(web, URL, null);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.GONE, web.getVisibility());
		client.onPageFinished(web, URL);
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());
		// Starting the error page does not hide the WebView again, so the error page stays visible
		// instead of sitting behind the panel.
		client.onPageStarted(web, Config.ERROR_URL, null);
		assertEquals(View.VISIBLE, web.getVisibility());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void errorsNotFoundTitlesAndForeignLinksGoToTheErrorPage() {
		WebView web = (WebView) open().findViewById(R.id.webView);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// -2 is WebViewClient.ERROR_HOST_LOOKUP. Any received error makes the client load
		// ERROR_URL itself.
		client.onReceivedError(web, -2, "offline", URL);
		assertEquals(Config.ERROR_URL, shadowOf(web).getLastLoadedUrl());

		// Two titles of error pages and one normal title. Only the normal one may leave the loaded
		// URL as it is.
		for (String title : new String[] { "找不到网页", "The page cannot be found - x", "关于我们" }) {
			// Each pass first has the client take over a load of the store's own URL, which it
			// loads itself. This resets the last loaded URL, so an ERROR_URL left by the previous
			// pass cannot satisfy the check below.
			assertTrue(client.shouldOverrideUrlLoading(web, URL));
			assertEquals(URL, shadowOf(web).getLastLoadedUrl());
			shadowOf(web).pushEntryToHistory(title); // Robolectric's WebView title
			client.onPageFinished(web, URL);
			// The title is the assertion message. With "关于我们" the URL stays; with either error
			// title the client replaces it with ERROR_URL once the page finishes.
			assertEquals(title, title.equals("关于我们") ? URL : Config.ERROR_URL, shadowOf(web).getLastLoadedUrl());
		}
		// A page on another host and a tel: link both count as foreign and go to the error page.
		for (String link : new String[] { "http://evil.example/x.html", "tel:10086" }) {
			// Loads URL again first, so the last loaded URL is not already ERROR_URL before the
			// link is tried.
			client.shouldOverrideUrlLoading(web, URL);
			// true means the client handles the link itself, and here it loads ERROR_URL in its
			// place.
			assertTrue(client.shouldOverrideUrlLoading(web, link));
			assertEquals(link, Config.ERROR_URL, shadowOf(web).getLastLoadedUrl());
		}
	}

	@Test
	public void htmlProviderReadsCssFromTheStoredXmf() throws Exception {
		byte[] served;
		// The provider at authority brabeno.local answers a .css path with the bytes of the .xmf
		// asset at the same path. They must match byte for byte.
		try (InputStream in = app.getContentResolver().openInputStream(Uri.parse("content://brabeno.local/html/css/style.css"))) {
			served = in.readAllBytes();
		}
		try (InputStream asset = app.getAssets().open("html/css/style.xmf")) {
			assertArrayEquals(asset.readAllBytes(), served);
		}
		// A CSS name with no matching asset fails the open with FileNotFoundException rather than
		// giving empty content.
		assertThrows(FileNotFoundException.class,
				() -> app.getContentResolver().openInputStream(Uri.parse("content://brabeno.local/html/css/none.css")));
	}
}
