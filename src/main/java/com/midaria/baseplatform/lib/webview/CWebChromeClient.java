/*
 * Takes over the WebView's JavaScript alert, confirm and prompt dialogs. Alerts and confirms open
 * app dialogs whose outcome confirms or cancels the pending JsResult. Prompt messages are first
 * passed to the Dispatcher, and a dialog is shown only when it returns null.
 */
package com.midaria.baseplatform.lib.webview;

import android.app.Activity;
import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.midaria.baseplatform.lib.Dispatcher;
import com.midaria.baseplatform.lib.utils.DialogCreater;

public class CWebChromeClient extends WebChromeClient {
	private Dispatcher mDispatcher = new Dispatcher();
	private DialogCreater dialogCreater;

	public CWebChromeClient(Activity activity) {
		dialogCreater = new DialogCreater(activity);
	}

	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		dialogCreater.showAlert(message, new DialogCreater.Result() {
			@Override
			public void gotResult(boolean isSucc, String value) {
				if(isSucc)
					result.confirm();
				else
					result.cancel();
			}
		});
		// Returning true tells the WebView the dialog is handled here, so the script waits until
		// the result is confirmed or cancelled.
		return true;
	}

	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		dialogCreater.showConfirm(message, new DialogCreater.Result() {
			@Override
			public void gotResult(boolean isSucc, String value) {
				if (isSucc)
					result.confirm();
				else
					result.cancel();
			}
		});
		return true;
	}

	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
		Log.i("Wang_fff", "截取到请求，请求内容-->" + message);
		String ret = mDispatcher.call(view, message);
		if(ret!=null)
		{
			// A non-null Dispatcher reply becomes the prompt's return value in JavaScript, and no
			// dialog is shown.
			result.confirm(ret);
		}
		else
			dialogCreater.showPrompt(message, defaultValue, new DialogCreater.Result() {
				@Override
				public void gotResult(boolean isSucc, String value) {
					if (isSucc)
						result.confirm(value);
					else
						result.cancel();
				}
			});
		return true;
	}
}
