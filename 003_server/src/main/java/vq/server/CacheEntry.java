/*
 * Represents one cached file or zip-archive member. updatestuff refreshes existence, type, length
 * and modification time, but at most once every console.ccint seconds. updatedata loads the
 * contents into data only when needed. getInputStream reads large entries straight from disk or
 * the archive and serves smaller ones from the cached bytes. Static helpers find a file's parent
 * directory, create missing parents and take a name's extension.
 */
package vq.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import vq.utils.klentry;

public class CacheEntry extends klentry {

  String aname = null; // null for actual file

  String fname = null;
  String ext = null;
  /**
   * lc is the time of the last check in milliseconds, where 0 forces a check. lm is the
   * modification time seen at that check, where 0 forces a reload of metadata.
   */
  long lc = 0;
  long lm = 0;
  long len = 0;
  boolean exists = false;
  boolean isfile = false;
  boolean istruncdir = false;
  byte[] data = null;
  File file = null;

  public boolean isFile() {
    return isfile;
  }

  public void kill() {
    super.kill();
    data = null;
  }

  public boolean exists() {
    return exists;
  }

  /**
   * Loads only for files whose contents are not yet held. A read error is logged and leaves data
   * null, so the next call reads again.
   */
  synchronized void updatedata() {
    if (isfile && data == null) {
      if (aname == null) {
	try (FileInputStream fi = new FileInputStream(file)) {
	  // Sized from len as recorded by updatestuff, and filled with a single read.
	  data = new byte[(int) len];
	  fi.read(data);
	  console.cache.size -= len;
	}
	catch (Exception e) {
	  data = null;
	  console.display("cacheentry.updatedata() from ordinary file: " + key + ": " + e);
	}
      }
      else {
	try (ZipFile zip = new ZipFile(aname)) {
	  ZipEntry ze = zip.getEntry(fname);
	  // A member missing from the archive leaves data null, so a later call tries again.
	  if (ze == null)
	    return;
	  data = new byte[(int) len];
	  InputStream is = zip.getInputStream(ze);
	  int i = 0;
	  // Repeats reads until len bytes are in, since one read from a zip stream can return fewer.
	  do {
	    i += is.read(data, i, (int) len - i);
	  } while (i < len);
	  is.close();
	}
	catch (Exception e) {
	  data = null;
	  console.display("cacheentry.updatedata() from zip file: " + key + ": " + e);
	}
      }
    }
  }

  public InputStream getInputStream()
       throws IOException {
    // The threshold is in kilobytes. With maxfilesize 64, a 70000-byte entry is streamed directly
    // and a 60000-byte one comes from data.
    if (len > console.maxfilesize * 1024) {
      if (aname == null)
	return new FileInputStream(file);
      else {
	ZipFile zip = new ZipFile(aname);
	// closing the stream closes the archive too
	return new FilterInputStream(zip.getInputStream(zip.getEntry(fname))) {
	  public void close() throws IOException {
	    super.close();
	    zip.close();
	  }
	};
      }
    }
    else {
      updatedata();
      return new ByteArrayInputStream(data);
    }
  }

  CacheEntry() {
  }

  CacheEntry(String filename) {
    super(filename);
    // The key stays the name as given, while fname holds the absolute path used for the extension.
    file = new File(filename);
    fname = file.getAbsolutePath();
    ext = getext(fname);
    updatestuff();
  }

  CacheEntry(String aname, String filename) {
    super(aname + '/' + filename);
    this.aname = aname;
    // file points at the archive itself, so the archive's existence and modification time govern
    // when the member is rechecked.
    file = new File(this.aname);
    fname = filename;
    ext = getext(fname);
    updatestuff();
  }

  synchronized void updatestuff() {
    try {
      long time = System.currentTimeMillis();
      // lc == 0 forces the first check. Example: with ccint 30, an entry checked at time t is not
      // looked at again until after t + 30000 ms.
      if (lc == 0 || console.ccint >= 0 && time > lc + console.ccint * 1000) {
	lc = time;
	if (file.exists()) {
	  exists = true;
	  long lastmod = file.lastModified();
	  // Only a changed modification time clears data and rereads type and length; an unchanged
	  // file keeps its cached bytes.
	  if (lm != lastmod) {
	    lm = lastmod;
	    data = null;
	    console.cache.size -= len;
	    if (aname == null) {
	      isfile = file.isFile();
	      if (isfile)
		len = file.length();
	      else {
		len = 0;
		// A directory reached by a key without a trailing slash is marked istruncdir.
		if (!key.endsWith("/"))
		  istruncdir = true;
	      }
	    }
	    else {
	      ZipFile zip = new ZipFile(aname);
	      ZipEntry ze = zip.getEntry(fname);
	      if (ze != null) {
		if (!ze.isDirectory()) {
		  isfile = true;
		  len = ze.getSize();
		}
		else {
		  isfile = false;
		  len = 0;
		}
	      }
	      else {
		exists = false;
		len = 0;
	      }
	      zip.close();
	    }
	  }
	}
	else {
	  // lm is reset to 0 so that, if the file reappears, its new modification time is sure to
	  // differ and trigger a full reload.
	  exists = false;
	  lm = 0;
	  len = 0;
	  data = null;
	  isfile = false;
	}
      }
    }
    catch (Exception e) {
      console.display("cacheentry.updatestuff(): " + key + ": " + e);
    }
  }

  public byte[] getData() {
    updatedata();
    return data;
  }

  public long lastModified() {
    return lm;
  }

  void mkdirs() {
    mkdirs(file);
  }

  /**
   * Creates only the directories that contain f, not f itself: missing ancestors are made first by
   * recursion, then the immediate parent.
   */
  static void mkdirs(File f) {
    File parent = getparent(f);
    if (parent != null && !parent.exists())
      mkdirs(parent);
    parent.mkdir();
  }

  File getparent() {
    return getparent(file);
  }

  static File getparent(File f) {
    File parent = null;
    String fname = null;
    try {
      // Cuts the canonical path just after its last separator, so "/a/b/c.txt" gives "/a/b/".
      fname = f.getCanonicalPath();
      int i = fname.lastIndexOf(File.separatorChar);
      if (i != -1) {
	fname = fname.substring(0, i+1);
	parent = new File(fname);
      }
    }
    catch (Exception e) {
      console.display("cacheentry.getparent(File): " + fname +
	    ": Error getting full path: " + e);
    }
    return parent;
  }

  public long length() {
    return len;
  }

  static String getext(String filename) {
    // Returns everything after the first dot following the last '/': "/docs/a.tar.gz" gives
    // "tar.gz". With no such dot, k is -1 and the whole name is returned.
    int j = filename.lastIndexOf("/");
    int k = filename.indexOf(".", j);
    return filename.substring(k + 1);
  }

}
