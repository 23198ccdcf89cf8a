/*
 * Wraps the reply to one page call as a success flag, a message and a data object, and hands it to
 * the page as a javascript: URL on the web view's thread. A context without a port refuses to
 * answer.
 */
package com.midaria.baseplatform.lib;

import android.util.Log;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers one page call, identified by the port it carried, through the page's
 * JsBridge.onComplete. call can be invoked from any thread: the script is posted to the web view.
 */
public class CallbackContext {
	private static final String TAG = "CallbackContext";
	private final WebView mWebView;
	private final String mPort;

	private CallbackContext(WebView webView, String port) {
		this.mWebView = webView;
		this.mPort = port;
	}

	public static CallbackContext newInstance(WebView webView, String port) {
		return new CallbackContext(webView, port);
	}

	public void call(boolean success, JSONObject data, String msg) throws JsCallbackException {
		if (mPort == null) {
			throw new JsCallbackException("没有回调端口，无法回调页面！");
		}
		JSONObject result = new JSONObject();
		try {
			result.put("success", success);
			result.put("msg", msg);
			result.put("data", data);
		} catch (JSONException e) {
			throw new JsCallbackException(e.getMessage());
		}
		// With port 4, success false, msg m and data {"n":1}, this reads
		// javascript:JsBridge.onComplete('4', {"success":false,"msg":"m","data":{"n":1}}). A null
		// msg or data is left out, because JSONObject.put with null removes the key.
		final String jsCall = "javascript:JsBridge.onComplete('" + mPort + "', " + result + ")";
		mWebView.post(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, jsCall);
				mWebView.loadUrl(jsCall);
			}
		});
	}

	public static class JsCallbackException extends Exception {
		public JsCallbackException(String message) {
			super(message);
		}
	}
}
