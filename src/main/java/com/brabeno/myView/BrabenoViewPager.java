/*
 * A plain ViewPager subclass with the constructors for creating it in code and from layout
 * inflation; it adds no behaviour.
 */
package com.brabeno.myView;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 布局中使用的ViewPager
 */
public class BrabenoViewPager extends ViewPager {

	public BrabenoViewPager(Context context) {
		super(context);
	}

	public BrabenoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
