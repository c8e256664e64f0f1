/*
 * A WebView subclass that only passes on the code and layout-inflation constructors and adds no
 * behaviour of its own.
 */
package com.brabeno.myView;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 布局中使用的WebView
 */
public class BrabenoWebView extends WebView {

	public BrabenoWebView(Context context) {
		super(context);
	}

	public BrabenoWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
