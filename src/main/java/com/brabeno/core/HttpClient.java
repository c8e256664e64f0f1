/*
 * Holds the server endpoint addresses the app calls and gives AbHttpClient a subclass built from a
 * Context. Most endpoints are SERVICE_URL plus a path ending in "?", so callers append query
 * parameters directly.
 */
package com.brabeno.core;

import android.content.Context;

import com.ab.http.AbHttpClient;

public class HttpClient extends AbHttpClient{
	
	/**
	 * Base for every endpoint below except the icon upload and the connectivity test, which use
	 * full addresses of their own.
	 */
	public static String SERVICE_URL = "http://apk.appstore.example:8080/mystore/";

	
	/**
	 * Derived values are fixed when the class loads, so reassigning SERVICE_URL later does not
	 * change them.
	 */
	public static String SELF_COUNT = SERVICE_URL+"qudaostat/insertRecord.do?";
	
	public static String UPDATEAPP = 
			SERVICE_URL+"appV3/getupdate.do?";
	
	/**
	 * 测试自动更新URL
	 */
	public static String UPDATETEST =  SERVICE_URL+"appV3/getupdate2.do?";
	
	
	/**
	 * 搜索URL
	 */
	public static String SEARCH_URL =  SERVICE_URL+"appV3/searchSuggestions.do?";

	/**
	 * 活动详情URL
	 */
	public static String GET_ACTIVITY_ITEM_URL=SERVICE_URL+"activityV3/getActivityItemById.do?";

	/**
	 * 修改用户信息URL
	 */
	public static String MODIFY_USERINFO_URL=SERVICE_URL+"userV3/userChange.do?";

	/**
	 * 修改密码URL
	 */
	public static String MODIFY_PASSWORD_URL=SERVICE_URL+"userV3/userPasswordChange.do?";

	/**
	 * 上传头像URL
	 */
	public static String UPLOAD_ICON_URL= "http://main.appstore.example:8080/mystore/userV3/uploadImg.do?";

	/**
	 * 更新提示URL
	 */
	public static String UPDATE_TIPS_URL= SERVICE_URL + "appV3/getHelpText.do?";
	
	/**
	 * 下载记录URL
	 */
	public static String DOWNLOAD_RECORD_URL = SERVICE_URL + "appV3/setDownloadRecord.do?";

	/**
	 * 测试连接URL
	 */
	public static String TEST_URL = "http://www.baidu.com";

	/**
	 * Only forwards the context to AbHttpClient.
	 */
	public HttpClient(Context context) {
		super(context);
	}
}
