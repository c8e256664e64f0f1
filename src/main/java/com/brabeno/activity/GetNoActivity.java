/*
 * Requests a gift redemption code for the activity id given in the Intent and shows it in a
 * dialog-styled screen with copy and close buttons. getGiftNo posts acid, imsi and imei, and the
 * response callback turns the JSON into a Message that mHandler handles on the main thread. On
 * state 1 the code is shown, saved through GiftInfoManager and counted in the unused_gift_num
 * preference. A shared indicator view is shown and every open WebView is told through its page's
 * updateGift function. On state -1 the server message is shown; a parse error or network failure
 * toasts and closes the screen.
 */
package com.brabeno.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.http.AbRequestParams;
import com.umeng.analytics.MobclickAgent;
import com.brabeno.R;
import com.brabeno.core.HttpClient;
import com.brabeno.core.BrabenoApplication;
import com.brabeno.dbManager.GiftInfoManager;
import com.brabeno.entity.GiftInfo;
import com.brabeno.entity.UserInfo;
import com.brabeno.myListener.HttpResponseListener;

import org.json.JSONObject;

/**
 * 显示兑换码的Activity
 *
 */
@SuppressLint("HandlerLeak")
public class GetNoActivity extends Activity implements View.OnClickListener{
	
	private BrabenoApplication application;
	private TextView title, tip_tv, no_tv;
	private Button copy_bt, cancel_bt;
	private LinearLayout layout;//显示兑换码区域
	private RelativeLayout tip_layout;//显示申请失败信息的布局
	private ProgressBar progressBar;
	private String acId;//领取的礼包所属活动ID
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
    	@Override
    	public void handleMessage(android.os.Message msg) {
    		try{
    			switch(msg.what){
    			//领号请求返回结果
    			case 0:
    				Bundle data = msg.getData();
    				progressBar.setVisibility(View.GONE);
    				// A state other than 1 or -1 only hides the progress bar and leaves the title
    				// at its loading text.
    				if(data.getInt("state") == 1){
    					title.setText("领号成功");
    					tip_layout.setVisibility(View.GONE);//领号失败提示布局不显示
    					layout.setVisibility(View.VISIBLE);//领号成功显示兑换码布局
    					// CRLF pairs are removed before the code is displayed, stored and sent to
    					// the pages.
    					final String giftNo = data.getString("itemCustNum").replace("\r\n", "");//去除换行符
    					no_tv.setText(giftNo);
    					GiftInfo info = new GiftInfo();
    					// acId must be numeric; a NumberFormatException here is caught below,
    					// after the code is already shown but before it is saved.
    					info.setAcId(Integer.parseInt(acId));
						info.setGiftNo(giftNo);
						// The whole raw response JSON is kept as localInfo.
						info.setLocalInfo(data.getString("localInfo"));
						//保存兑换码信息
						GiftInfoManager.getInstence(GetNoActivity.this).insert(info);			
						//设置保存未使用礼包的数目+1
						SharedPreferences sp = getSharedPreferences("setting_data", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						// Read, add one, write back, e.g. 2 becomes 3; commit writes
						// synchronously.
						editor.putInt("unused_gift_num", sp.getInt("unused_gift_num", 0)+1);
						editor.commit();
						
						// Looked up by key on the application and may be null, in which case no
						// indicator is changed.
						ImageView flagPoint = (ImageView)application.get("flagPoint");
						if(flagPoint != null)
						flagPoint.setVisibility(View.VISIBLE);
							
						//通知所有网页更新礼包信息
						for(final WebView webView : application.getWebViews()){
							// Posted to each WebView's own queue; the URL embeds acId and giftNo
							// inside single quotes, e.g. javascript:updateGift('12','ABC').
							webView.post(new Runnable() {
								@Override
								public void run() {
									String url = "javascript:updateGift('" + acId + "','" + giftNo + "')";
									System.out.println("url = " + url);
									webView.loadUrl(url);
								}
							});
						}
    				} else if(data.getInt("state") == -1){
    					title.setText("领号失败");
    					tip_tv.setVisibility(View.VISIBLE);
    					tip_tv.setText(data.getString("message"));
    				}
    				break;
    			case 1://网络连接失败处理
    				Toast.makeText(GetNoActivity.this, "网络连接失败，请检查网络！", Toast.LENGTH_SHORT).show();
    				// Closing here leaves the user with only the toast.
    				finish();
    				break;
    			default:
    				break;
    			}
    		} catch(Exception e){
    			e.printStackTrace();
    		}
    	};
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_get_no);
		application = (BrabenoApplication)getApplication();
		title = (TextView) findViewById(R.id.dialog_title);
		copy_bt = (Button) findViewById(R.id.copy_bt);
		cancel_bt = (Button)findViewById(R.id.cancel_bt);
		no_tv = (TextView)findViewById(R.id.no_tv);
		tip_tv = (TextView)findViewById(R.id.tip_tv);
		layout = (LinearLayout)findViewById(R.id.gift_id_info_layout);
		tip_layout = (RelativeLayout)findViewById(R.id.tip_layout);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		title.setText("正在领号...");
		
		acId = getIntent().getStringExtra("acId");
		//请求网络获取兑换码
		getGiftNo(acId);
		
		copy_bt.setOnClickListener(this);
		cancel_bt.setOnClickListener(this);
	}
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		try {
			switch(v.getId()){
			//复制
			case R.id.copy_bt:
				ClipboardManager clipBoard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				// Copies no_tv's current text, which is the cleaned code after a successful
				// response.
				clipBoard.setText(no_tv.getText());
				Toast.makeText(GetNoActivity.this, "兑换码已复制到粘贴板", Toast.LENGTH_SHORT).show();
				break;
			//关闭
			case R.id.cancel_bt:
				finish();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取兑换码
	 * @param acid
	 */
	private void getGiftNo(String acid) {
		AbRequestParams params = new AbRequestParams();
		params.put("acid", acid);
		params.put("imsi", UserInfo.getInstence(GetNoActivity.this).getImsi());
		params.put("imei", UserInfo.getInstence(GetNoActivity.this).getImei());
		
		HttpClient httpClient = new HttpClient(GetNoActivity.this);
		httpClient.setDebug(true);
		httpClient.post(HttpClient.GET_ACTIVITY_ITEM_URL, params, new HttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				Log.d("brabenoHTTP", "onSuccess");
				Log.d("brabenoHTTP", content);
				try {
					JSONObject jsonRes = new JSONObject(content);
					int state = jsonRes.getInt("state");
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putInt("state", state);
					if(state == 1){
						// Only itemCustNum inside activityItem is extracted; the full content
						// travels along for local storage.
						data.putString("itemCustNum", jsonRes.getJSONObject("activityItem").getString("itemCustNum"));
						data.putString("localInfo", content);
					} else if(state == -1){
						data.putString("message", jsonRes.getString("message"));
					}
					msg.what = 0;
					msg.setData(data);
					// Sending through mHandler moves all UI work onto the main thread, whatever
					// thread delivers this callback.
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					// Invalid JSON or a missing field is treated like a network failure: toast and
					// close.
					mHandler.sendEmptyMessage(1);
				}
			}
			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				Log.d("brabenoHTTP", "onFailure");
				mHandler.sendEmptyMessage(1);//网络连接失败
			}
		});
	}
	
	/**
	 * 友盟数据统计
	 */
    @Override
    public void onResume() {
        // Analytics page start; onPause ends the same page name.
        super.onResume();
        //需要加入的标记页
        MobclickAgent.onPageStart("GetNoActivity");
        MobclickAgent.onResume(this); 
    }

	/**
	 * 友盟数据统计
	 */
    @Override
    public void onPause() {
        super.onPause();
        //需要加入的标记页
        MobclickAgent.onPageEnd("GetNoActivity"); 
        MobclickAgent.onPause(this);
    }
    
}
