/*
 * Personal settings screen built on the shared UserInfo instance. onCreate fills the fields from
 * it. The commit button sends the nickname and QQ through modifyUserInfo. The icon row opens an
 * image picker, copies the chosen image with copyToUserDir and sends it with uploadIcon. After
 * each server success the change is written into userInfo, saved with UserInfoManager.update and
 * pushed to the "me" page through updateMePage. Results are shown as toasts.
 */
package com.brabeno.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.http.AbRequestParams;
import com.umeng.analytics.MobclickAgent;
import com.brabeno.R;
import com.brabeno.core.AsyncBitmapLoader;
import com.brabeno.core.BrabenoApplication;
import com.brabeno.core.HttpClient;
import com.brabeno.dbManager.UserInfoManager;
import com.brabeno.entity.UserInfo;
import com.brabeno.myListener.FileUploadListener;
import com.brabeno.myListener.HttpResponseListener;
import com.brabeno.utils.DirProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * 个人设置：显示用户信息，修改昵称、QQ、头像，进入修改密码
 */
public class UserInfoActivity extends Activity implements View.OnClickListener {
	/**
	 * Request code for the image picker; onActivityResult checks it to recognise the picker's
	 * result.
	 */
	private static final int PICK_ICON = 1;

	private BrabenoApplication application;
	private UserInfo userInfo;
	private TextView title, user_name_tv;
	private ImageView back, commit_bt, user_photo;
	private EditText nick_name_et, qq_et;
	private LinearLayout icon_layout, modify_pw_layout;
	private AsyncBitmapLoader asyncBitmapLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_user_info);
		application = (BrabenoApplication) getApplication();
		userInfo = UserInfo.getInstence(this);
		asyncBitmapLoader = new AsyncBitmapLoader();

		title = (TextView) findViewById(R.id.title_text);
		back = (ImageView) findViewById(R.id.title_button);
		commit_bt = (ImageView) findViewById(R.id.titlebar_commit);
		user_photo = (ImageView) findViewById(R.id.user_photo);
		user_name_tv = (TextView) findViewById(R.id.user_name_tv);
		nick_name_et = (EditText) findViewById(R.id.nick_name_et);
		qq_et = (EditText) findViewById(R.id.qq_et);
		icon_layout = (LinearLayout) findViewById(R.id.icon_layout);
		modify_pw_layout = (LinearLayout) findViewById(R.id.modify_pw_layout);

		title.setText("个人设置");
		nick_name_et.setText(userInfo.getNickName());
		qq_et.setText(userInfo.getQq());
		user_name_tv.setText(userInfo.getUserName());
		showIcon(userInfo.getIcon());

		back.setOnClickListener(this);
		commit_bt.setOnClickListener(this);
		icon_layout.setOnClickListener(this);
		modify_pw_layout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// All four clickable views share this listener and are told apart by view id.
		switch (v.getId()) {
		case R.id.title_button:
			finish();
			break;
		case R.id.titlebar_commit:
			// Both values are trimmed first, so a nickname made only of spaces counts as empty.
			modifyUserInfo(nick_name_et.getText().toString().trim(), qq_et.getText().toString().trim());
			break;
		case R.id.icon_layout:
			// ACTION_GET_CONTENT with an image type lets a picker app return a content URI, which
			// is later read through the content resolver.
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			startActivityForResult(pick, PICK_ICON);
			break;
		case R.id.modify_pw_layout:
			startActivity(new Intent(this, ModifyPasswordActivity.class));
			break;
		}
	}

	/**
	 * A null or empty URL shows the launcher icon without calling the loader. Otherwise a cached
	 * bitmap is shown at once. On a miss the placeholder stays until the loader's callback sets
	 * the downloaded bitmap on user_photo.
	 */
	private void showIcon(String url) {
		if (url == null || url.equals("")) {
			user_photo.setImageResource(R.drawable.ic_launcher);
			return;
		}
		Bitmap bitmap = asyncBitmapLoader.loadBitmap(user_photo, url, new AsyncBitmapLoader.ImageCallBack() {
			@Override
			public void imageLoad(ImageView imageView, Bitmap bitmap) {
				imageView.setImageBitmap(bitmap);
			}
		});
		if (bitmap == null)
			user_photo.setImageResource(R.drawable.ic_launcher);
		else
			user_photo.setImageBitmap(bitmap);
	}

	/**
	 * 提交昵称和QQ，服务器返回成功后保存
	 */
	private void modifyUserInfo(final String nickName, final String qq) {
		// Checked before building any request, so an empty nickname never reaches the server.
		if (nickName.equals("")) {
			showToast("昵称不能为空！");
			return;
		}
		AbRequestParams params = new AbRequestParams();
		// The request carries the stored user name as mobileNum and the stored password, together
		// with the new values.
		params.put("mobileNum", userInfo.getUserName());
		params.put("password", userInfo.getPassword());
		params.put("nickName", nickName);
		params.put("qq", qq);
		HttpClient httpClient = new HttpClient(this);
		httpClient.setDebug(true);
		httpClient.post(HttpClient.MODIFY_USERINFO_URL, params, new HttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				Log.d("brabenoHTTP", content);
				try {
					JSONObject jsonRes = new JSONObject(content);
					// Local data changes only when the server's "state" is 1, and the server's
					// "message" is shown either way. A body that is not JSON, or one missing a
					// key, throws into the catch and shows the generic failure toast.
					if (jsonRes.getInt("state") == 1) {
						userInfo.setNickName(nickName);
						userInfo.setQq(qq);
						UserInfoManager.getInstence(UserInfoActivity.this).update(userInfo);
						updateMePage();
					}
					showToast(jsonRes.getString("message"));
				} catch (Exception e) {
					e.printStackTrace();
					showToast("修改失败");
				}
			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				showToast("修改失败");
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returns early for other request codes, a cancelled picker, or a result without a URI.
		if (requestCode != PICK_ICON || resultCode != RESULT_OK || data == null || data.getData() == null)
			return;
		// The picked content is copied to a local file first because uploadIcon takes a File, not
		// a URI.
		File iconFile = copyToUserDir(data.getData());
		if (iconFile == null) {
			showToast("读取图片失败");
			return;
		}
		uploadIcon(iconFile, new FileUploadListener() {
			@Override
			public void onSuccess(String result) {
				// result is the icon address taken from the server's "url" field. It replaces the
				// old icon, is saved to the database, shown on screen and sent to the me page.
				userInfo.setIcon(result);
				UserInfoManager.getInstence(UserInfoActivity.this).update(userInfo);
				showIcon(result);
				updateMePage();
				showToast("头像修改成功");
			}

			@Override
			public void onFailure(String error) {
				showToast(error);
			}
		});
	}

	/**
	 * Copies the picked content into a new file named icon_ plus the current milliseconds plus
	 * .png in DirProvider's user directory; the name always ends in .png whatever the source
	 * format. Any exception returns null, and the caller then shows a read-failure toast.
	 */
	private File copyToUserDir(Uri uri) {
		File file = new File(DirProvider.getInstance().getUserDir() + "icon_" + System.currentTimeMillis() + ".png");
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				// Closing in finally releases the streams even when a read or write fails; the
				// exception still reaches the catch below.
				in.close();
				out.close();
			}
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 上传头像，结果通过listener返回：成功时为头像地址
	 */
	private void uploadIcon(File file, final FileUploadListener listener) {
		AbRequestParams params = new AbRequestParams();
		params.put("mobileNum", userInfo.getUserName());
		params.put("file", file);
		HttpClient httpClient = new HttpClient(this);
		httpClient.setDebug(true);
		httpClient.post(HttpClient.UPLOAD_ICON_URL, params, new HttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				// The listener gets the "url" field only when "state" is 1. Any other state, or a
				// body that cannot be parsed, gives the fixed upload-failure message, and a failed
				// request gives the network message.
				try {
					JSONObject jsonRes = new JSONObject(content);
					if (jsonRes.getInt("state") == 1)
						listener.onSuccess(jsonRes.getString("url"));
					else
						listener.onFailure("头像上传失败");
				} catch (Exception e) {
					e.printStackTrace();
					listener.onFailure("头像上传失败");
				}
			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				listener.onFailure("网络连接失败，请检查网络！");
			}
		});
	}

	/**
	 * The WebView is looked up at call time because the application may hold no "meWebView".
	 * Posting to the view runs loadUrl on that view's own thread, where WebView calls must be
	 * made.
	 */
	private void updateMePage() {
		final WebView meView = (WebView) application.get("meWebView");
		if (meView != null) {
			meView.post(new Runnable() {
				@Override
				public void run() {
					meView.loadUrl("javascript:updateInfo()");
				}
			});
		}
	}

	private void showToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page name must match the one passed to onPageEnd in onPause.
		MobclickAgent.onPageStart("UserInfoActivity"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("UserInfoActivity");
		MobclickAgent.onPause(this);
	}
}
