/*
 * Exercises ModifyPasswordActivity against the StoreServer. setUp stores a logged-in user whose
 * password is kept as an MD5 hex string. submit fills the three fields and clicks commit. Local
 * checks answer at once with a toast, while server answers arrive later, so waitForToast polls
 * until the expected text shows.
 */
package com.brabeno.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.brabeno.R;
import com.brabeno.TestSupport;
import com.brabeno.dbManager.UserInfoManager;
import com.brabeno.entity.UserInfo;
import com.brabeno.stub.StoreServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModifyPasswordTest {
	/**
	 * Form path that a password change posts to; used to count and read the forms the server
	 * received.
	 */
	private static final String URL = "userV3/userPasswordChange.do";
	private StoreServer server;
	private ModifyPasswordActivity activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		server = StoreServer.start();
		server.reset();
		TestSupport.app().initInfo(); // the SIM reports no line number
		UserInfo user = UserInfo.getInstence(TestSupport.app()); // logged in as LoginActivity.onLogin stores it
		user.setUserName("13800138000");
		user.setPassword(StoreServer.md5Hex("123456"));
		UserInfoManager.getInstence(TestSupport.app()).update(user);
		activity = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
	}

	private void submit(String current, String modify, String confirm) {
		((EditText) activity.findViewById(R.id.current_pw_et)).setText(current);
		((EditText) activity.findViewById(R.id.modify_pw_et)).setText(modify);
		((EditText) activity.findViewById(R.id.comfirm_pw_et)).setText(confirm);
		activity.findViewById(R.id.titlebar_commit).performClick();
	}

	private static void waitForToast(String text) throws InterruptedException {
		TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void invalidInputIsRefusedWithoutAsking() {
		// Each row holds current, new and confirm passwords plus the expected toast. The rows
		// cover empty fields, lengths of 5 and 33 just outside the 6 to 32 range, and a mismatched
		// confirm.
		String[][] cases = { { "", "654321", "654321", "密码不能为空！" }, { "123456", "", "", "密码不能为空！" },
				{ "123456", "12345", "12345", "密码必须为6-32位字符！" },
				{ "123456", "a".repeat(33), "a".repeat(33), "密码必须为6-32位字符！" },
				{ "123456", "654321", "654322", "确认密码不匹配！" } };
		for (String[] c : cases) {
			submit(c[0], c[1], c[2]);
			// The new password is the assertion message, so a failing row is identified in the
			// report.
			assertEquals(c[1], c[3], ShadowToast.getTextOfLatestToast());
		}
		// None of the refused cases may reach the server.
		assertTrue(server.formsPostedTo(URL).isEmpty());
	}

	@Test
	public void serverAnswersAreShown() throws Exception {
		submit("000000", "654321", "654321");
		waitForToast("原密码错误");
		// A wrong current password leaves the server's stored hash unchanged.
		assertEquals(StoreServer.md5Hex("123456"), server.userPasswordMd5());

		submit("123456", "654321", "654321");
		waitForToast("密码修改成功");
		assertEquals(StoreServer.md5Hex("654321"), server.userPasswordMd5());
		// The successful change is the second form posted (index 1), after the refused one. It
		// carries the stored user name as mobileNum, and the new hash is also written to the local
		// user row.
		assertEquals("13800138000", server.formsPostedTo(URL).get(1).get("mobileNum"));
		assertEquals(StoreServer.md5Hex("654321"),
				UserInfoManager.getInstence(TestSupport.app()).queryList().get(0).getPassword());

		// With the server stopped the request fails, and the activity shows its failure toast.
		server.stop();
		submit("654321", "abcdef", "abcdef");
		waitForToast("修改失败");
	}
}
