package com.pelviza.pam.setup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the setup modules, taking path names.
 */
public class FileOperations {

	/**
	 * Copies a file into a directory, creating the directory if needed.
	 */
	public static void copyFile(String file, String dir) throws IOException {
		File src = new File(file);
		File dest = new File(dir);
		dest.mkdirs();
		copy(new FileInputStream(src), new File(dest, src.getName()));
	}

	/**
	 * Moves the entries of directory from whose names end with suffix ("" for all) into
	 * directory to, creating it if needed.
	 */
	public static void moveFiles(String from, String to, String suffix) throws IOException {
		File[] list = new File(from).listFiles();
		if (list == null)
			return;
		new File(to).mkdirs();
		for (int i = 0; i < list.length; i++) {
			File dest = new File(to, list[i].getName());
			if (!list[i].getName().endsWith(suffix) || list[i].renameTo(dest))
				continue;
			// renaming fails across file systems: copy, then delete
			if (list[i].isDirectory())
				moveFiles(list[i].getPath(), dest.getPath(), "");
			else
				copy(new FileInputStream(list[i]), dest);
			deleteFiles(list[i].getPath());
		}
	}

	/**
	 * Deletes a file, or a directory with everything in it.
	 */
	public static void deleteFiles(String path) {
		File f = new File(path);
		File[] list = f.listFiles();
		for (int i = 0; list != null && i < list.length; i++)
			deleteFiles(list[i].getPath());
		f.delete();
	}

	static void copy(InputStream in, File dest) throws IOException {
		OutputStream out = new FileOutputStream(dest);
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		} finally {
			in.close();
			out.close();
		}
	}
}
