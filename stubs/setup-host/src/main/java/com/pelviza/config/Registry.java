// Stand-in for the Windows registry, kept in memory (used only with OsValue 1 and 2).
package com.pelviza.config;

import java.util.HashMap;

/**
 * The string values under one key of a registry root.
 */
public class Registry {

	public static final int LOCAL_MACHINE = 2;

	private static HashMap values = new HashMap();
	private String key;

	public Registry(int root, String key) {
		this.key = root + "\\" + key + "\\";
	}

	public String getStringValue(String name) throws Exception {
		String value = (String) values.get(key + name);
		if (value == null)
			throw new Exception("No registry value " + key + name);
		return value;
	}

	public void putStringValue(String name, String value) {
		values.put(key + name, value);
	}

	public void removeValue(String name) {
		values.remove(key + name);
	}
}
