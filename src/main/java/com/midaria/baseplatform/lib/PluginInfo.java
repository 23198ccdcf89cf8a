/*
 * Holds one plugin's page-facing name and the name of its implementing class as plain mutable
 * fields; a list of these is what plugin registration reads.
 */
package com.midaria.baseplatform.lib;

/**
 * A plugin entry of the config XML: the name the page calls it by and the class that implements it.
 */
public class PluginInfo implements Cloneable {
	private String pluginName;
	private String className;

	public String getPluginName() {
		return pluginName;
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * Field-by-field copy. Both fields are Strings, so the copy shares nothing that can change.
	 */
	@Override
	public PluginInfo clone() {
		try {
			return (PluginInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
