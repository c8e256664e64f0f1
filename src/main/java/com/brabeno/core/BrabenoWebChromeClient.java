/*
 * Shows a page's alert text as a short Toast. Confirming the JsResult and returning true replaces
 * the WebView's own dialog and lets the script continue.
 */
package com.brabeno.core;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * 页面的alert用Toast显示
 */
public class BrabenoWebChromeClient extends WebChromeClient {

	public BrabenoWebChromeClient() {
		super();
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
		result.confirm();
		return true;
	}
}
