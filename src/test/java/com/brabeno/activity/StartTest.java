/*
 * Checks where StartActivity leads and what the first start stores. startAndFollow launches it
 * with the launch intent, advances the main looper so that the hand-off runs, and returns the
 * activity it started. That is IntroActivity until the introduced flag is set in brabeno_info, and
 * MainActivity afterwards.
 */
package com.brabeno.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.jpush.android.api.JPushInterface;

import com.brabeno.TestSupport;
import com.brabeno.core.BrabenoApplication;
import com.brabeno.core.Config;
import com.brabeno.dbManager.LoadingTipManager;
import com.brabeno.entity.UserInfo;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private BrabenoApplication app;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = TestSupport.app();
	}

	private Intent startAndFollow() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class, TestSupport.launchIntent()).setup().get();
		// Advances the main looper's clock by two seconds, so that work posted with a delay of up
		// to that long runs before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(start.isFinishing());
		return shadowOf(start).getNextStartedActivity();
	}

	@Test
	public void firstStartFillsInfoAndOpensIntro() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("861234567890123");
		shadowOf(tm).setSubscriberId("460001234567890");

		Intent next = startAndFollow();

		assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
		UserInfo user = UserInfo.getInstence(app);
		assertEquals("861234567890123", user.getImei());
		assertEquals("460001234567890", user.getImsi());
		assertEquals("http://web.appstore.example/V305/main.html", Config.NEW_URL);
		// The expected tags are the last three, two and one digits of the device id and the first
		// five digits of the subscriber id.
		assertTrue(JPushInterface.getTags().containsAll(java.util.Arrays.asList("123", "23", "3", "46000")));
		// the bundled tips (ids 1 to 5) are stored on the first start
		for (int id = 1; id <= 5; id++)
			assertNotNull(LoadingTipManager.getInstence(app).query(id));
		assertTrue(app.isInitFinished());
	}

	@Test
	public void introducedStartOpensMain() {
		// commit writes synchronously, so the flag is stored before StartActivity reads it.
		app.getSharedPreferences("brabeno_info", Context.MODE_PRIVATE).edit().putBoolean("introduced", true).commit();

		Intent next = startAndFollow();

		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}
}
