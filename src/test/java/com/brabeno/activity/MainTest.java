/*
 * Checks MainActivity's tab host, the Recommend fragment's title words and pages, and the title
 * bar's download badge and buttons. The application holds the shared WebView list that the
 * fragments load into, so tests read page URLs through app rather than through the views. Each
 * page is loaded when it is first shown, not at setup. For that reason assertions pair a tab or
 * title change with an idle of the main looper before reading the last loaded URL.
 */
package com.brabeno.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.brabeno.R;
import com.brabeno.TestSupport;
import com.brabeno.core.BrabenoApplication;
import com.brabeno.core.Config;
import com.brabeno.core.GameListManage;
import com.brabeno.entity.AppInfo;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private BrabenoApplication app;

	@Before
	public void setUp() throws Exception {
		// Singletons are cleared before initInfo so that no game list or user state carries over
		// from another test.
		TestSupport.resetSingletons();
		app = TestSupport.app();
		app.initInfo();
	}

	@Test
	public void tabsShowTheirFragmentsAndTitleWordsLoadPagesOnce() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
		FragmentManager fm = main.getSupportFragmentManager();
		Fragment recommend = fm.findFragmentByTag("Recommend");
		assertEquals("Recommend", tabHost.getCurrentTabTag());
		assertTrue(recommend.isVisible());

		// Recommend opens on its second page (精品): only that page's URL is loaded
		List<WebView> pages = app.getWebViews();
		assertEquals(Config.NEW_URL, shadowOf(pages.get(1)).getLastLoadedUrl());
		assertNull(shadowOf(pages.get(0)).getLastLoadedUrl());

		// Clicking the first title word moves the pager to page 0. The idle runs the queued
		// main-thread work before the page's URL and the title colour are checked.
		recommend.getView().findViewById(R.id.zhuanti).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((ViewPager) recommend.getView().findViewById(R.id.vPager)).getCurrentItem());
		assertEquals(Config.TOPIC_URL, shadowOf(pages.get(0)).getLastLoadedUrl());
		assertEquals(main.getResources().getColor(R.color.title_selected),
				((TextView) recommend.getView().findViewById(R.id.zhuanti)).getCurrentTextColor());

		// Switching to tab 1 hides Recommend rather than removing it. The Classification page's
		// URL appears at index 3 of the shared list.
		tabHost.setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fm.findFragmentByTag("Classification").isVisible());
		assertTrue(recommend.isHidden());
		assertEquals(Config.SINGLE_URL, shadowOf(app.getWebViews().get(3)).getLastLoadedUrl());

		// For the Me tab, executePendingTransactions runs the fragment commit so that meWebView is
		// registered in app and its page is loaded. Only after idling does the queued
		// javascript:updateNum() call replace it as the last URL.
		tabHost.setCurrentTab(3);
		fm.executePendingTransactions();
		WebView me = (WebView) app.get("meWebView");
		assertEquals(Config.ME_URL, shadowOf(me).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:updateNum()", shadowOf(me).getLastLoadedUrl());
		assertTrue(fm.findFragmentByTag("Me").isVisible());
		assertEquals(View.GONE, main.findViewById(R.id.title_layout).getVisibility());
	}

	@Test
	public void badgeCountsDownloadsAndTitleButtonsOpenTheirScreens() {
		// An in-progress game in download list 0 is what makes the badge read 1. It is added
		// before the activity is built because the badge already shows its count right after
		// setup.
		AppInfo running = new AppInfo();
		running.setResId("101");
		running.setResPackagename("com.example.game.racer");
		running.setDownState(Config.downInProgress);
		GameListManage.getInstence(app).getList(0).add(running);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView badge = (TextView) main.findViewById(R.id.titlebar_download_num);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());

		// Pausing the game and sending message 0 to the main handler makes the badge recount. A
		// paused download is not counted, so the badge hides.
		running.setDownState(Config.downLoadPause);
		app.getMainHandler().sendEmptyMessage(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, badge.getVisibility());

		main.findViewById(R.id.titlebar_search).performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.titlebar_download).performClick();
		assertEquals(GameManageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
