/*
 * Reads a config XML once, gathering plugin entries, a launch URL and a launch mode, which callers
 * read through the getters after parse returns. The constructor defaults stay in place when the
 * XML has no matching tag. Tags are matched by name suffix, so a prefixed element name also
 * matches.
 */
package com.midaria.baseplatform.lib.utils;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.midaria.baseplatform.lib.PluginInfo;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConfigParser {
	private ArrayList<PluginInfo> plugins;
	private String launchUrl;
	private String launchMode;

	public ConfigParser() {
		plugins = new ArrayList<PluginInfo>();
		launchUrl = "file:///android_asset/www/index.html";
		launchMode = "101";
	}

	public void parse(XmlResourceParser xmlParser) {
		try {
			int eventType = xmlParser.getEventType();
			PluginInfo plugin = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// getName is null for text events, but the value is only used inside the start-tag
				// and end-tag branches.
				String tagName = xmlParser.getName();
				if (eventType == XmlPullParser.START_TAG) {
					if (tagName.endsWith("plugin")) {
						plugin = new PluginInfo();
						String name = xmlParser
								.getAttributeValue(null, "name");
						plugin.setPluginName(name);
						Log.d("测试", "读取到的模块名：" + name);
					} else if (tagName.endsWith("package")) {

						String className = xmlParser.getAttributeValue(null,
								"name");
						// Expects a plugin start tag to have come earlier, since plugin is null
						// until the first one is read.
						plugin.setClassName(className);
						Log.d("测试", "读取到的模块类名：" + className);
					} else if (tagName.endsWith("src")) {
						launchUrl = xmlParser.getAttributeValue(null, "name");
						Log.d("测试", "读取到的入口位置：" + launchUrl);
					} else if (tagName.endsWith("type")) {
						launchMode = xmlParser.getAttributeValue(null, "mode");
						Log.d("测试", "读取到入口模式" + launchMode);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (tagName.endsWith("plugin")) {
						// One entry is added per closing plugin tag; the working object is
						// replaced at the next plugin start tag.
						plugins.add(plugin.clone());
					}
				}
				eventType = xmlParser.next();
			}
		} catch (XmlPullParserException xppe) {
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		// The parser is closed whether parsing finished or a parse or I/O error was caught, and
		// the getters then return whatever was read before the failure.
		xmlParser.close();
	}

	public ArrayList<PluginInfo> getPlugins() {
		return this.plugins;
	}

	public String getLaunchUrl() {
		return launchUrl;
	}

	public String getLaunchMode() {
		return launchMode;
	}
}
