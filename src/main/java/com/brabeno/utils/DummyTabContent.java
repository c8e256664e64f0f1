/*
 * Gives TabHost a placeholder View for every tab. The view always measures to 0x0, so the tab
 * content frame takes no space, and the tag is ignored.
 */
package com.brabeno.utils;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * 空的标签内容，真正的内容是realtabcontent里的Fragment
 */
public class DummyTabContent implements TabHost.TabContentFactory {

	private Context mContext;

	public DummyTabContent(Context context) {
		mContext = context;
	}

	@Override
	public View createTabContent(String tag) {
		View v = new View(mContext) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// The fixed zero size ignores the parent's measure specs.
				setMeasuredDimension(0, 0);
			}
		};
		v.setMinimumWidth(0);
		v.setMinimumHeight(0);
		return v;
	}
}
