/*
 * Holds app-wide constants and mutable static settings. These include the bottom-tab tags and
 * their layouts, the header title ids and default page index per tab, the download-state codes,
 * and the page URLs. The page URLs and URLMAP stay null or empty until init(Context) runs, so init
 * must be called before any of them is read. TABIDMAP, TITLEMAP, FIRSTPAGE and URLMAP are all
 * keyed by the strings in fragmentTags. Only TABIDMAP has an entry for the fourth tag, "Me".
 */
package com.brabeno.core;

import android.content.Context;

import com.brabeno.R;
import com.brabeno.entity.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class Config {

	public static Boolean DEBUG = false;
	public static Boolean LOCAL = true;
	public static String VERSION = "3.05";

	public static final boolean SELF_COUNT = true;// 是否开启自定义统计
	public final static String UMENG_CLICK = "brabeno_click";// 友盟统计代码
	public final static String UMENG_DOWNLOAD = "brabeno_down";
	public final static String UMENG_TEST = "brabeno_test";
	public final static String UMENG_VIEW = "brabeno_view";

	
	/* fragment页名-集合 */
	public static String[] fragmentTags = { "Recommend", "Classification", "Findings", "Me" };

	/* fragment页名和layout的对应关系集合 */
	public static Map<String, Integer> TABIDMAP = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 1L;

		{
			// Each tag maps to its layout by the same index into fragmentTags, so reordering that
			// array changes which key every entry gets.
			put(fragmentTags[0], R.layout.tab_recommend);
			put(fragmentTags[1], R.layout.tab_classfication);
			put(fragmentTags[2], R.layout.tab_finding);
			put(fragmentTags[3], R.layout.tab_me2);
		}
	};

	/* 页头标题和id的对应关系集合 */
	public static Map<String, Integer[]> TITLEMAP = new HashMap<String, Integer[]>() {
		private static final long serialVersionUID = 1L;

		{
			// The array lengths (3, 2, 3) match the lengths of the URL arrays that init puts into
			// URLMAP for the same tags.
			put(fragmentTags[0], new Integer[] { R.id.zhuanti, R.id.jingpin, R.id.paihang });
			put(fragmentTags[1], new Integer[] { R.id.danji, R.id.wangyou });
			put(fragmentTags[2], new Integer[] { R.id.zixun, R.id.huodong, R.id.shequ });
		}
	};

	/* 页头标题显示页面和fragment加载的Url的对应关系集合 */
	public static Map<String, Integer> FIRSTPAGE = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 1L;

		{
			// Each value is an index into that tag's TITLEMAP and URLMAP arrays. For example, 1
			// for "Recommend" picks the second of its three entries, and 0 for "Classification"
			// picks the first of its two. Every value stays in range.
			put(fragmentTags[0], 1);
			put(fragmentTags[1], 0);
			put(fragmentTags[2], 1);
		}
	};

	/* 应用的下载状态 */
	public static final int undownLoad = 0;// 未下载
	public static final int downloadComplete = 1;// 下载完成
	public static final int downInProgress = 2;//下载进行中
	public static final int downLoadPause = 3;// 下载暂停中
	/**
	 * The codes are not in declaration order (update 4, installed 5, notUpdate 6), so compare them
	 * by name, never by size. GameListManage stores update and installed rows and filters out
	 * packages marked notUpdate.
	 */
	public static final int update =4;
	public static final int notUpdate = 6;
	public static final int installed=5;
	
	public static final String USER_DATA_DIR = "user/";// 用户使用软件产生的数据文件存放目录
	public static final String CACHE_DIR = "cache/";// 缓存文件 存放目录
	public static final String DOWNLOAD_DIR = "down/";// 下载文件存放目录
	public static final String START_PIC_NAME = "startpic.jpg";// 启动图片名字
	public static final String SP_NAME = "setting_data";// sharePreferences文件名称
	public static final int SP_MODE = Context.MODE_PRIVATE;

	/* 页面状态更新标识 */
	public static final String FINISHDOWNLOAD = "finishDownload";
	/**
	 * FINISHINSTALL is passed as the second argument of the page script call updateState when an
	 * install completes.
	 */
	public static final String FINISHINSTALL = "finishInstall";
	public static final String PAUSE = "pause";

	public static final String QUDAO = "baidu";

	/**
	 * Null until init runs.
	 */
	public static String BASE_URL;
	public static String NEW_URL;
	public static String TOPIC_URL;
	public static String ORDER_URL;
	public static String SINGLE_URL;
	public static String ONLINE_URL;
	public static String ACTIVITY_URL;
	public static String GUIDE_URL;
	public static String COMMUNITY_URL;

	public static String LOGIN_URL;
	public static String REGISTER_URL;
	public static String MY_GIFT_URL;
	public static String ABOUT_URL;
	/**
	 * These three point to bundled asset pages, so they are usable before init.
	 */
	public static String ME_URL = "file:///android_asset/html/me.html";
	public static String ERROR_URL = "file:///android_asset/html/404.html";
	public static String TIP_URL = "file:///android_asset/html/dialog.html";

	public static String DEFAULT_SEARCH_URL;
	public static String SEARCH_WEB_URL;

	public static String DEFAULT_ICON;

	/**
	 * Empty until init replaces it with a filled map.
	 */
	public static Map<String, String[]> URLMAP = new HashMap<String, String[]>();

	public static Boolean isFree = false;

	/**
	 * Picks the base path from the OS version stored in UserInfo. A null version falls to the else
	 * branch, and startsWith also matches point releases such as "4.4.2". It then derives every
	 * page URL from that base.
	 */
	public static void init(Context mActivity) {
		// Android 4.4 使用单独的页面目录
		if (UserInfo.getInstence(mActivity).getOs_version() != null
				&& UserInfo.getInstence(mActivity).getOs_version().startsWith("4.4")) {
			BASE_URL = "http://web.appstore.example/V305_44/";
		} else {
			BASE_URL = "http://web.appstore.example/V305/";
		}

		NEW_URL = BASE_URL + "main.html";
		TOPIC_URL = BASE_URL + "topic_list.html";
		ORDER_URL = BASE_URL + "rank.html";
		SINGLE_URL = BASE_URL + "single_category.html";
		ONLINE_URL = BASE_URL + "ol_category.html";
		ACTIVITY_URL = BASE_URL + "gift_list.html";
		GUIDE_URL = BASE_URL + "info_list.html";
		COMMUNITY_URL = BASE_URL + "community_list.html";
		LOGIN_URL = BASE_URL + "login.html";
		REGISTER_URL = BASE_URL + "register.html";
		MY_GIFT_URL = BASE_URL + "my_gift.html";
		ABOUT_URL = BASE_URL + "about_us.html";
		DEFAULT_SEARCH_URL = BASE_URL + "default_search.html";

		// Ends with an open query parameter, so callers append the search text directly.
		SEARCH_WEB_URL = BASE_URL + "search.html?search_text=";

		DEFAULT_ICON = BASE_URL + "images/wo/alien.png";

		// Built last because its initializer copies the current URL field values into the arrays.
		// Building it before the assignments above would store nulls, and later changes to those
		// fields do not reach the arrays.
		URLMAP = new HashMap<String, String[]>() {
			private static final long serialVersionUID = 1L;

			{
				put(fragmentTags[0], new String[] { TOPIC_URL, NEW_URL, ORDER_URL });
				put(fragmentTags[1], new String[] { SINGLE_URL, ONLINE_URL });
				put(fragmentTags[2], new String[] { GUIDE_URL, ACTIVITY_URL, COMMUNITY_URL });
			}
		};
	}

	/**
	 * Event keys passed to the statistics helper; addToDownload sends UMENG_KEY_APKNAME with the
	 * app name.
	 */
	public static final String UMENG_KEY_CLASS = "class";
	public static final String UMENG_KEY_INFO = "info";
	public static final String UMENG_KEY_ACTIVITY = "activity";
	public static final String UMENG_KEY_INSTALL = "install";
	public static final String UMENG_KEY_FINISH = "finish";
	public static final String UMENG_KEY_APKNAME = "apkName";
	public static final String UMENG_KEY_TOPIC = "topic";
	public static final String UMENG_KEY_SEARCH = "search";
	public static final String UMENG_KEY_ME = "me";
	public static final String UMENG_KEY_ALL = "all";
}
