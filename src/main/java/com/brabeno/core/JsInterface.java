/*
 * Bridges page JavaScript in a WebView to native app actions: each @JavascriptInterface method
 * either returns JSON or a numeric string built from shared singletons (game lists, user info,
 * gift records, preferences), or starts an activity, share, feedback or download. Work that
 * touches views is not done in the calling method but posted as a message to mHandler, whose
 * switch on msg.what (0 reload, 1 push saved data flow, 2 dialog, 3 page-finished callback) runs
 * it on the thread that built this object. The constructor needs an Activity context, since it
 * casts it to reach the BrabenoApplication that holds the named WebViews.
 */
package com.brabeno.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.umeng.fb.FeedbackAgent;
import com.brabeno.R;
import com.brabeno.activity.ActivityDetailActivity;
import com.brabeno.activity.AppDetailActivity;
import com.brabeno.activity.BaseActivity;
import com.brabeno.activity.ClassifyActivity;
import com.brabeno.activity.CommentActivity;
import com.brabeno.activity.GameManageActivity;
import com.brabeno.activity.GetNoActivity;
import com.brabeno.activity.LoginActivity;
import com.brabeno.activity.SettingActivity;
import com.brabeno.activity.UserInfoActivity;
import com.brabeno.dbManager.GiftInfoManager;
import com.brabeno.dbManager.UserInfoManager;
import com.brabeno.entity.AppInfo;
import com.brabeno.entity.UserInfo;
import com.brabeno.myView.BrabenoDialog;
import com.brabeno.utils.AppUtil;
import com.brabeno.utils.DirProvider;
import com.brabeno.utils.JsonMapper;
import com.brabeno.utils.ShareUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsInterface {
	
	private Context context;
	
	private WebView webView;
	
	private BrabenoApplication application;
	
	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs JsInterface; bridge calls arrive on a WebView thread and are handed over here.
	 * Any exception inside a case is printed and dropped.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 0:
					// Reloads the URL kept in the WebView's content description, so the page must
					// have been loaded with that description set.
					webView.loadUrl((String)webView.getContentDescription());
					break;
				case 1:{
						// Reads the total after addSaveDataFlow has saved it and pushes the same
						// value to both pages; e.g. 12.5 plus "3.5" gives a call of
						// updateSaveDataFlow('16.0').
						final float dataFlow = UserInfo.getInstence(context).getSaveDataFlow();
						final WebView meView = (WebView)application.get("meWebView");
						// Each view is looked up by name in the application, and a missing entry
						// is skipped rather than failing.
						if(meView != null){
							meView.post(new Runnable() {
								@Override
								public void run() {
									meView.loadUrl("javascript:updateSaveDataFlow('"+dataFlow+"')");
								}
							});
						}
						final WebView	detailView = (WebView)application.get("activityDetailWebView");
						if(detailView != null){
							detailView.post(new Runnable() {
								@Override
								public void run() {
									detailView.loadUrl("javascript:updateSaveDataFlow('"+dataFlow+"')");
								}
							});
						}
					}
					break;
				case 2:
					Bundle data = msg.getData();
					// Width and height arrive already parsed to floats by dialog; the key is
					// spelled "hight" on both sides and must stay matched.
					BrabenoDialog diag = new BrabenoDialog(context, data.getString("title"), data.getString("url"),
							data.getFloat("width"), data.getFloat("hight"));
					diag.show();
					break;
				case 3:
					// Replays onPageFinished on the client stored under the tag_webClient tag,
					// using the current URL, when the page itself reports it has finished.
					BrabenoWebViewClient cli = (BrabenoWebViewClient)webView.getTag(R.id.tag_webClient);
					cli.onPageFinished(webView, (String)webView.getContentDescription());
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	public JsInterface(WebView webView,Context context){
		this.context = context;
		this.webView = webView;
		// Throws ClassCastException if the context is not an Activity.
		application = (BrabenoApplication) ((Activity) context).getApplication();
	}
	@JavascriptInterface
	public void reload(){
		mHandler.sendEmptyMessage(0);
	}
	
	@JavascriptInterface
	public void onPageFinish(){
		System.out.println("on Js PageFinish");
		mHandler.sendEmptyMessage(3);
	}
	
	@JavascriptInterface
	public String init(){
		String result = null;
		try {
			JsonMapper mapper = JsonMapper.buildNormalMapper();
			Map<String,Object> resultMap = new HashMap<String,Object>();
			//安装
			resultMap.put("installList",GameListManage.getInstence(application).getList(2));
			//更新
			resultMap.put("updateList", GameListManage.getInstence(application).getList(1));
			//下载
			resultMap.put("downloadList", GameListManage.getInstence(application).getList(0));
			result = mapper.toJson(resultMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@JavascriptInterface
	public String userInfo(){
		String result = null;
		try {
			JsonMapper mapper = JsonMapper.buildNormalMapper();
			Map<String,Object> resultMap = new HashMap<String,Object>();
			resultMap.put("userInfo",UserInfo.getInstence(context));
			result = mapper.toJson(resultMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@JavascriptInterface
	public String activityInfo(){
		String result = null;
		try {
			JsonMapper mapper = JsonMapper.buildNormalMapper();
			Map<String,Object> resultMap = new HashMap<String,Object>();
			// Returns every gift record under activityInfoList, or null if the query or mapping
			// fails.
			resultMap.put("activityInfoList",GiftInfoManager.getInstence(context).queryList());
			result = mapper.toJson(resultMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@JavascriptInterface
	public String getUnusedGiftNum(){
		// Reads the counter that click type 15 resets to 0 when the gift page is opened; gives "0"
		// when it was never written.
		return (context.getSharedPreferences("setting_data", Context.MODE_PRIVATE).getInt("unused_gift_num", 0))+"";
	}
	
	@JavascriptInterface
	public String getUpdateNum(){
		// Counts the same list 1 that init sends as updateList, returned as a decimal string.
		return GameListManage.getInstence(application).getList(1).size()+"";
	}
	
	@JavascriptInterface
	public void moreComment(String json){
		try {
			// All six keys are required; a missing one throws JSONException and no activity
			// starts.
			JSONObject info = new JSONObject(json);
			Intent intent = new Intent(context,CommentActivity.class);
			intent.putExtra("allUrl",info.getString("allUrl"));
			intent.putExtra("goodUrl", info.getString("goodUrl"));
			intent.putExtra("badUrl", info.getString("badUrl"));
			intent.putExtra("commentUrl", info.getString("commentUrl"));
			intent.putExtra("resIcons", info.getString("resIcons"));
			intent.putExtra("resPackagename", info.getString("resPackagename"));
			context.startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@JavascriptInterface
	public void dialog(String title,String url,String width,String hight){
		Message msg = new Message();
		msg.what = 2;
		Bundle data = new Bundle();
		data.putString("title",title);
		data.putString("url",url);
		// Parsing happens on the calling thread before the message is built, so a non-numeric size
		// throws to the caller and no dialog is shown.
		data.putFloat("width", Float.parseFloat(width));
		data.putFloat("hight", Float.parseFloat(hight));
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
	
	@JavascriptInterface
	public void addSaveDataFlow(String dataFlow){
		UserInfo userInfo = UserInfo.getInstence(context);
		// Adds to the stored total rather than replacing it and saves through UserInfoManager
		// before sending message 1, so the handler reads the updated value.
		userInfo.setSaveDataFlow(userInfo.getSaveDataFlow()+Float.parseFloat(dataFlow));
		UserInfoManager.getInstence(context).update(userInfo);
		mHandler.sendEmptyMessage(1);
	}
	
	@JavascriptInterface
	public void share(String content){
		// Uses a fixed title and no link or picture; the four-argument overload below passes all
		// of them from the page.
		ShareUtil.shareMsg(context,"游戏宝",content,null, null);
	}
	
	@JavascriptInterface
	public void share(String title,String content, String contentUrl, String picUrl){
		ShareUtil.shareMsg(context,title,content,contentUrl,picUrl);
	}
	
	@JavascriptInterface
	public void feedback(){
		// Opens the feedback library's own screen from this context.
		FeedbackAgent agent = new FeedbackAgent(context);
		agent.startFeedbackActivity();
	}
	
	@JavascriptInterface
	public void setState(String state){
		UserInfo userInfo = UserInfo.getInstence(context);
		// A non-integer string throws NumberFormatException here, before anything is saved.
		userInfo.setUserState(Integer.parseInt(state));
		UserInfoManager.getInstence(context).update(userInfo);
		// The state is stored first; only state "1" additionally shows the tip dialog with sizes
		// 0.8 and 0.4.
		if(state.equals("1"))
			dialog("获取特权成功", Config.TIP_URL, "0.8", "0.4");
	}
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public void copy(String text){
		try {
			ClipboardManager clipBoard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
			// Any failure, such as a null clipboard service, is printed and no toast appears.
			clipBoard.setText(text); 
			showToast("复制成功");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@JavascriptInterface
	public void click(String json){
		try {
			JSONTokener jsonParser = new JSONTokener(json);  
			// nextValue is cast to JSONObject, so a JSON array or plain value throws
			// ClassCastException, which the JSONException catch below does not handle.
			JSONObject info = (JSONObject) jsonParser.nextValue();
			AppInfo appInfo = null;
			// type selects the action; each case reads only its own keys, and unknown types do
			// nothing.
			int type = info.getInt("type");
			switch (type) {
			//下载
			case 1:
				appInfo = new AppInfo();
				appInfo.setResPackagename(info.getString("resPackagename"));
				appInfo.setResId(info.getString("resId"));
				appInfo.setResLocation(info.getString("resLocation"));
				appInfo.setResIcons(info.getString("resIcons"));
				appInfo.setResName(info.getString("resName"));
				// The check uses the object addToDownload returns, whose download state decides
				// between queuing the task and showing the install hint.
				appInfo = GameListManage.getInstence(application).addToDownload(appInfo);
				if(appInfo.getDownState() != Config.downloadComplete)
					DownloadQueue.getInstence().addTask(application,appInfo);
				else
					Toast.makeText(application, "已经下载完成，请点击安装！", Toast.LENGTH_SHORT).show();
				break;
			//进入详情页面
			case 2:
				BrabenoUmengStat.addUmengViewStat(context,"apkName",info.getString("resName"));
				Intent intent = new Intent(context,AppDetailActivity.class);
				intent.putExtra("id",info.getString("resId"));
				intent.putExtra("name", info.getString("resName"));
				intent.putExtra("url", info.getString("url"));
				context.startActivity(intent);
				break;
			//打开应用
			case 3:
				AppUtil.openApp(context, info.getString("resPackagename"));
				break;
			//进入分类
			case 4:
				BrabenoUmengStat.addUmengViewStat(context,"class",info.getString("name"));
				intent = new Intent(context,ClassifyActivity.class);
				intent.putExtra("name",info.getString("name"));
				intent.putExtra("hotUrl",info.getString("hotUrl"));
				intent.putExtra("newUrl",info.getString("newUrl"));
				context.startActivity(intent);
				break;
			//取消下载
			case 5:
				DownloadQueue.getInstence().removeTask(info.getString("resId"));
				break;
			//安装应用
			case 6:
				// Rebuilds the file name as download dir + resName + "_" + resId + ".apk"; e.g.
				// resName Game and resId 42 give Game_42.apk inside that directory.
				String apkPath = DirProvider.getInstance().getDownloadDir()+info.getString("resName")
						+"_"+info.getString("resId")+".apk";
				// The install runs only if the resolved file lies under the download directory; a
				// resName such as ../x resolves outside it and is silently skipped.
				if(isInDir(DirProvider.getInstance().getDownloadDir(), apkPath))
					AppUtil.installApp(application,apkPath);
				break;
			//游戏管理
			case 7:
				BrabenoUmengStat.addUmengClickStat(context,"me","游戏管理");
				intent = new Intent(context,GameManageActivity.class);
				context.startActivity(intent);
				break;
			//系统设置
			case 8:
				BrabenoUmengStat.addUmengClickStat(context,"me","系统设置");
				intent = new Intent(context,SettingActivity.class);
				context.startActivity(intent);
				break;
			//个人设置
			case 9:
				BrabenoUmengStat.addUmengClickStat(context,"me","个人设置");
				intent = new Intent(context,UserInfoActivity.class);
				context.startActivity(intent);
				break;
			//关于我们
			case 10:
				BrabenoUmengStat.addUmengClickStat(context,"me","关于我们");
				intent = new Intent(context,BaseActivity.class);
				intent.putExtra("title","关于我们");
				intent.putExtra("url",Config.ABOUT_URL);
				context.startActivity(intent);
				break;
			//注册登录
			case 11:
				BrabenoUmengStat.addUmengClickStat(context,"me","注册登录");
				intent = new Intent(context,LoginActivity.class);
				intent.putExtra("url",Config.REGISTER_URL);
				context.startActivity(intent);
				break;
			//活动详情
			case 12:
				BrabenoUmengStat.addUmengViewStat(context,"activity",info.getString("title"));
				intent = new Intent(context,ActivityDetailActivity.class);
				intent.putExtra("title",info.getString("title"));
				intent.putExtra("url",info.getString("url"));
				context.startActivity(intent);
				break;
			//获取礼号
			case 13:
				intent = new Intent(context,GetNoActivity.class);
				intent.putExtra("acId",info.getString("acId"));
				context.startActivity(intent);
				break;
			//要闻
			case 14:
				BrabenoUmengStat.addUmengViewStat(context,"info",info.getString("title"));
				intent = new Intent(context,ActivityDetailActivity.class);
				intent.putExtra("title",info.getString("title"));
				intent.putExtra("url",info.getString("url"));
				context.startActivity(intent);
				break;
			//专题
			case 15:
				BrabenoUmengStat.addUmengViewStat(context,"topic",info.getString("title"));
				intent = new Intent(context,ActivityDetailActivity.class);
				intent.putExtra("title",info.getString("title"));
				// The gift page title switches to MY_GIFT_URL and clears unused_gift_num, which
				// getUnusedGiftNum then reports as 0.
				if(info.getString("title").equals("我的礼包")){
					intent.putExtra("url",Config.MY_GIFT_URL);
					SharedPreferences sp = context.getSharedPreferences("setting_data",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putInt("unused_gift_num", 0);
					// commit writes synchronously, so the cleared count is stored before the
					// activity starts.
					editor.commit();
				}
				else
					intent.putExtra("url",info.getString("url"));
				context.startActivity(intent);
				break;
			//免流量登录注册
			case 16:
				BrabenoUmengStat.addUmengClickStat(context,"me","免流量专区注册登录");
				// Unlike type 11 this passes flag "1" and starts for a result with request code 1,
				// so the hosting Activity's onActivityResult receives the outcome.
				intent = new Intent(context,LoginActivity.class);
				intent.putExtra("url",Config.REGISTER_URL);
				intent.putExtra("flag", "1");
				((Activity)context).startActivityForResult(intent, 1);
				break;
			//toast提示
			case 17:
				Toast.makeText(context, info.getString("text"), Toast.LENGTH_SHORT).show();
			break;
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resolves both paths canonically, then walks the target's ancestors looking for the base; the
	 * target itself is never compared, so passing the directory itself gives false, and an
	 * IOException also gives false.
	 */
	private static boolean isInDir(String dir, String path){
		try {
			File base = new File(dir).getCanonicalFile();
			File target = new File(path).getCanonicalFile();
			for(File f = target.getParentFile(); f != null; f = f.getParentFile()){
				if(f.equals(base))
					return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@JavascriptInterface
	private void showToast(String message){
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	
}
