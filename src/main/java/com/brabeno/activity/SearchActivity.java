/*
 * Search screen that pairs a suggestion list with a WebView showing result pages. Typing triggers
 * initSearchList, which posts the text and fills the shared list with server suggestions.
 * initAdapter then resizes the ListView to fit up to four rows. Picking a suggestion, pressing the
 * search button or a page calling activity.clickTip all end in search. search hides the list and
 * keyboard and loads the encoded query URL. The WebView is registered with the application in
 * initWebView and removed in onDestroy.
 */
package com.brabeno.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ab.http.AbRequestParams;
import com.umeng.analytics.MobclickAgent;
import com.brabeno.R;
import com.brabeno.core.Config;
import com.brabeno.core.HttpClient;
import com.brabeno.core.JsInterface;
import com.brabeno.core.BrabenoApplication;
import com.brabeno.core.BrabenoUmengStat;
import com.brabeno.core.BrabenoWebViewClient;
import com.brabeno.myListener.HttpResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends Activity implements View.OnClickListener{

	private BrabenoApplication application;
	
	private ImageView back_bt,delete_bt;
	private EditText search_et;
	private Button search_bt;
	private WebView webView;
	private LinearLayout loadLayout;
	private TextView tipTv;
	private ImageView loading_iv;
	private ListView listView;
	
	/**
	 * The last search URL built by search.
	 */
	private String url;

	/**
	 * Backing data for adapter: each map has one key, "name", bound to R.id.app_name. It is only
	 * changed in place, so the adapter keeps seeing the same list.
	 */
	private List<Map<String, String>> list;
	private SimpleAdapter adapter;
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler=new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				String tip=msg.getData().getString("tip");
				search_et.setText(tip);
				search(tip);
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_search);
		BrabenoUmengStat.addUmengClickStat(SearchActivity.this, "all", "搜索");
		application=(BrabenoApplication) getApplication();
		back_bt=(ImageView) findViewById(R.id.title_button);
		delete_bt=(ImageView) findViewById(R.id.search_delete_iv);
		search_et=(EditText) findViewById(R.id.search_et);
		search_bt=(Button) findViewById(R.id.search_bt);
		webView=(WebView) findViewById(R.id.webView);
		loadLayout=(LinearLayout)findViewById(R.id.loading_layout);
		tipTv=(TextView)findViewById(R.id.loading_tip_tv);
		loading_iv=(ImageView)findViewById(R.id.loading_iv);
		listView=(ListView) findViewById(R.id.app_list);
		
		
		// The list stays hidden until the user types something.
		listView.setVisibility(View.GONE);
		list =new ArrayList<Map<String,String>>();
		adapter = new SimpleAdapter(this, list, R.layout.search_item, new String[] {"name"}, new int[]{R.id.app_name});
		listView.setAdapter(adapter);

		initWebView();
		
		search_bt.setOnClickListener(this);
		delete_bt.setOnClickListener(this);
		back_bt.setOnClickListener(this);
		search_et.addTextChangedListener(textWatcher);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// setText fires the watcher, which shows the list and requests suggestions; search
				// then hides the list again.
				search_et.setText(list.get(position).get("name"));
				search(list.get(position).get("name"));
			}
		});
	}

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	private void initWebView(){
		// The content description holds the URL to load; search overwrites it, and loadUrl reads
		// it back.
		webView.setContentDescription(Config.DEFAULT_SEARCH_URL);
		
		webView.getSettings().setJavaScriptEnabled(true); //启用js调用
		// Config.LOCAL chooses between the default cache mode and always loading from the network.
		if(Config.LOCAL){
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}else{
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); //设置缓存模式
		}
		// Pages reach JsInterface under the name brabeno and this activity under the name
		// activity; clickTip is this class's only @JavascriptInterface method.
		webView.addJavascriptInterface(new JsInterface(webView, this), "brabeno");
		webView.addJavascriptInterface(this, "activity");
		
		//为webView添加关联
		webView.setWebViewClient(new BrabenoWebViewClient(SearchActivity.this,loadLayout,tipTv,loading_iv)); 
		webView.loadUrl(webView.getContentDescription().toString());
		application.addWebview(webView);
		application.setCurrentWebView(webView);
		
		// Touching the page closes the suggestions. Returning false lets the WebView still handle
		// the touch for scrolling and links.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					hideList();
					break;
				}
				return false;
			}
		});
	}
	
	/**
	 * Sets the ListView's height so it shows at most four rows. It measures the first count item
	 * views with unspecified specs and adds one divider per row. For example, 6 rows of 40px with
	 * a 1px divider give count 4 and a height of 160+4=164. An empty list gives a height of 0.
	 */
	private void initAdapter(){
		int totalHeight = 0;
		int count = adapter.getCount();
		if(count<4){
			count = adapter.getCount();
		}else{
			count = 4;
		}
        for (int i = 0; i < count; i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
 
        ViewGroup.LayoutParams params =  listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (count));
        listView.setLayoutParams(params);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_button:
			this.finish();
			break;
		case R.id.search_bt:
			search(search_et.getText().toString());
			break;
		case R.id.search_delete_iv:
			search_et.setText("");
			break;
		}
	}
	
	/**
	 * Every edit that leaves text shows the list and fires a suggestion request. Clearing the
	 * field only hides the delete button.
	 */
	private TextWatcher textWatcher=new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			if(s.length()==0){
				delete_bt.setVisibility(View.GONE);
			}else{
				delete_bt.setVisibility(View.VISIBLE);
				listView.setVisibility(View.VISIBLE);
				initSearchList(s.toString());
			}
		}
	};
	
	private void initSearchList(String key){
		AbRequestParams params = new AbRequestParams();
		params.put("search_text", key);
		
		HttpClient httpClient=new HttpClient(this);
		httpClient.setDebug(true);
		httpClient.post(HttpClient.SEARCH_URL, params, new HttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				Log.d("brabenoHTTP", "onSuccess");
				Log.d("brabenoHTTP", content);
				try {
					JSONObject jsonRes = new JSONObject(content);
					int state = jsonRes.getInt("state");
					// Built separately and then swapped in, so a state other than 1 clears the
					// shown suggestions. If parsing throws before the swap, the old list stays.
					List<Map<String, String>> mList =new ArrayList<Map<String,String>>();
					if(state==1){
						JSONArray array=jsonRes.getJSONArray("suggestions");
						for(int i=0;i<array.length();i++){
							Map<String,String> map=new HashMap<String,String>();
							map.put("name",array.get(i).toString());
							mList.add(map);
						}
					}
					// The list is refilled in place rather than replaced, because the adapter
					// holds this reference.
					list.clear();
					list.addAll(mList);
					adapter.notifyDataSetChanged();
					// Resizes the list after each update, so the height follows the new row count
					// up to four.
					initAdapter();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private void search(String key){
		hideList();
		hideSoftInput();
		// Uri.encode percent-escapes the key, so a space becomes %20 before it is appended.
		url=Config.SEARCH_WEB_URL+Uri.encode(key);
		System.out.println("url="+url);
		webView.setContentDescription(url);
		webView.loadUrl(webView.getContentDescription().toString());
		BrabenoUmengStat.addUmengClickStat(SearchActivity.this, "search", key);
	}
	
	/**
	 * Called by page JavaScript through the name activity; the tip travels in a Bundle under the
	 * key "tip".
	 */
	@JavascriptInterface
	public void clickTip(String tip) {
		Message msg=new Message();
		Bundle data=new Bundle();
		data.putString("tip", tip);
		msg.setData(data);
		msg.what=0;
		mHandler.sendMessage(msg);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// Back first closes an open suggestion list, and a second press leaves the screen.
		// Returning true stops the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(listView.isShown()){
				hideList();
			}else{
				finish();
			}
			return true;
		}  
		return super.onKeyDown(keyCode, event);  
	} 
	
	private void hideList(){
		// Clears the data and shrinks the view to zero height before hiding it, so the list
		// reopens empty.
		list.clear();
		adapter.notifyDataSetChanged();
		initAdapter();
		listView.setVisibility(View.GONE);
	}
	
	private void hideSoftInput(){
		InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	@Override
	public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SearchActivity"); //统计页面
        MobclickAgent.onResume(this);          //统计时长
    }
	
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SearchActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops this WebView from the application's registry added in initWebView.
        application.remove(webView);
    }
}
