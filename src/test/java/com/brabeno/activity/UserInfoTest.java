/*
 * Checks UserInfoActivity against the StoreServer. setUp stores a logged-in user with a nickname
 * and QQ in both the UserInfo singleton and its database row, then builds the activity. commit
 * fills the two fields and clicks the title bar's commit button, and because results arrive later
 * the checks wait for the toast. The icon test feeds a picked image back through the activity
 * result to start an upload.
 */
package com.brabeno.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.brabeno.R;
import com.brabeno.TestSupport;
import com.brabeno.core.BrabenoApplication;
import com.brabeno.dbManager.UserInfoManager;
import com.brabeno.entity.UserInfo;
import com.brabeno.stub.StoreServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {
	private BrabenoApplication app;
	private StoreServer server;
	private UserInfoActivity activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		server = StoreServer.start();
		server.reset();
		app = TestSupport.app();
		app.initInfo();
		UserInfo user = UserInfo.getInstence(app);
		user.setUserName("13800138000");
		user.setPassword(StoreServer.md5Hex("123456"));
		user.setNickName("小布");
		user.setQq("10001");
		UserInfoManager.getInstence(app).update(user);
		activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
	}

	private static void waitForToast(String text) throws InterruptedException {
		TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Reads the first stored user afresh on each call, so it reflects writes made after the
	 * activity started.
	 */
	private UserInfo row() {
		return UserInfoManager.getInstence(app).queryList().get(0);
	}

	private void commit(String nick, String qq) {
		((EditText) activity.findViewById(R.id.nick_name_et)).setText(nick);
		((EditText) activity.findViewById(R.id.qq_et)).setText(qq);
		activity.findViewById(R.id.titlebar_commit).performClick();
	}

	@Test
	public void showsUserCommitsChangesRefusalStoresNothingAndOpensPasswordPage() throws Exception {
		assertEquals("小布", ((EditText) activity.findViewById(R.id.nick_name_et)).getText().toString());
		assertEquals("13800138000", ((TextView) activity.findViewById(R.id.user_name_tv)).getText().toString());
		assertEquals("10001", ((EditText) activity.findViewById(R.id.qq_et)).getText().toString());

		// A successful commit updates both the local row and the server's copy.
		commit("大布", "20002");
		waitForToast("修改成功");
		assertEquals("大布", row().getNickName());
		assertEquals("20002", row().getQq());
		assertEquals("大布", server.userNickName());
		assertEquals("20002", server.userQq());

		// Only the in-memory password hash is changed, which makes the server refuse the next
		// commit. The refusal must leave the local row and the server's values as they were.
		UserInfo.getInstence(app).setPassword(StoreServer.md5Hex("wrong"));
		commit("中布", "30003");
		waitForToast("用户名或密码错误");
		assertEquals("大布", row().getNickName());
		assertEquals("20002", row().getQq());
		assertEquals("大布", server.userNickName());

		activity.findViewById(R.id.modify_pw_layout).performClick();
		assertEquals(ModifyPasswordActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pickedIconIsUploadedAndItsUrlStored() throws Exception {
		// Tapping the icon row asks for an image with ACTION_GET_CONTENT and expects a result
		// back.
		activity.findViewById(R.id.icon_layout).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertTrue(pick.intent.getType().startsWith("image/"));

		byte[] png = Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
		// The bytes are written to a temp file so the returned result can point at them through a
		// file URI.
		File file = File.createTempFile("icon", ".png");
		file.deleteOnExit();
		Files.write(file.toPath(), png);
		// Returning RESULT_OK with the file URI as data starts the upload. waitFor then covers
		// both the server's record and the later database write.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		TestSupport.waitFor(() -> !server.uploadRecords().isEmpty() && row().getIcon() != null);

		Map<String, String> upload = server.uploadRecords().get(0);
		// The server records the uploaded size, which must equal the file's byte count. The url it
		// hands back is stored both in the row and in the singleton.
		assertEquals(String.valueOf(png.length), upload.get("size"));
		assertEquals("13800138000", upload.get("mobileNum"));
		assertEquals(upload.get("url"), row().getIcon());
		assertEquals(upload.get("url"), UserInfo.getInstence(app).getIcon());
	}
}
