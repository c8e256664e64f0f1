/*
 * Covers the start-up work of BrabenoApplication.initInfo against the StoreServer: storing loading
 * tips, the update check over installed games, and the statistics it reports. install registers a
 * package with Robolectric's package manager so the update check sees it. packages turns a list of
 * AppInfo into a sorted set of package names, so lists can be compared without regard to order.
 * Some steps finish at once and others only after the server replies, so tests poll with waitFor.
 */
package com.brabeno.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import com.brabeno.TestSupport;
import com.brabeno.dbManager.AppInfoManager;
import com.brabeno.dbManager.LoadingTipManager;
import com.brabeno.entity.AppInfo;
import com.brabeno.entity.LoadingTip;
import com.brabeno.stub.StoreServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitInfoTest {
	private BrabenoApplication app;

	@Before
	public void setUp() throws Exception {
		StoreServer.start().reset();
		TestSupport.resetSingletons();
		app = TestSupport.app();
	}

	private void install(String pkg, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// Sets no ApplicationInfo flags, the system flag included.
		info.applicationInfo.flags = 0;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private static Set<String> packages(List<AppInfo> apps) {
		return apps.stream().map(AppInfo::getResPackagename).collect(Collectors.toCollection(TreeSet::new));
	}

	@Test
	public void firstStartStoresBundledTipsThenServerTipsOverwritingSameIds() throws Exception {
		LoadingTipManager tips = LoadingTipManager.getInstence(app);
		app.initInfo();
		for (int id = 1; id <= 5; id++)
			assertNotNull(tips.query(id));
		// a tip 6 already stored before the server's answer arrives must be overwritten, not doubled
		LoadingTip stale = new LoadingTip();
		stale.setId(6);
		stale.setContent("old");
		tips.insert(stale);

		// Tip 7 appearing shows that the server's tips have been stored. The distinct-id count
		// then proves each id is held once, including the pre-inserted 6.
		TestSupport.waitFor(() -> tips.query(7) != null);
		List<LoadingTip> stored = tips.queryList();
		assertEquals(stored.size(), stored.stream().map(LoadingTip::getId).distinct().count());
		// Expected contents come from the same data file the StoreServer serves. Only ids above 5
		// are compared, since 1 to 5 are the bundled tips checked above.
		JsonNode data = new ObjectMapper().readTree(new File(StoreServer.current().stubsDir(), "store-data.json"));
		for (JsonNode t : data.path("tips"))
			if (t.path("id").asInt() > 5)
				assertEquals(t.path("content").asText(), tips.query(t.path("id").asInt()).getContent());
	}

	@Test
	public void updateCheckFillsUpdateAndInstalledListsAndSkipsNotUpdate() throws Exception {
		// The assertions expect list 1, the update list, to hold only racer at version 1, and list
		// 2, the installed list, to hold both store games. The third package is in neither list.
		install("com.example.game.racer", 1);
		install("com.example.game.gems", 5);
		install("com.example.other", 1);
		app.initInfo();
		GameListManage games = GameListManage.getInstence(app);
		// List 2 filling shows that the update check's answer has arrived.
		TestSupport.waitFor(() -> games.getList(2).size() > 0);
		assertEquals(Set.of("com.example.game.racer"), packages(games.getList(1)));
		assertEquals(Set.of("com.example.game.racer", "com.example.game.gems"), packages(games.getList(2)));
		AppInfoManager db = AppInfoManager.getInstence(app);
		// The in-memory lists must match the database rows stored under the update and installed
		// states.
		assertEquals(packages(games.getList(1)), packages(db.queryAppListByState(Config.update)));
		assertEquals(packages(games.getList(2)), packages(db.queryAppListByState(Config.installed)));
		AppInfo racer = games.getList(1).get(0);
		assertEquals("101", racer.getResId());
		assertEquals(Config.update, racer.getDownState().intValue());

		// the user chose not to update racer: a later check leaves it out
		AppInfo notUpdate = new AppInfo();
		notUpdate.setResPackagename("com.example.game.racer");
		notUpdate.setDownState(Config.notUpdate);
		db.insert(notUpdate);
		TestSupport.resetSingletons();
		app.initInfo();
		GameListManage again = GameListManage.getInstence(app);
		// Right after initInfo, racer is still in list 1. Once the check answers, racer is dropped
		// and its update row is removed, while both installed games stay.
		assertEquals(1, again.getList(1).size());
		TestSupport.waitFor(() -> again.getList(1).isEmpty());
		assertTrue(AppInfoManager.getInstence(app).queryAppListByState(Config.update).isEmpty());
		assertEquals(2, again.getList(2).size());
	}

	@Test
	public void selfCountAndDownloadRecordsReachTheServer() throws Exception {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("861234567890123");
		app.initInfo();
		// setDownloadRecord reports one download with its resource id and version. Both reports
		// carry the device id set on the telephony shadow.
		app.setDownloadRecord("101", "1.3");
		StoreServer server = StoreServer.current();
		TestSupport.waitFor(() -> !server.selfCountRecords().isEmpty() && !server.downloadRecords().isEmpty());
		assertEquals("861234567890123", server.selfCountRecords().get(0).get("imei"));
		Map<String, String> download = server.downloadRecords().get(0);
		assertEquals("861234567890123", download.get("imei"));
		assertEquals("101", download.get("resId"));
		assertEquals("1.3", download.get("version"));
	}
}
