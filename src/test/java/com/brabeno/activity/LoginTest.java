/*
 * Tests LoginActivity's bridge callbacks skipTo and onLogin. skipTo swaps the register and login
 * pages. onLogin stores the user from the customer JSON and tells the Me page to refresh through
 * javascript:updateInfo(). Without a flag it leaves the other pages alone and returns the canceled
 * result. With flag "1" it reloads every registered page once, stores user state 1 and returns
 * result 1. setUp shows MainActivity's fourth tab so that the Me WebView exists.
 */
package com.brabeno.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TabHost;

import com.brabeno.R;
import com.brabeno.TestSupport;
import com.brabeno.core.BrabenoApplication;
import com.brabeno.core.Config;
import com.brabeno.dbManager.UserInfoManager;
import com.brabeno.entity.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * The JSON maps customerId to id, customerName to nickname, customerPassword to password,
	 * customerMobileNum to user name, customerQqNum to qq and customerImg to icon.
	 */
	private static final String JSON = "{\"customerId\":\"7\",\"customerName\":\"小布\",\"customerPassword\":\"e10adc\","
			+ "\"customerMobileNum\":\"13800138000\",\"customerQqNum\":\"10001\",\"customerImg\":\"http://x/i.png\"}";
	private BrabenoApplication app;
	private WebView me, page;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = TestSupport.app();
		app.initInfo();
		// the Me page and the other pages live in MainActivity's tabs
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		// The pending transactions are run so that the tab's fragment is attached now, and the
		// looper is idled so that its page registers with the app.
		main.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		me = (WebView) app.get("meWebView");
		// The first registered page is watched to prove a login without a flag reloads nothing.
		page = app.getWebViews().get(0);
	}

	private LoginActivity start(String flag) {
		Intent intent = new Intent(app, LoginActivity.class).putExtra("url", Config.REGISTER_URL).putExtra("flag", flag);
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	@Test
	public void skipToLoadsPagesAndLoginStoresUserTellsMePageAndFinishes() {
		LoginActivity login = start(null);
		WebView web = (WebView) login.findViewById(R.id.webView);
		assertEquals(Config.REGISTER_URL, shadowOf(web).getLastLoadedUrl());
		// Each switch is posted, so the looper is idled before the loaded URL is read.
		login.skipTo("login");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Config.LOGIN_URL, shadowOf(web).getLastLoadedUrl());
		login.skipTo("register");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Config.REGISTER_URL, shadowOf(web).getLastLoadedUrl());

		login.onLogin(JSON);
		shadowOf(Looper.getMainLooper()).idle();
		UserInfo row = UserInfoManager.getInstence(app).queryList().get(0);
		assertEquals("7", row.getId());
		assertEquals("小布", row.getNickName());
		assertEquals("e10adc", row.getPassword());
		assertEquals("13800138000", row.getUserName());
		assertEquals("10001", row.getQq());
		assertEquals("http://x/i.png", row.getIcon());
		// Without a flag the stored user state is 0.
		assertEquals(0, row.getUserState());
		assertEquals("javascript:updateInfo()", shadowOf(me).getLastLoadedUrl());
		assertEquals(0, shadowOf(page).getReloadInvocations());
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
	}

	@Test
	public void loginWithFlagOneReloadsPagesSetsStateAndReturnsOne() {
		LoginActivity login = start("1");
		login.onLogin(JSON);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.getWebViews().size() > 0);
		for (WebView w : app.getWebViews())
			assertEquals(1, shadowOf(w).getReloadInvocations());
		assertEquals(1, UserInfoManager.getInstence(app).queryList().get(0).getUserState());
		assertEquals("javascript:updateInfo()", shadowOf(me).getLastLoadedUrl());
		assertTrue(login.isFinishing());
		assertEquals(1, shadowOf(login).getResultCode());
	}
}
