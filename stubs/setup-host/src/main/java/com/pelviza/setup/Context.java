// Stand-in for the setup host's context: a key/value store kept in a file.
package com.pelviza.setup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The values shared by the setup modules, loaded from and saved to one file. Keys match whatever
 * their case; a missing key makes the getters throw.
 */
public class Context {

	private String path;
	private Properties values = new Properties();

	/**
	 * Loads the context file, if it exists.
	 */
	public Context(String path) throws Exception {
		this.path = path;
		if (new File(path).exists()) {
			InputStream in = new FileInputStream(path);
			values.load(in);
			in.close();
		}
	}

	public String getPath() {
		return path;
	}

	public String getString(String key) throws Exception {
		String name = find(key);
		if (name == null)
			throw new Exception("No context key " + key);
		return values.getProperty(name);
	}

	public int getInt(String key) throws Exception {
		return Integer.parseInt(getString(key).trim());
	}

	public boolean getBoolean(String key) throws Exception {
		return getString(key).trim().equalsIgnoreCase("true");
	}

	public void putString(String key, String value) {
		removeKey(key);
		values.setProperty(key, value);
	}

	public void putInt(String key, int value) {
		putString(key, Integer.toString(value));
	}

	public void removeKey(String key) {
		String name = find(key);
		if (name != null)
			values.remove(name);
	}

	/**
	 * Writes every value back to the context file.
	 */
	public void save() throws Exception {
		File f = new File(path).getAbsoluteFile();
		f.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(f);
		values.store(out, "setup context");
		out.close();
	}

	private String find(String key) {
		for (Enumeration e = values.propertyNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			if (name.equalsIgnoreCase(key))
				return name;
		}
		return null;
	}
}
