// Stand-in for the AndBase library's string response listener: the callbacks AbHttpClient runs on
// the main looper for one request. Every method has an empty default body.
package com.ab.http;

public abstract class AbStringHttpResponseListener {

	/** Runs first, before the request is answered. */
	public void onStart() {
	}

	/** Runs last, after onSuccess or onFailure. */
	public void onFinish() {
	}

	/** A 2xx answer; content is the body decoded as UTF-8. */
	public void onSuccess(int statusCode, String content) {
	}

	/**
	 * A non-2xx answer (statusCode is the HTTP status, content the body) or a failure to talk to the
	 * server (statusCode 0, content the error message).
	 */
	public void onFailure(int statusCode, String content, Throwable error) {
	}
}
