/*
 * Callback pair that reports an upload's result text or error text.
 */
package com.brabeno.myListener;

/**
 * 自定义接口
 * 
 */
public interface FileUploadListener {
	
	void onSuccess(String result);
	void onFailure(String error);

}
