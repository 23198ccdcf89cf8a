/*
 * Turns a JsBridge URL from the page into a plugin call. The host names the plugin, the path names
 * the method, the query holds JSON arguments and the port holds a callback id. The plugin is
 * looked up in the shared PluginManager registry, and its execute result, or an error message, is
 * returned as a string.
 */
package com.midaria.baseplatform.lib;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class Dispatcher {
	private static final String TAG = "Dispatcher";
	private static final int RESULT_SUCCESS = 200;
	private static final int RESULT_FAIL = 500;
	private static final String SCHEME = "JsBridge";
	private PluginManager pluginManager;

	public Dispatcher() {
		pluginManager = PluginManager.getInstance();
	}


	public String call(WebView view, String url) {
		// A null return means the URL is not a bridge call. The prefix check is case-sensitive.
		if (!url.trim().startsWith(SCHEME)) {
			return null;
		}

		Uri uri = Uri.parse(url);
		String plugin = uri.getHost();
		String param = uri.getQuery();
		String cbk = getPort(url);
		String method = uri.getPath();
		method = TextUtils.isEmpty(method) ? "" : method.replace("/", "");

		if (TextUtils.isEmpty(method) || TextUtils.isEmpty(plugin)) {
			return getReturn(url, RESULT_FAIL, "方法名或插件别名为空，方法调用失败！");
		}

		// Malformed or absent JSON leaves args null, and the call still goes ahead.
		JSONObject args = null;
		try {
			if (param != null) {
				args = new JSONObject(param);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

        CallbackContext callbackContext = CallbackContext.newInstance(view, cbk);
		BasePlugin pluginObj = pluginManager.getPlugins().get(plugin);

		if (pluginObj == null) {
			return getReturn(url, RESULT_FAIL, "没有发现(" + plugin + "." + method+") 对应的插件，方法调用失败！");
		}

        Object pluginReturn = pluginObj.execute(method, args, callbackContext);
		return getReturn(url, RESULT_SUCCESS, pluginReturn);
	}

	private String getPort(String url) {
		if (!TextUtils.isEmpty(url)) {
			String[] ary = url.split(":");
			if (ary != null && ary.length >= 3) {
				ary = ary[2].split("/");
				if (ary != null && ary.length > 1) {
					return ary[0];
				}
			}
		}
		return null;
	}


	/**
	 * Every branch yields the value's string form, with null turned into the text "null".
	 */
	private String getReturn(String url, int successOrFail, Object rtnValue) {
		String result;
		if (rtnValue == null) {
			result = "null";
		} else if (rtnValue instanceof String) {
			result = String.valueOf(rtnValue);
		} else if (rtnValue instanceof Integer
				|| rtnValue instanceof Long
				|| rtnValue instanceof Boolean
				|| rtnValue instanceof Float
				|| rtnValue instanceof Double
				|| rtnValue instanceof JSONObject) {
			result = String.valueOf(rtnValue);
		} else {
			result = rtnValue.toString();
		}
		Log.d(TAG, " call json: " + url + " result:" + result);
		return result;
	}
}
