/*
 * PagerAdapter over a fixed list of views that already exist. The page count is the list size,
 * each page's key object is the view itself, and views are added to or removed from the pager
 * container when ViewPager asks.
 */
package com.brabeno.myAdapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * ViewPager的适配器，每页是一个现成的View
 */
public class MyViewPagerAdapter extends PagerAdapter {

	private List<View> mListViews;

	public MyViewPagerAdapter(List<View> mListViews) {
		this.mListViews = mListViews;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewGroup) container).removeView((View) object);
	}

	@Override
	public Object instantiateItem(View container, int position) {
		View view = mListViews.get(position);
		// 已在别的容器中时先移除
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		((ViewGroup) container).addView(view, 0);
		return view;
	}

	@Override
	public int getCount() {
		return mListViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// This works because instantiateItem returns the view itself as the page's key.
		return view == object;
	}
}
