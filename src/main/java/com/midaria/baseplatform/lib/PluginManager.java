/*
 * Process-wide registry of plugins keyed by alias. init takes the PluginInfo list from the config,
 * creates each class, runs BasePlugin's private init by reflection and then registers the plugin.
 * Dispatcher looks plugins up here, and CBaseActivity drives their lifecycle and removes them on
 * destroy.
 */
package com.midaria.baseplatform.lib;

import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.webkit.WebView;

import com.midaria.baseplatform.CBaseActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class PluginManager {
	public static final String TAG = "PluginManager";

	/**
	 * getPlugins returns this map as is, so callers read and change this same map.
	 */
	private ArrayMap<String, BasePlugin> mPlugins;

	public static PluginManager getInstance(){
		return Loader.INSTANCE;
	}

	private PluginManager() {
		mPlugins = new ArrayMap<>();
	}

	/**
	 * The single instance is built when getInstance first loads this holder class.
	 */
	private static class Loader {
		private static PluginManager INSTANCE = new PluginManager();
	}

	public void init(List<PluginInfo> plugins, WebView webView, CBaseActivity activity) {
		for (PluginInfo plugin : plugins) {
			BasePlugin loadedPlugin = null;
			try {
				Class<?> clazz = Class.forName(plugin.getClassName());
				// The class needs an accessible no-argument constructor; otherwise an
				// InstantiationException or IllegalAccessException skips it.
				loadedPlugin = (BasePlugin) clazz.newInstance();

				Class<?> cls = clazz.getSuperclass();

				// 沿继承链向上找到BasePlugin，通过反射调用其私有的init方法
				while (true) {
					if (cls == BasePlugin.class) {
						Method init = cls.getDeclaredMethod("init", WebView.class, CBaseActivity.class);
						init.setAccessible(true);
						init.invoke(loadedPlugin, webView, activity);
						break;
					} else {
						cls = cls.getSuperclass();
					}
				}

			} catch (NoSuchMethodException e) {
				Log.e(TAG, "加载插件时出现错误，未找到init方法!");
				e.printStackTrace();
				continue;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				continue;
			} catch (InvocationTargetException e) {
				Log.e(TAG, "该插件-> "+
						plugin.getClassName()+" 没有继承自BasePlugin，初始化失败!");
				e.printStackTrace();
				continue;
			} catch (ClassNotFoundException e) {
				Log.e(TAG, "未找到插件-->"+plugin.getClassName());
				e.printStackTrace();
				// A plugin that cannot be found, created or initialised is skipped and never registered.
				continue;
			} catch (InstantiationException e) {
				e.printStackTrace();
				continue;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				continue;
			}
			addPlugin(plugin.getPluginName(), loadedPlugin);

			Log.i("DevLog", "插件->"+plugin.getPluginName()+" : "+plugin.getClassName()+ " 初始化成功！");
		}
	}

	/**
	 * The first plugin registered under a name wins; a later one with the same name is refused and
	 * false is returned.
	 */
	public boolean addPlugin(String service, BasePlugin plugin) {
		if (!mPlugins.containsKey(service)) {
			mPlugins.put(service, plugin);
			return true;
		}
		return false;
	}

	/**
	 * Removal needs the same instance, not just the name, so a caller cannot drop a plugin it did
	 * not register.
	 */
	public boolean removePlugin(String service, BasePlugin plugin) {
		BasePlugin pluginInList = mPlugins.get(service);
		if (pluginInList != null && pluginInList == plugin) {
			mPlugins.remove(service);
			return true;
		}
		return false;
	}

	public ArrayMap<String, BasePlugin> getPlugins() {
		return mPlugins;
	}

}
