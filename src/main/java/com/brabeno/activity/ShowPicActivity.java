/*
 * Full-screen picture browser. onCreate reads the "urlList" and "position" extras, builds one
 * ImageView per URL and pages through them with MyViewPagerAdapter, starting at position. Each
 * view takes its bitmap from AsyncBitmapLoader, and tapping any picture finishes the activity.
 */
package com.brabeno.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.brabeno.R;
import com.brabeno.core.AsyncBitmapLoader;
import com.brabeno.myAdapter.MyViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 截图浏览：显示urlList中的大图，从position指定的一张开始，点击图片返回
 */
public class ShowPicActivity extends Activity {
	private ViewPager vPager;
	private List<View> views;
	private AsyncBitmapLoader asyncBitmapLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_show_pic);
		vPager = (ViewPager) findViewById(R.id.vPager);
		asyncBitmapLoader = new AsyncBitmapLoader();

		ArrayList<String> urlList = getIntent().getStringArrayListExtra("urlList");
		int position = getIntent().getIntExtra("position", 0);
		views = new ArrayList<View>();
		// A missing list gives an empty pager instead of a crash, and a missing position defaults
		// to 0.
		if (urlList != null) {
			for (String url : urlList) {
				views.add(createPicView(url));
			}
		}
		vPager.setAdapter(new MyViewPagerAdapter(views));
		vPager.setCurrentItem(position);
	}

	/**
	 * loadBitmap returns a bitmap only on a memory or file cache hit. On a miss it returns null
	 * and later calls imageLoad on the main thread, so the launcher-icon placeholder set here is
	 * replaced when the download arrives.
	 */
	private ImageView createPicView(String url) {
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Bitmap bitmap = asyncBitmapLoader.loadBitmap(imageView, url,
				new AsyncBitmapLoader.ImageCallBack() {
					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap) {
						imageView.setImageBitmap(bitmap);
					}
				});
		if (bitmap == null)
			imageView.setImageResource(R.drawable.ic_launcher);
		else
			imageView.setImageBitmap(bitmap);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		return imageView;
	}
}
