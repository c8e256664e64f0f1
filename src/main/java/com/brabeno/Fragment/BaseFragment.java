/*
 * Shows one tab's screen, chosen by fragmentTag, using layout ids, URLs, title view ids and a
 * starting page looked up in Config maps. Any tag except fragmentTags[3] gets a ViewPager with one
 * WebView per URL; each page loads only when first selected, the titles are recoloured and a
 * cursor image slides under them. fragmentTags[3] gets a single WebView that loads Config.ME_URL
 * at once and is stored in the application under "meWebView". onCreateView must run before
 * onResume, which reads webViews and currIndex; the application's current WebView is updated on
 * resume and on every page change.
 */
package com.brabeno.Fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.brabeno.R;
import com.brabeno.core.Config;
import com.brabeno.core.JsInterface;
import com.brabeno.core.BrabenoApplication;
import com.brabeno.core.BrabenoWebChromeClient;
import com.brabeno.core.BrabenoWebViewClient;
import com.brabeno.myAdapter.MyViewPagerAdapter;
import com.brabeno.myView.BrabenoViewPager;
import com.brabeno.myView.BrabenoWebView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({"ValidFragment"})
public class BaseFragment extends Fragment {
    private ImageView cursorView;
    private int bmpW;
    // Starting x translation of the cursor image; InitImageView always sets it to 0 because bmpW
    // equals screenW / pageNo.
    private int offset = 0;//动画图片偏移量
    private int currIndex = 0;
    private MyViewPagerAdapter adapter;
    // Equals urls.length once onCreateView has run; InitImageView divides by it, so it must be set
    // first.
    private int pageNo = 0;//总的页数
    private List<View> views;
    private String[] urls;
    // View ids of the title TextViews, one per entry of urls and in the same order.
    private Integer[] titles;
    private List<TextView> pageTitles;
    private BrabenoViewPager vPager;
    private String fragmentTag;
    private Context context;
    // Same order as views and urls, so one index picks a page's layout, WebView and URL.
    private List<WebView> webViews;
    private BrabenoApplication application;
    // Pixel distance between two neighbouring cursor positions, one tab's share of the screen
    // width.
    private int tabWidth ;//偏移量

    // Leaves fragmentTag, context and application null, so onCreateView ends in its catch path and
    // relaunches the app.
    public BaseFragment() {
    }

    @SuppressLint({"ValidFragment"})
    public BaseFragment(String fragmentTag, Context context) {
        this.fragmentTag = fragmentTag;
        this.context = context;
        this.application = (BrabenoApplication) ((Activity) context).getApplication();
    }


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Sets the current WebView only for pager tabs, and only when no fragment is current
            // yet or this one is.
            if (!this.fragmentTag.equals(Config.fragmentTags[3])
                    && (this.application.getCurrentFragment() == null || this.application.getCurrentFragment() == this)) {
                this.application.setCurrentWebView(this.webViews.get(this.currIndex));
                // The content description holds the page URL, set in initViewPager.
                Log.d("BOBO", this.webViews.get(this.currIndex).getContentDescription().toString());
            }

            //更新消息提示
            if (this.fragmentTag.equals(Config.fragmentTags[3])) {
                final WebView meView = (WebView) this.application.get("meWebView");
                if (meView != null) {
                    // Posted so the script runs through the WebView's message queue rather than
                    // directly in the lifecycle callback.
                    meView.post(new Runnable() {

                        @Override
                        public void run() {
                            meView.loadUrl("javascript:updateNum()");

                        }
                    });
                }
            }
            Log.d("BOBO", "Onresume");
            // Paired with onPageEnd in onPause under the same page name.
            MobclickAgent.onPageStart("MainScreen"); //统计页面

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MainScreen");
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            view = inflater.inflate(Config.TABIDMAP.get(this.fragmentTag), container, false);

            //me back 不设置
            if (!this.fragmentTag.equals(Config.fragmentTags[3])) {
                this.urls = Config.URLMAP.get(this.fragmentTag);
                this.titles = Config.TITLEMAP.get(this.fragmentTag);
                this.pageNo = this.urls.length;
                // Start page index; it must be below urls.length, because it indexes webViews and
                // pageTitles.
                this.currIndex = Config.FIRSTPAGE.get(this.fragmentTag);
                // Runs before initViewPager because the page change listener moves cursorView by
                // tabWidth.
                this.InitImageView(view);
                this.initViewPager(view, inflater);

            } else {
                this.initPageMe(view);
            }

        } catch (Exception e) {
            // Any setup failure, including a null tag or zero pages, falls back to the
            // fragmentTags[1] layout with no pager set up, and restarts the launch activity with
            // FLAG_ACTIVITY_CLEAR_TOP.
            e.printStackTrace();
            this.fragmentTag = Config.fragmentTags[1];
            context = container.getContext();
            view = inflater.inflate(Config.TABIDMAP.get(this.fragmentTag), container, false);
            Intent i = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        return view;
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    private void initViewPager(View view, LayoutInflater inflater) {
        views = new ArrayList<>();
        pageTitles = new ArrayList<>();
        webViews = new ArrayList<>();
        vPager = (BrabenoViewPager) view.findViewById(R.id.vPager);
        int i;
        for (i = 0; i < pageNo; i++) {
            pageTitles.add((TextView) view.findViewById(titles[i]));
            // Each listener keeps its own index, so tapping title i selects page i.
            pageTitles.get(i).setOnClickListener(new MyOnClickListener(i));
        }
        View layout;
        LinearLayout loadLayout;
        TextView tipTv;
        ImageView loading_iv;
        BrabenoWebViewClient webViewClient;
        for (i = 0; i < pageNo; i++) {
            // Inflated with no parent; the pager adapter attaches each layout.
            layout = inflater.inflate(R.layout.layout_brabeno_webview, null);
            BrabenoWebView webView = (BrabenoWebView) layout.findViewById(R.id.webView);
            loadLayout = (LinearLayout) layout.findViewById(R.id.loading_layout);
            tipTv = (TextView) layout.findViewById(R.id.loading_tip_tv);
            loading_iv = (ImageView) layout.findViewById(R.id.loading_iv);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            webView.setContentDescription(urls[i]);

            // Config.LOCAL keeps the default cache mode; otherwise every load skips the cache.
            if (Config.LOCAL) {
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            } else {
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            }
            webViewClient = new BrabenoWebViewClient(context, loadLayout, tipTv, loading_iv);
            // false marks the page as not loaded yet; onPageSelected loads it and sets the tag to
            // true.
            webView.setTag(R.id.tag_load, false);
            webView.setTag(R.id.tag_webClient, webViewClient);
            //接口扩展
            webView.addJavascriptInterface(new JsInterface(webView, context), "");
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(new BrabenoWebChromeClient());
            webViews.add(webView);
            // Every pager WebView is also registered with the application, not just the visible
            // one.
            application.addWebview(webView);
            views.add(layout);
        }

        adapter = new MyViewPagerAdapter(views);
        vPager.setAdapter(adapter);
        // The listener is set before setCurrentItem, so a non-zero start page fires
        // onPageSelected, which loads it and places the cursor.
        vPager.setOnPageChangeListener(new MyOnPageChangeListener());
        vPager.setCurrentItem(currIndex);
        // A fresh ViewPager already on item 0 does not fire onPageSelected, so page 0 is loaded
        // here.
        if (currIndex == 0) {
            webViews.get(currIndex).loadUrl(urls[currIndex]);
            webViews.get(currIndex).setTag(R.id.tag_load, true);
        }
        // Needed when the start page is 0; for other start pages onPageSelected also colours this
        // title.
        pageTitles.get(currIndex).setTextColor(getResources().getColor(R.color.title_selected));
    }


    private class MyOnClickListener implements View.OnClickListener {
        private int index = 0;

        public MyOnClickListener(int i) {
            this.index = i;
        }

        public void onClick(View v) {
            vPager.setCurrentItem(this.index);

        }
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        public MyOnPageChangeListener() {
        }

        /**
         * Recolours every title, marking only the selected one, and loads the selected page the
         * first time it is shown.
         */
        public void onPageSelected(int position) {

            for (int i = 0; i < pageNo; i++) {
                if (i == position) {
                    pageTitles.get(i).setTextColor(getResources().getColor(R.color.title_selected));
                    // The identity test works because setTag(..., false) autoboxes to the cached
                    // Boolean.FALSE.
                    if (webViews.get(i).getTag(R.id.tag_load) == Boolean.FALSE) {
                        webViews.get(i).loadUrl(urls[i]);
                        webViews.get(i).setTag(R.id.tag_load, true);
                    }

                } else {
                    pageTitles.get(i).setTextColor(getResources().getColor(R.color.title_unselected));
                }
            }
            application.setCurrentWebView(webViews.get(position));
            // Reads the old currIndex before it is replaced; for example, with tabWidth 360,
            // moving from page 0 to page 2 animates x from 0 to 720.
            Animation animation = new TranslateAnimation(tabWidth * currIndex, tabWidth * position, 0, 0);
            currIndex = position;
            animation.setFillAfter(true);// True:圖片停在動畫結束位置
            animation.setDuration(300);
            cursorView.startAnimation(animation);
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageScrollStateChanged(int state) {
        }
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    private void initPageMe(View view) {
        // Unlike the pager pages, this WebView loads at once and has no load tag or web client.
        WebView webView = (WebView) view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        if (Config.LOCAL) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        //接口扩展
        webView.addJavascriptInterface(new JsInterface(webView, context), "");
        webView.loadUrl(Config.ME_URL);
        // Stored so that onResume on this tab can call updateNum on the same view.
        application.put("meWebView", webView);
    }

    // Stretches the page_flag image to one tab's width while keeping its height, and places it at
    // offset.
    private void InitImageView(View view) {
        cursorView = (ImageView) view.findViewById(R.id.cursor);
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;
        // For example, a 1080-pixel screen with 3 pages gives bmpW 360 and tabWidth 360.
        bmpW = screenW / pageNo;
        InputStream is = getResources().openRawResource(R.drawable.page_flag);
        Bitmap bm = BitmapFactory.decodeStream(is);//获取图片的宽和高
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If decoding fails, bm is null and this throws, which sends onCreateView to its fallback.
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) bmpW) / width;
        Matrix ma = new Matrix();
        ma.postScale(scaleWidth, 1);
        Bitmap newBm = Bitmap.createBitmap(bm, 0, 0, width, height, ma, true);
        cursorView.setImageBitmap(newBm);
        offset = (screenW / pageNo - bmpW) / 2;
        tabWidth = screenW / pageNo;
        Matrix matrix = new Matrix();
        matrix.postTranslate(this.offset, 0);
        cursorView.setImageMatrix(matrix);
    }
}
