/*
 * Robolectric tests for two screens that host pages, run against the local StoreServer stub. In
 * the first, a JavaScript bridge click on an activity detail page opens the about page. In the
 * second, the app detail page opens the screenshot viewer. Each test builds its next activity from
 * the intent the previous one started, so the chain of screens is checked end to end. setUp clears
 * singletons and readies the stub before initInfo, and tearDown stops the stub so the next test
 * class can start its own.
 */
package com.brabeno.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabeno.R;
import com.brabeno.TestSupport;
import com.brabeno.core.BrabenoApplication;
import com.brabeno.core.Config;
import com.brabeno.core.JsInterface;
import com.brabeno.stub.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BasePagesTest {
	private BrabenoApplication app;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		// The stub is started and reset before the app is initialised, so every request the app
		// makes from here on finds it listening and in its default state.
		StoreServer.start().reset();
		app = TestSupport.app();
		app.initInfo();
	}

	@After
	public void tearDown() {
		StoreServer.current().stop();
	}

	@Test
	public void aboutPageFromClickTypeTen() {
		Intent detail = new Intent(app, ActivityDetailActivity.class).putExtra("url", "http://web.appstore.example/V305/topic.html");
		ActivityDetailActivity host = Robolectric.buildActivity(ActivityDetailActivity.class, detail).setup().get();
		WebView hostPage = (WebView) host.findViewById(R.id.webView);
		((JsInterface) shadowOf(hostPage).getJavascriptInterface("brabeno")).click("{\"type\":10}");

		// The click's started intent is what configures BaseActivity; its title and loaded URL are
		// then checked to be the about page's.
		BaseActivity about = Robolectric.buildActivity(BaseActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		assertEquals("关于我们", ((TextView) about.findViewById(R.id.title_text)).getText().toString());
		assertEquals(Config.ABOUT_URL, shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadedUrl());
		// The title button acts as back and finishes the page.
		about.findViewById(R.id.title_button).performClick();
		assertTrue(about.isFinishing());
	}

	/**
	 * True only when every pager child shows a 240 by 400 bitmap, the size the stub serves. A
	 * placeholder or any non-bitmap drawable gives false. A pager with no children also gives
	 * true, which is why the child count is asserted before this is polled.
	 */
	private static boolean served(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			Drawable d = ((ImageView) pager.getChildAt(i)).getDrawable();
			if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap().getWidth() != 240
					|| ((BitmapDrawable) d).getBitmap().getHeight() != 400)
				return false;
		}
		return true;
	}

	@Test
	public void screenshotsFromTheServerStartAtTheChosenOne() throws Exception {
		Intent detail = new Intent(app, AppDetailActivity.class).putExtra("url", "http://web.appstore.example/V305/detail.html");
		AppDetailActivity host = Robolectric.buildActivity(AppDetailActivity.class, detail).setup().get();
		// Fills the detail page with a product for package racer and id "101". Idling the main
		// looper afterwards runs the UI work it posts, so showPic sees the screenshots.
		host.getAppInfo(AppDetailTest.productJson("com.example.game.racer", "101", 0));
		shadowOf(Looper.getMainLooper()).idle();
		// Index "1" is asked for, so the viewer must open on item 1 of the 2 screenshots.
		host.showPic("1");
		Intent pics = shadowOf(host).getNextStartedActivity();

		ShowPicActivity show = Robolectric.buildActivity(ShowPicActivity.class, pics).setup().get();
		ViewPager pager = (ViewPager) show.findViewById(R.id.vPager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(2, pager.getChildCount());
		// Polls until both images have arrived from the stub and been decoded.
		TestSupport.waitFor(() -> served(pager));
		// cached: a second viewer has the images at once
		ShowPicActivity again = Robolectric.buildActivity(ShowPicActivity.class, pics).setup().get();
		assertTrue(served((ViewPager) again.findViewById(R.id.vPager)));
		((ViewPager) again.findViewById(R.id.vPager)).getChildAt(0).performClick();
		assertTrue(again.isFinishing());
	}
}
