/*
 * Keeps application-wide state shared across the app: an untyped object pool, per-package icons,
 * the live WebViews, the current WebView and fragment, UI handlers, two status-bar notifications
 * and the download queue, all reached through getters and setters. onCreate builds these
 * containers and starts analytics and push. initInfo is a separate, later step: it first fills
 * UserInfo from the device, then uses its IMEI and IMSI for push tags and a self-count post. It
 * then loads the loading tips and sets initFinished. Tips come from a bundled asset while the
 * isFirstIn preference is true, then are synced with the server.
 */
package com.brabeno.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.ab.http.AbRequestParams;
import com.umeng.analytics.MobclickAgent;
import com.brabeno.Fragment.BaseFragment;
import com.brabeno.db.AppInfoDao;
import com.brabeno.dbManager.LoadingTipManager;
import com.brabeno.download.DownloadListener;
import com.brabeno.download.FileDownloader;
import com.brabeno.entity.AppInfo;
import com.brabeno.entity.LoadingTip;
import com.brabeno.entity.UserInfo;
import com.brabeno.myListener.HttpResponseListener;
import com.brabeno.utils.DirProvider;
import com.brabeno.utils.SIMUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 中央控制类
 */
public class BrabenoApplication extends Application {
	/**
	 * Values come back as Object, so callers must cast to whatever type they stored under the key;
	 * an unknown key yields null.
	 */
	private HashMap<String, Object> objectPool;// 对象池
	private WebView currentWebView;
	private DownloadQueue downloadQueue;// 下载管理队列
	private UserInfo userInfo;// 用户基本信息包
	private HttpClient httpClient;// 上传基本信息

	private BrabenoNotification downloadNoti;// 消息信息1
	private BrabenoNotification completeNoti;// 消息信息2

	private BaseFragment currentFragment;
	private Map<String, Drawable> iconMap;// 程序对应的图标信息
	private List<WebView> webViews;// 所有webview信息
	private Handler gameManageHandler = null;// 游戏管理handler
	private Handler mainHandler = null;// 主界面handler

	private TextView download_num_tv = null;
	/**
	 * Only becomes true at the end of initInfo, whether or not the push-tag and self-count steps
	 * inside it succeeded.
	 */
	private boolean initFinished = false;

	@Override
	public void onCreate() {

		super.onCreate();
		// Runs before the containers are created, so analytics setup does not depend on any field
		// below.
		MobclickAgent.updateOnlineConfig(this);// 网络拉取配置参数
		objectPool = new HashMap<String, Object>();
		iconMap = new HashMap<String, Drawable>();

		httpClient = new HttpClient(getApplicationContext());
		downloadQueue = DownloadQueue.getInstence();
		DirProvider.getInstance().init(getApplicationContext());

		// Created eagerly so getCurrentWebView never returns null before a caller replaces it.
		currentWebView = new WebView(this);
		webViews = new ArrayList<WebView>();

		// The second argument is also the notification id, so these two objects post and cancel
		// separate status-bar entries: 1 for downloading, 2 for completed.
		downloadNoti = new BrabenoNotification(this, 1);
		completeNoti = new BrabenoNotification(this, 2);

		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);

	}

	/**
	 * Must run after onCreate, because it uses httpClient and the application context set up
	 * there.
	 */
	public void initInfo() {
		try {
			initUserInfo();
			// If initUserInfo failed before setting these, they may be null; the resulting
			// exception is caught below and skips tags and self-count only.
			String imei = userInfo.getImei();
			String imsi = userInfo.getImsi();
			Set<String> set = new HashSet<String>();
			// Tags are the last three, two and one characters of the IMEI, e.g. an IMEI ending in
			// 789 gives tags 789, 89 and 9; an IMEI shorter than three characters throws here and
			// skips the rest of the try block.
			int lenImei = imei.length();
			set.add(imei.substring(lenImei - 3));
			set.add(imei.substring(lenImei - 2));
			set.add(imei.substring(lenImei - 1));
			// An IMSI of seven or more characters adds its first five characters as a tag, e.g.
			// abcdefgh gives abcde.
			if (imsi.length() > 6) {
				String imsiTag = imsi.substring(0, 5);
				set.add(imsiTag);
			}

			// No callback is passed, so the result of setting tags is not observed.
			JPushInterface.setTags(this, set, null);
			selfCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Outside the try block, so loading tips and the game list are initialised even when
		// tagging or the self-count post failed.
		initLoadingTips();
		GameListManage.getInstence(this);
		initFinished = true;

	}

	/**
	 * 初始化用户相关信息
	 */
	private void initUserInfo() {
		// Any exception is only printed, so a failure part-way leaves userInfo partly filled and
		// skips Config.init; if it fails at getInstence, userInfo stays null.
		try {
			userInfo = UserInfo.getInstence(this.getApplicationContext());
			TelephonyManager tm = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId and getSubscriberId can return null, e.g. on devices without telephony,
			// so both fall back to a fixed fifteen-character value.
			String imei = tm.getDeviceId();
			if (imei == null || "".equals(imei))
				imei = "000000000000000";
			String imsi = tm.getSubscriberId();
			if (imsi == null || "".equals(imsi))
				imsi = "000000000000000";
			String resolution = "DEFAULT";
			String version = Config.VERSION;
			String phonetypeName = Build.MODEL;
			String os_version = Build.VERSION.RELEASE; // 操作系统版本
			String language = Locale.getDefault().getLanguage(); // 语言

			userInfo.setImei(imei);
			userInfo.setImsi(imsi);
			userInfo.setResolution(resolution);
			userInfo.setPhonetypeName(phonetypeName);
			userInfo.setVersion(version);
			userInfo.setOs_version(os_version);
			userInfo.setLanguage(language);
			SIMUtil s = new SIMUtil(this);
			userInfo.setMobile(s.getNativePhoneNumber());

			// The service-provider code is chosen only by Config.isFree.
			if (Config.isFree)
				userInfo.setServiceProvider("0101");
			else
				userInfo.setServiceProvider("0000");
			// Called last, after every UserInfo field has been set.
			Config.init(this);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 向服务器统计用户信息
	 */
	private void selfCount() {
		// Reads userInfo, so it relies on initUserInfo having run; the listener only logs each
		// stage and the response body.
		AbRequestParams params = new AbRequestParams();
		params.put("imei", userInfo.getImei());
		params.put("imsi", userInfo.getImsi());
		params.put("phoneTypeName", userInfo.getPhonetypeName());
		// The channel value is fixed and does not come from the device.
		params.put("qudao", "baidu");
		httpClient.setDebug(true);
		httpClient.post(HttpClient.SELF_COUNT, params,
				new HttpResponseListener() {
					@Override
					public void onFinish() {
						Log.d("brabenoHTTP", "onFinish");
					}

					@Override
					public void onFailure(int statusCode, String content,
							Throwable error) {
						Log.d("brabenoHTTP", "onFailure");
					}

					@Override
					public void onStart() {
						Log.d("brabenoHTTP", "onStart");
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						Log.d("brabenoHTTP", "onSuccess");
						Log.d("brabenoHTTP", content);
					}
				});
	}

	/**
	 * 首次载入提示
	 */
	private void initLoadingTips() {
		final LoadingTipManager manager = LoadingTipManager
				.getInstence(BrabenoApplication.this);
		SharedPreferences preferences = getSharedPreferences("brabeno_info",
				MODE_PRIVATE);
		// This flag stays true until BrabenoWebViewClient.initTip writes false. Until then,
		// every startup imports the bundled tips again.
		boolean isFirstIn = preferences.getBoolean("isFirstIn", true);
		System.out.println("isFirstIn=" + isFirstIn);
		// 是否是第一次载入程序，如果是，则导入所有默认提示语句
		if (isFirstIn) {
			// The asset is read one byte at a time into a buffer that starts at 500 bytes and
			// grows as bytes are appended.
			ByteArrayBuffer bb;
			try {
				bb = new ByteArrayBuffer(500);
				try (InputStream is = getAssets().open("loadingTips.txt")) {
					int current = 0;
					while ((current = is.read()) != -1) {
						bb.append((byte) current);
					}
				}

				// The asset bytes are decoded as GB2312, so the file must be saved in that
				// encoding for the Chinese tips to parse.
				String fileString = EncodingUtils.getString(bb.toByteArray(),
						"GB2312");

				// Each element needs an int id and a string content; a malformed element aborts
				// the loop, keeping the tips inserted before it.
				JSONArray array = new JSONArray(fileString);
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					LoadingTip tip = new LoadingTip();
					tip.setId(json.getInt("id"));
					tip.setContent(json.getString("content"));
					manager.insert(tip);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}
		AbRequestParams params = new AbRequestParams();
		// maxId is the number of stored tips, not their largest id: with ids 1 to 20 stored it
		// sends 20.
		int maxId = manager.queryList().size();
		params.put("maxId", String.valueOf(maxId));
		httpClient.setDebug(true);
		httpClient.post(HttpClient.UPDATE_TIPS_URL, params,
				new HttpResponseListener() {
					@Override
					public void onSuccess(int statusCode, String content) {
						Log.d("brabenoHTTP", "onSuccess");
						Log.d("brabenoHTTP", content);
						JSONArray array;
						try {
							// The server reply has the same id and content shape; insertOrUpdate
							// replaces a tip whose id already exists instead of adding a
							// duplicate.
							array = new JSONArray(content);
							Log.d("brabenoHTTP", "array.length()="
									+ array.length());
							for (int i = 0; i < array.length(); i++) {
								JSONObject json = array.getJSONObject(i);
								LoadingTip tip = new LoadingTip();
								tip.setId(json.getInt("id"));
								tip.setContent(json.getString("content"));
								manager.insertOrUpdate(tip);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		// Called right after the request is issued, not from inside onSuccess.
		manager.setList();

	}

	/**
	 * 模拟下载
	 */
	private void DownTest() {
		// Downloads one sample AppInfo into the download directory under a temporary .brabeno
		// name; on finish the listener renames it to the same base name with .apk. The other
		// callbacks only log sizes or the error text.
		AppInfo app = new AppInfo();
		app.setResName("疯狂的苍蝇");
		app.setDownLength(0L);
		app.setResLocation("http://203.0.113.10/upload/20140303-517191.apk");
		final String fileString = DirProvider.getInstance().getDownloadDir()
				+ app.getResName();
		File saveFile = new File(fileString + ".brabeno");
		DownloadListener listener = new DownloadListener() {
			@Override
			public void onDownloadSize(long downloadSize, long fileSize,
					AppInfo app) {

				Log.i("brabenoDown",
						app.getResName() + "   onDownLoadSize   "
								+ downloadSize + " Total  " + fileSize);

			}

			@Override
			public void onDownloadFinish(File file, AppInfo app) {
				Log.i("brabenoDown",
						app.getResName() + "   onDownloadFinish   File "
								+ file.getPath());
				file.renameTo(new File(fileString + ".apk"));

			}

			@Override
			public void onDownloadError(long downloadSize, String desc,
					AppInfo app) {
				Log.i("brabenoDown",
						app.getResName() + "   onDownloadError   "
								+ downloadSize + " Desc  " + desc);
			}

			@Override
			public void onDownloadCancel(long downloadSize, long fileSize,
					AppInfo app) {
				Log.i("brabenoDown",
						app.getResName() + "   onDownloadCancel   "
								+ downloadSize + " Total  " + fileSize);
			}
		};
		FileDownloader fd = new FileDownloader(app, saveFile, listener);
		fd.startDownLoad();

	}

	/**
	 * 数据库测试
	 */
	public void DBTest() {
		// Inserts one sample AppInfo, then logs selected fields of every row the DAO returns,
		// including the new one.
		AppInfoDao appDao = new AppInfoDao(this.getApplicationContext());
		appDao.startWritableDatabase(false);
		AppInfo info = new AppInfo();
		info.setResName("游戏宝1");
		info.setAuthor_id(5);

		info.setTotalLength(1201460L);

		appDao.insert(info);

		List<AppInfo> res = appDao.queryList();
		for (AppInfo appInfo : res) {
			Log.i("BrabenoDb", "ResName=" + appInfo.getResName());
			Log.i("BrabenoDb", "Author_id=" + appInfo.getAuthor_id());
			Log.i("BrabenoDb", "TotalLength=" + appInfo.getTotalLength());
			Log.i("BrabenoDb", "ResDeveloper=" + appInfo.getResDeveloper());
			Log.i("BrabenoDb", "ResRated=" + appInfo.getResRated());
			Log.i("BrabenoDb", "DownLength=" + appInfo.getDownLength());

		}

	}

	/**
	 * 向服务器记录下载信息
	 */
	public void setDownloadRecord(String resId, String version) {
		// Reports a resource id and version together with the device IMEI and IMSI; the empty
		// listener ignores the reply, and a null userInfo is caught and only printed.
		try {
			AbRequestParams params = new AbRequestParams();
			params.put("imei", userInfo.getImei());
			params.put("imsi", userInfo.getImsi());
			params.put("resId", resId);
			params.put("version", version);
			httpClient.setDebug(true);
			httpClient.post(HttpClient.DOWNLOAD_RECORD_URL, params,
					new HttpResponseListener() {
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A put with an existing key replaces the earlier value.
	 */
	public void put(String key, Object object) {
		objectPool.put(key, object);
	}

	public Object get(String key) {
		return objectPool.get(key);
	}

	public DownloadQueue getDownloadQueue() {
		return downloadQueue;
	}

	public void setDownloadQueue(DownloadQueue downloadQueue) {
		this.downloadQueue = downloadQueue;
	}

	public Handler getGameManageHandler() {
		return gameManageHandler;
	}

	public void setGameManageHandler(Handler gameManageHandler) {
		this.gameManageHandler = gameManageHandler;
	}

	public WebView getCurrentWebView() {
		return currentWebView;
	}

	public void setCurrentWebView(WebView currentWebView) {
		this.currentWebView = currentWebView;
	}

	/**
	 * Icons are cached by package name; getIcon returns null for a package never put.
	 */
	public void putIcon(String packageName, Drawable icon) {
		iconMap.put(packageName, icon);
	}

	public Drawable getIcon(String packageName) {
		return iconMap.get(packageName);
	}

	public BrabenoNotification getDownloadNoti() {
		return downloadNoti;
	}

	public void setDownloadNoti(BrabenoNotification downloadNoti) {
		this.downloadNoti = downloadNoti;
	}

	public BrabenoNotification getCompleteNoti() {
		return completeNoti;
	}

	public void setCompleteNoti(BrabenoNotification completeNoti) {
		this.completeNoti = completeNoti;
	}

	public void addWebview(WebView webView) {
		webViews.add(webView);
	}

	public List<WebView> getWebViews() {
		return webViews;
	}

	/**
	 * Removes the first entry equal to the given WebView; nothing happens if it is not in the
	 * list.
	 */
	public void remove(WebView webView) {
		webViews.remove(webView);
	}

	public boolean isInitFinished() {
		return initFinished;
	}

	public void setInitFinished(boolean initFinished) {
		this.initFinished = initFinished;
	}

	public TextView getDownload_num_tv() {
		return download_num_tv;
	}

	public void setDownload_num_tv(TextView download_num_tv) {
		this.download_num_tv = download_num_tv;
	}

	public Handler getMainHandler() {
		return mainHandler;
	}

	public void setMainHandler(Handler mainHandler) {
		this.mainHandler = mainHandler;
	}

	public BaseFragment getCurrentFragment() {
		return currentFragment;
	}

	public void setCurrentFragment(BaseFragment currentFragment) {
		this.currentFragment = currentFragment;
	}

}
