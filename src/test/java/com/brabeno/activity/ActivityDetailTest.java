/*
 * Checks the activity detail page. Its bottom bar should follow a game's entry in GameListManage
 * and start the installer for a finished download. Copying a code should fill the clipboard and
 * show a toast, and an activity result should decide whether a privilege dialog with a web page
 * appears.
 */
package com.brabeno.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.brabeno.R;
import com.brabeno.TestSupport;
import com.brabeno.core.BrabenoApplication;
import com.brabeno.core.Config;
import com.brabeno.core.GameListManage;
import com.brabeno.entity.AppInfo;
import com.brabeno.stub.StoreServer;
import com.brabeno.utils.DirProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityDetailTest {
	private BrabenoApplication app;
	private ActivityDetailActivity page;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		// Without a running server, no network answer can change the game lists during the test.
		if (StoreServer.current() != null)
			StoreServer.current().stop();
		app = TestSupport.app();
		app.initInfo();
		Intent intent = new Intent(app, ActivityDetailActivity.class).putExtra("title", "礼包")
				.putExtra("url", "http://web.appstore.example/V305/gift.html?acid=1");
		page = Robolectric.buildActivity(ActivityDetailActivity.class, intent).setup().get();
	}

	@Test
	public void barShowsListedStateAndInstalls() {
		AppInfo done = new AppInfo();
		done.setResPackagename("com.example.game.racer");
		done.setResId("101");
		done.setResName("疯狂赛车");
		done.setDownState(Config.downloadComplete);
		// List 0 holds download entries; state downloadComplete is what makes the bar read "安装".
		GameListManage.getInstence(app).getList(0).add(done);

		// The product JSON is passed in directly instead of coming from the page; idling runs the
		// UI updates it posts.
		page.getAppInfo(AppDetailTest.productJson("com.example.game.racer", "101", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, page.findViewById(R.id.bottom_layout).getVisibility());
		assertEquals("安装", ((TextView) page.findViewById(R.id.down_text)).getText().toString());
		page.findViewById(R.id.down_layout).performClick();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The installer is pointed at resName_resId.apk in the download directory, the same name
		// pattern that PackageUtil.getDownFile splits back apart.
		assertEquals(DirProvider.getInstance().getDownloadDir() + "疯狂赛车_101.apk", install.getData().getPath());
	}

	@Test
	public void copyAndPrivilegeDialogOnResultOne() {
		page.copy("RACER-GIFT-0001");
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("RACER-GIFT-0001", clip.getText().toString());
		assertEquals("兑换码已复制到粘贴板", ShadowToast.getTextOfLatestToast());

		Dialog before = ShadowDialog.getLatestDialog();
		shadowOf(page).callOnActivityResult(1, 0, null);
		// Result code 0 on request 1 opens no new dialog, so the latest dialog is still the one
		// seen before.
		assertSame(before, ShadowDialog.getLatestDialog());
		shadowOf(page).callOnActivityResult(1, 1, null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("获取特权成功", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		// The WebView shadow records the last URL loaded, which shows the dialog opened
		// Config.TIP_URL.
		assertEquals(Config.TIP_URL, shadowOf((WebView) dialog.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
