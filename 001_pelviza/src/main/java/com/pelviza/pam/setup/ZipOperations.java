package com.pelviza.pam.setup;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts entries of the archive being installed.
 */
public class ZipOperations {

	private ZipFile zipFile;

	public ZipOperations(ZipFile zipFile) {
		this.zipFile = zipFile;
	}

	/**
	 * Extracts an entry under a directory, creating the folders its name gives.
	 */
	public void extractFile(ZipEntry entry, String dir) throws IOException {
		File f = new File(dir, entry.getName());
		if (entry.isDirectory()) {
			f.mkdirs();
			return;
		}
		f.getParentFile().mkdirs();
		FileOperations.copy(zipFile.getInputStream(entry), f);
	}
}
