/*
 * A WebView that configures itself in every constructor, turning on JavaScript, DOM storage and
 * file and content access. It stops file-scheme pages from reaching other origins and attaches its
 * own view client and chrome client.
 */
package com.midaria.baseplatform.lib.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class CWebView extends WebView {

	private Activity hostActivity;

	public CWebView(Activity context) {
		super(context);
		hostActivity = context;
		init();
	}

	public CWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// When inflated with a non-Activity context, hostActivity stays null and is still passed
		// to the chrome client.
		hostActivity = context instanceof Activity ? (Activity) context : null;
		init();
	}

	public CWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		hostActivity = context instanceof Activity ? (Activity) context : null;
		init();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		WebSettings settings = this.getSettings();
		// 要设置websetting
		settings.setDomStorageEnabled(true);
		settings.setJavaScriptEnabled(true);

		settings.setAllowContentAccess(true);
		settings.setAllowFileAccess(true);

		// 支持通过js打开新的窗口
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setUseWideViewPort(true);
		// File-scheme pages may be loaded, but their scripts cannot read other file URLs or other
		// origins.
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setAllowFileAccessFromFileURLs(false);

		this.setWebViewClient(new CWebViewClient());
		this.setWebChromeClient(new CWebChromeClient(hostActivity));

	}

}
