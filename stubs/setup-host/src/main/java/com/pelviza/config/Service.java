// Stand-in for the Windows service manager, kept in memory (used only with OsValue 1 and 2).
package com.pelviza.config;

import java.util.HashMap;

/**
 * A named service whose status is 1 when stopped and 4 when running.
 */
public class Service {

	private static HashMap status = new HashMap();
	private String name;

	public Service(String name) {
		this.name = name;
	}

	public int status() {
		Integer s = (Integer) status.get(name);
		return (s == null) ? 1 : s.intValue();
	}

	public void start() {
		status.put(name, Integer.valueOf(4));
	}

	public void stop() {
		status.put(name, Integer.valueOf(1));
	}
}
