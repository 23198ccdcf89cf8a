/*
 * Base type for native plugins that the page reaches through Dispatcher. PluginManager creates
 * each subclass by reflection and calls the private init, which stores the WebView and activity
 * and then fires onModuleInited. Dispatcher calls execute with the action name and JSON arguments,
 * and CBaseActivity forwards its lifecycle callbacks to the empty hooks. callBack sends results
 * back to the page as a javascript: URL.
 */
package com.midaria.baseplatform.lib;

import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;

import com.midaria.baseplatform.CBaseActivity;

import org.json.JSONObject;

public abstract class BasePlugin {
    private WebView mWebView;
    private CBaseActivity mActivity;

    /**
     * Private so that only reflection reaches it. getWebView and getActivity return null until it
     * has run.
     */
    private void init(WebView webView, CBaseActivity activity) {
        this.mWebView = webView;
        this.mActivity = activity;

        onModuleInited();
    }

    protected void onModuleInited() {}

    public abstract Object execute(String action, JSONObject args, CallbackContext callbackContext);

    public void onResume() {}

    public void onPause() {}

    public void onNewIntent(Intent intent) {}

    public void onRestart() {}

    public void onDestroy() {}

    public void onStop() {}

    public void onConfigurationChanged(Configuration newConfig) {}

    protected void addOnActivityResultListener(PreferenceManager.OnActivityResultListener listener) {
        mActivity.addOnActivityResultListener(listener);
    }

    protected boolean removeOnActivityResultListener(PreferenceManager.OnActivityResultListener listener) {
        return mActivity.removeOnActivityResultListener(listener);
    }

    protected WebView getWebView() {
        return mWebView;
    }

    protected CBaseActivity getActivity() {
        return mActivity;
    }

    /**
     * 调用js方法
     * @param callBackName  向js层注册的方法的名称
     * @param params        调用的js方法的参数
     */
    protected void callBack(String callBackName, String... params) {
        // For example, callBack("onDone", "a", "b") builds javascript:onDone('a','b'), and with no
        // params it builds javascript:onDone().
        String temp = "javascript:" + callBackName;
        if (params.length > 0) {
            temp += "('";
            int i = 0;
            for (; i < params.length - 1; ++i) {
                temp += escapeJsString(params[i]) + "','";
            }

            temp += escapeJsString(params[i]) + "')";
        }
        else {
            temp += "()";
        }

        final String mjsCall = temp;

        // View.post runs loadUrl on the WebView's UI thread, so plugins may call this from a
        // worker thread.
        getWebView().post(new Runnable() {
            @Override
            public void run() {
                Log.i(getClass().getSimpleName(), mjsCall);
                getWebView().loadUrl(mjsCall);
            }
        });
    }

    private static String escapeJsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int k = 0; k < s.length(); ++k) {
            char c = s.charAt(k);
            if (Character.isLetterOrDigit(c) || c == ' ' || c == '.' || c == '_' || c == '-') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
