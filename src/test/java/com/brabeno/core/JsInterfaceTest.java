/*
 * Calls each method of the JsInterface bridge on the Recommend page's WebView the way page script
 * would, and checks the screen, storage or toast that results. setUp stops any running
 * StoreServer, builds MainActivity over freshly initialised app info and takes the bridge from the
 * shown page. click swaps single quotes for double quotes so JSON can be written inline in Java
 * strings. Methods that change views finish on the main looper, so those tests idle it before
 * checking.
 */
package com.brabeno.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;

import com.umeng.fb.FeedbackAgent;
import com.brabeno.R;
import com.brabeno.TestSupport;
import com.brabeno.activity.ActivityDetailActivity;
import com.brabeno.activity.AppDetailTest;
import com.brabeno.activity.AppDetailActivity;
import com.brabeno.activity.BaseActivity;
import com.brabeno.activity.ClassifyActivity;
import com.brabeno.activity.CommentActivity;
import com.brabeno.activity.GameManageActivity;
import com.brabeno.activity.GetNoActivity;
import com.brabeno.activity.LoginActivity;
import com.brabeno.activity.MainActivity;
import com.brabeno.activity.SettingActivity;
import com.brabeno.activity.UserInfoActivity;
import com.brabeno.dbManager.GiftInfoManager;
import com.brabeno.dbManager.UserInfoManager;
import com.brabeno.entity.GiftInfo;
import com.brabeno.entity.UserInfo;
import com.brabeno.stub.StoreServer;
import com.brabeno.utils.DirProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JsInterfaceTest {
	/**
	 * Web root that the dialog test loads its page from.
	 */
	private static final String BASE = "http://web.appstore.example/V305/";
	private BrabenoApplication app;
	private MainActivity main;
	private WebView page;
	private JsInterface js;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		if (StoreServer.current() != null)
			StoreServer.current().stop(); // its update check would rewrite the game lists
		FeedbackAgent.reset();
		app = TestSupport.app();
		app.initInfo();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		page = app.getWebViews().get(1); // Recommend's shown page
		js = (JsInterface) shadowOf(page).getJavascriptInterface(""); // BaseFragment's bridge name
	}

	private void click(String json) {
		// Every single quote is replaced, so test JSON must not hold apostrophes inside values.
		js.click(json.replace('\'', '"'));
	}

	private SharedPreferences settings() {
		return app.getSharedPreferences("setting_data", Context.MODE_PRIVATE);
	}

	@Test
	public void pageDataCalls() throws Exception {
		// The three listed games come back from init in the download, update and install lists
		// respectively. getUpdateNum returns the update list's size as a string.
		AppDetailTest.listed(0, "com.example.game.racer", "101", 2, 0);
		AppDetailTest.listed(1, "com.example.game.guard", "102", 4, 0);
		AppDetailTest.listed(2, "com.example.game.gems", "103", 5, 0);
		JSONObject lists = new JSONObject(js.init());
		assertEquals("com.example.game.gems", lists.getJSONArray("installList").getJSONObject(0).getString("resPackagename"));
		assertEquals("com.example.game.guard", lists.getJSONArray("updateList").getJSONObject(0).getString("resPackagename"));
		assertEquals("com.example.game.racer", lists.getJSONArray("downloadList").getJSONObject(0).getString("resPackagename"));
		assertEquals("1", js.getUpdateNum());

		// userInfo reads the UserInfo singleton, so a nickname set in memory shows without a
		// database write.
		UserInfo.getInstence(app).setNickName("小布");
		assertEquals("小布", new JSONObject(js.userInfo()).getJSONObject("userInfo").getString("nickName"));
		GiftInfo gift = new GiftInfo();
		gift.setAcId(1);
		gift.setGiftNo("RACER-GIFT-0001");
		// activityInfo lists stored gifts with their gift numbers. getUnusedGiftNum returns the
		// stored preference count as a string.
		GiftInfoManager.getInstence(app).insert(gift);
		assertEquals("RACER-GIFT-0001", new JSONObject(js.activityInfo()).getJSONArray("activityInfoList").getJSONObject(0).getString("giftNo"));
		settings().edit().putInt("unused_gift_num", 2).commit();
		assertEquals("2", js.getUnusedGiftNum());
	}

	@Test
	public void dialogsShareFeedbackCopyAndState() {
		// The third argument scales the dialog width by the screen width. For example, 0.5 on a
		// 1080-pixel-wide display gives a 540-pixel dialog, as the cast to int truncates.
		js.dialog("活动规则", BASE + "rule.html", "0.5", "0.6");
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		int width = main.getResources().getDisplayMetrics().widthPixels;
		assertEquals((int) (width * 0.5f), dialog.getWindow().getAttributes().width);
		assertEquals(BASE + "rule.html", shadowOf((WebView) dialog.findViewById(R.id.webView)).getLastLoadedUrl());

		// setState stores the state in the user row and opens a dialog that loads Config.TIP_URL.
		js.setState("1");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, UserInfoManager.getInstence(app).queryList().get(0).getUserState());
		assertEquals(Config.TIP_URL, shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webView)).getLastLoadedUrl());

		// share wraps a text-sharing intent in a chooser, and the text sits in the inner intent's
		// EXTRA_TEXT.
		js.share("一起玩");
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("一起玩", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		js.feedback();
		assertEquals(1, FeedbackAgent.getOpenCount());
		// copy puts the text on the clipboard and confirms with a toast.
		js.copy("RACER-GIFT-0002");
		assertEquals("RACER-GIFT-0002", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveDataFlowReloadAndPageFinish() {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		main.getSupportFragmentManager().executePendingTransactions();
		WebView me = (WebView) app.get("meWebView");
		js.addSaveDataFlow("2.5");
		shadowOf(Looper.getMainLooper()).idle();
		// The amount is parsed and stored as a float, then passed back to the Me page as a quoted
		// argument.
		assertEquals(2.5f, UserInfoManager.getInstence(app).queryList().get(0).getSaveDataFlow(), 0f);
		assertEquals("javascript:updateSaveDataFlow('2.5')", shadowOf(me).getLastLoadedUrl());

		// After a load error, reload loads the failed page's URL again.
		shadowOf(page).getWebViewClient().onReceivedError(page, -2, "offline", Config.NEW_URL);
		js.reload();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Config.NEW_URL, shadowOf(page).getLastLoadedUrl());

		// onPageStarted leaves the WebView hidden until onPageFinish shows it and hides the
		// loading layout.
		shadowOf(page).getWebViewClient().onPageStarted(page, Config.NEW_URL, null);
		View loading = ((View) page.getParent()).findViewById(R.id.loading_layout);
		assertEquals(View.GONE, page.getVisibility());
		js.onPageFinish();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, page.getVisibility());
		assertEquals(View.GONE, loading.getVisibility());
	}

	@Test
	public void clickTypesThatOpenScreens() {
		// A count of 3 is set first, so the final check shows that one of these clicks resets it
		// to 0.
		settings().edit().putInt("unused_gift_num", 3).commit();
		// Each row holds the JSON to send and the activity expected to start, then pairs of extra
		// name and expected string value. Rows without a type go to moreComment instead of click.
		// Type 15 passes its url through unless the title is the my-gift one, which loads
		// Config.MY_GIFT_URL instead.
		Object[][] opens = {
				{ "{'type':2,'resId':'101','resName':'疯狂赛车','url':'d'}", AppDetailActivity.class, "id", "101", "name", "疯狂赛车", "url", "d" },
				{ "{'type':4,'name':'角色扮演','hotUrl':'h','newUrl':'n'}", ClassifyActivity.class, "name", "角色扮演", "hotUrl", "h", "newUrl", "n" },
				{ "{'type':7}", GameManageActivity.class }, { "{'type':8}", SettingActivity.class }, { "{'type':9}", UserInfoActivity.class },
				{ "{'type':10}", BaseActivity.class, "title", "关于我们", "url", Config.ABOUT_URL },
				{ "{'type':11}", LoginActivity.class, "url", Config.REGISTER_URL },
				{ "{'type':12,'title':'礼包','url':'g'}", ActivityDetailActivity.class, "title", "礼包", "url", "g" },
				{ "{'type':13,'acId':'1'}", GetNoActivity.class, "acId", "1" },
				{ "{'type':14,'title':'要闻','url':'i'}", ActivityDetailActivity.class, "title", "要闻", "url", "i" },
				{ "{'type':15,'title':'专题','url':'t'}", ActivityDetailActivity.class, "title", "专题", "url", "t" },
				{ "{'type':15,'title':'我的礼包','url':'t'}", ActivityDetailActivity.class, "url", Config.MY_GIFT_URL },
				{ "{'allUrl':'a','goodUrl':'g','badUrl':'b','commentUrl':'c','resIcons':'i','resPackagename':'p'}", CommentActivity.class,
						"allUrl", "a", "goodUrl", "g", "badUrl", "b", "commentUrl", "c", "resIcons", "i", "resPackagename", "p" } };
		for (Object[] o : opens) {
			String json = (String) o[0];
			if (json.contains("type"))
				click(json);
			else
				js.moreComment(json.replace('\'', '"'));
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(json, ((Class<?>) o[1]).getName(), next.getComponent().getClassName());
			// Extras start at index 2 in name/value pairs, so a row holding only a class checks no
			// extras.
			for (int i = 2; i < o.length; i += 2)
				assertEquals(json, o[i + 1], next.getStringExtra((String) o[i]));
		}
		assertEquals(0, settings().getInt("unused_gift_num", -1));

		// Type 16 starts LoginActivity for a result with request code 1, flag 1 and the register
		// URL.
		click("{'type':16}");
		IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1, login.requestCode);
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals("1", login.intent.getStringExtra("flag"));
		assertEquals(Config.REGISTER_URL, login.intent.getStringExtra("url"));
	}

	@Test
	public void clickTypesThatAct() {
		// Type 1 queues a download in the DownloadQueue and records the game in the download list.
		// Type 5 with the same id stops it.
		click("{'type':1,'resPackagename':'com.example.game.racer','resId':'101','resLocation':'http://apk.appstore.example:8080/mystore/apk/racer.apk','resIcons':'i','resName':'疯狂赛车'}");
		assertTrue(DownloadQueue.getInstence().isDownloading("101"));
		assertEquals("疯狂赛车", GameListManage.getInstence(app).getDownloadAppInfo("101").getResName());
		click("{'type':5,'resId':'101'}");
		assertFalse(DownloadQueue.getInstence().isDownloading("101"));
		// With guard listed as here, type 1 does not queue it and shows the ready-to-install
		// toast.
		AppDetailTest.listed(0, "com.example.game.guard", "102", 1, 0);
		click("{'type':1,'resPackagename':'com.example.game.guard','resId':'102','resLocation':'l','resIcons':'i','resName':'星际守卫'}");
		assertEquals("已经下载完成，请点击安装！", ShadowToast.getTextOfLatestToast());
		assertFalse(DownloadQueue.getInstence().isDownloading("102"));

		// Type 3 starts the launcher activity of an installed package. For a package without one
		// it shows a toast.
		ComponentName launcher = AppDetailTest.launcher("p.open");
		click("{'type':3,'resPackagename':'p.open'}");
		assertEquals(launcher, shadowOf(main).getNextStartedActivity().getComponent());
		click("{'type':3,'resPackagename':'p.none'}");
		assertEquals("无法打开该应用", ShadowToast.getTextOfLatestToast());

		// Type 6 starts ACTION_VIEW on resName_resId.apk in the download directory. For example,
		// 疯狂赛车 and 101 give 疯狂赛车_101.apk.
		click("{'type':6,'resName':'疯狂赛车','resId':'101'}");
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(DirProvider.getInstance().getDownloadDir() + "疯狂赛车_101.apk", install.getData().getPath());
		// A resName with parent-directory segments, which would name a file outside the download
		// directory, starts nothing.
		click("{'type':6,'resName':'../../evil','resId':'1'}");
		assertNull(shadowOf(app).getNextStartedActivity());

		// Type 17 shows its text as a toast.
		click("{'type':17,'text':'礼包已领取'}");
		assertEquals("礼包已领取", ShadowToast.getTextOfLatestToast());
	}
}
