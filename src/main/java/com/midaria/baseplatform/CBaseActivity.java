/*
 * Hosts a full-screen CWebView and reads the app's res/xml config to choose a start page and a
 * plugin list, which PluginManager turns into live plugins. Every lifecycle callback this activity
 * receives is passed on to the plugin map. Activity results go to whichever listeners the plugins
 * have registered. onCreate must create the WebView and the listener list before loadConfig runs,
 * because plugin set-up receives the WebView and may already register listeners.
 */
package com.midaria.baseplatform;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.midaria.baseplatform.lib.BasePlugin;
import com.midaria.baseplatform.lib.PluginInfo;
import com.midaria.baseplatform.lib.PluginManager;
import com.midaria.baseplatform.lib.utils.ConfigParser;
import com.midaria.baseplatform.lib.webview.CWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class CBaseActivity extends Activity {
	private PluginManager pluginManager;
	private List<PluginInfo> pluginsInfo;
	private CWebView web;

	private List<PreferenceManager.OnActivityResultListener> onActivityResultListeners;

	private String indexHtml = "";
	private String launchUrl = "";
	private String startMode = "";

	/**
	 * Starts empty so the lifecycle loops do nothing when no config is found. loadConfig replaces
	 * it with the manager's registry itself, not a copy, so plugins added to the manager later are
	 * seen here too.
	 */
	private ArrayMap<String, BasePlugin> plugins = new ArrayMap<>();

	private static final String ASSETS = "file:///android_asset/";


	private static final String TAG = "com.midaria.CBaseActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout layout = new FrameLayout(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(params);

		web = new CWebView(this);
		ViewGroup.LayoutParams childParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		web.setLayoutParams(childParams);
		layout.addView(web);

		setContentView(layout);

		onActivityResultListeners = new ArrayList<>();

		// Must run after the WebView and listener list exist. PluginManager.init hands the WebView
		// to each plugin, and a plugin's onModuleInited may already add result listeners.
		loadConfig();
		if (indexHtml.equals("") || startMode.equals("")) {
			launchUrl = ASSETS+"www/index.html";
		}else {
			if (startMode.equals("101")) {
				launchUrl = ASSETS + indexHtml;
			}else {
				launchUrl = indexHtml;
			}
		}
		Log.i(TAG, "launchUrl-->"+launchUrl+"\nmode-->"+startMode);
		getWebView().setNetworkAvailable(true);
		getWebView().loadUrl(launchUrl);
	}

	public CWebView getWebView(){
		return web;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Listeners run in registration order. A copy of the list is iterated, so a listener may
		// add or remove listeners inside the callback.
		for(PreferenceManager.OnActivityResultListener listener : new ArrayList<>(onActivityResultListeners)) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void addOnActivityResultListener(PreferenceManager.OnActivityResultListener listener) {
		onActivityResultListeners.add(listener);
	}

	public boolean removeOnActivityResultListener(PreferenceManager.OnActivityResultListener listener) {
		return onActivityResultListeners.remove(listener);
	}



	/**
	 * When the config resource is missing, indexHtml and startMode stay empty and pluginManager
	 * stays null. onCreate then uses the default page, and the empty plugins map keeps the
	 * lifecycle loops from ever touching the manager.
	 */
	private void loadConfig() {
		int resId = getConfigId();
		if (resId == -1) {
			Log.e(TAG, "没有读取到config.xml文件，初始化失败!");
			return;
		}

		ConfigParser parser = new ConfigParser();
		parser.parse(getResources().getXml(resId));

		indexHtml = parser.getLaunchUrl();
		startMode = parser.getLaunchMode();

		pluginsInfo = parser.getPlugins();
		pluginManager = PluginManager.getInstance();
		pluginManager.init(pluginsInfo, web, this);

		plugins = pluginManager.getPlugins();
	}

	// 通过反射从应用的 R$xml 类中读取 config 资源ID，未找到时返回 -1
	private int getConfigId() {
		int ret = -1;
		String className = this.getPackageName() + ".R$xml";

		try {
			Class<?> xml = Class.forName(className);

			for (Field field : xml.getDeclaredFields()) {
				field.setAccessible(true);
				if (field.getName().equals("config")) {
					// getInt on a static field ignores its object argument, so passing the class
					// object works.
					ret = field.getInt(xml);
					break;
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (String key : plugins.keySet()) {
			plugins.get(key).onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (String key : plugins.keySet()) {
			plugins.get(key).onPause();
		}
	}

	@Override
	protected void onStop() {
		// Plugins stop before the activity's own onStop runs, unlike the other callbacks, which
		// call super first.
		for (String key : plugins.keySet()) {
			plugins.get(key).onStop();
		}
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		for (String key : plugins.keySet()) {
			plugins.get(key).onRestart();
		}
	}

	@Override
	protected void onDestroy() {
		// The plugins leave the process-wide registry, so a recreated activity registers its own.
		for (String key : new ArrayList<>(plugins.keySet())) {
			BasePlugin plugin = plugins.get(key);
			plugin.onDestroy();
			// The loop walks a copy of the keys because plugins is the manager's own map, and
			// removePlugin deletes from that same map.
			pluginManager.removePlugin(key, plugin);
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		for (String key : plugins.keySet()) {
			plugins.get(key).onNewIntent(intent);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		for (String key : plugins.keySet()) {
			plugins.get(key).onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onBackPressed() {
		// Back steps through the page's own history instead of calling super, so the default back
		// action that finishes the activity does not run here.
		web.loadUrl("javascript:window.history.go(-1)");
	}
}
