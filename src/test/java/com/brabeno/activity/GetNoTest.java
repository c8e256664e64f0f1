/*
 * Tests GetNoActivity, which asks the stub for a gift code for the activity id in the "acId"
 * extra. On success it shows the code and stores it, and it raises the unused gift count. It also
 * shows the "flagPoint" marker that MainActivity registers with the app. When no code can be
 * given, the server's message is shown. When the server is down, it toasts and finishes.
 */
package com.brabeno.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.brabeno.R;
import com.brabeno.TestSupport;
import com.brabeno.core.BrabenoApplication;
import com.brabeno.dbManager.GiftInfoManager;
import com.brabeno.entity.GiftInfo;
import com.brabeno.stub.StoreServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GetNoTest {
	private BrabenoApplication app;

	@Before
	public void setUp() throws Exception {
		StoreServer.start().reset();
		TestSupport.resetSingletons();
		app = TestSupport.app();
		app.initInfo();
	}

	private GetNoActivity getNo(String acId) {
		return Robolectric.buildActivity(GetNoActivity.class, new Intent(app, GetNoActivity.class).putExtra("acId", acId))
				.setup().get();
	}

	@Test
	public void codeIsShownStoredCountedAndFlagsTheMeTab() throws Exception {
		// MainActivity is built only so that the app holds the "flagPoint" view for the Me tab.
		Robolectric.buildActivity(MainActivity.class).setup();
		View flag = (View) app.get("flagPoint");
		assertEquals(View.GONE, flag.getVisibility());
		SharedPreferences sp = app.getSharedPreferences("setting_data", Context.MODE_PRIVATE);
		// Seeded at 2 so that the single new code must raise it to 3.
		sp.edit().putInt("unused_gift_num", 2).commit();

		GetNoActivity activity = getNo("1");
		TextView no = (TextView) activity.findViewById(R.id.no_tv);
		TestSupport.waitFor(() -> no.length() > 0);

		// The stub records each code it hands out together with the acid asked for.
		Map<String, String> given = StoreServer.current().giftRecords().get(0);
		assertEquals("1", given.get("acid"));
		assertEquals(given.get("code"), no.getText().toString());
		List<GiftInfo> stored = GiftInfoManager.getInstence(app).queryList();
		assertEquals(1, stored.size());
		// The stored acId is a number, so the "1" extra is kept as 1.
		assertEquals(1, stored.get(0).getAcId());
		assertEquals(given.get("code"), stored.get(0).getGiftNo());
		assertEquals(3, sp.getInt("unused_gift_num", 0));
		assertEquals(View.VISIBLE, flag.getVisibility());
	}

	@Test
	public void activityWithoutCodesShowsTheServersMessage() throws Exception {
		GetNoActivity activity = getNo("2");
		TextView tip = (TextView) activity.findViewById(R.id.tip_tv);
		TestSupport.waitFor(() -> tip.getVisibility() == View.VISIBLE);

		// Asks the stub directly for activity 2, so the expected message is taken from the stub
		// rather than copied into the test.
		HttpRequest ask = HttpRequest.newBuilder(URI.create(StoreServer.SERVICE_URL + "activityV3/getActivityItemById.do"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("acid=2"))
				.build();
		String answer = HttpClient.newHttpClient().send(ask, HttpResponse.BodyHandlers.ofString()).body();
		assertEquals(new JSONObject(answer).getString("message"), tip.getText().toString());
		// Nothing may be stored when no code was given.
		assertTrue(GiftInfoManager.getInstence(app).queryList().isEmpty());
	}

	@Test
	public void serverDownToastsAndFinishes() throws Exception {
		// Stopped before the activity starts, so its first request fails.
		StoreServer.current().stop();
		GetNoActivity activity = getNo("1");
		TestSupport.waitFor(activity::isFinishing);
		assertEquals("网络连接失败，请检查网络！", ShadowToast.getTextOfLatestToast());
	}
}
