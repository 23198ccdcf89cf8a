/*
 * Keeps every link navigation inside the same WebView by loading the URL there and reporting it as
 * handled.
 */
package com.midaria.baseplatform.lib.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

}
