/*
 * Keeps the loaded ServletInstance objects and resolves servlet names to them. getServlet() splits
 * a name into directory and class, and refreshes the matching ServletDir in console.sdirs when its
 * check() reports a change. It then reuses a matching instance or creates and adds a new one.
 * destroy() tears down every instance outside the "**embedded" directory and empties
 * console.sdirs.
 */
package vq.server;

import java.util.Enumeration;

import javax.servlet.ServletException;

import vq.utils.klentry;
import vq.utils.kllist;
import vq.utils.kolist;

public class Servlets extends kllist {
	public Enumeration enumServletInstances() {
		kolist v = new kolist();
		ServletInstance tti = (ServletInstance)first();
		while (tti != null) {
			v.addData(null, tti);
			tti = (ServletInstance)tti.next();
		}
		return v.enumObj();
	}

	public void destroy() {
		ServletDir tsd;
		ServletInstance tti = (ServletInstance)first(), next;
		while (tti != null) {
			// The successor is taken before remove() unlinks the current entry.
			next = (ServletInstance)tti.next();
			if (tti.dname.equals("**embedded") == false) {
				tti.destroy();
				remove(tti);
			}
			tti = next;
		}
		tsd = (ServletDir)console.sdirs.first();
		while (tsd != null) {
			console.sdirs.remove(tsd);
			tsd = (ServletDir)console.sdirs.first();
		}
	}
	public void destroy(String salias, String sname, int port) {
		ServletInstance tsi = getinst(salias, sname, port);
		if (tsi != null) {
			tsi.destroy();
			remove(tsi);
		}
	}
	ServletInstance getinst(String salias, String sname, int port) {
		String key;
		// A name without a slash belongs to the empty directory, so "Hello" on port 80 under alias
		// "main" gives "80:main:/Hello", matching the key ServletInstance builds.
		if (sname.indexOf("/") == -1)
			key = String.valueOf(port) + ':' + salias + ":/" + sname;
		else
			key = String.valueOf(port) + ':' + salias + ':' + sname;
		ServletInstance tsi = (ServletInstance)first();
		while (tsi != null && tsi.key.equals(key) == false)
			tsi = (ServletInstance)tsi.next();
		return tsi;
	}
	public ServletInstance getServlet(String salias, String sname, Alias h) throws ServletException {
		String sdname, scname;
		int slash;

		// Splitting at the last slash: "dir/sub/Hello" gives directory "dir/sub" and class
		// "Hello".
		slash = sname.lastIndexOf('/');
		if (slash == -1) {
			sdname = "";
			scname = sname;
		} else {
			sdname = sname.substring(0, slash);
			scname = sname.substring(slash + 1);
		}

		ServletDir sdir = null;
		// The "**embedded" directory gets no ServletDir; every other directory is created and
		// registered on first use.
		if (sdname.equals("**embedded") == false) {
			sdir = (ServletDir)console.sdirs.get(sdname);
			if (sdir == null && sdname.equals("**embedded") == false) {
				sdir = new ServletDir(sdname);
				console.sdirs.add(sdir);
			} else {
				if (sdir.check())
					sdir.renew();
			}
		}

		ServletInstance tti = getinst(salias, sname, h.listener.port);
		if (tti != null)
			moveUp(tti);
		else {
			tti = new ServletInstance(salias, sdname, sdir, scname, h);
			// On failed instantiation the caller gets null, and dic() undoes the count the
			// constructor added.
			if (tti.tservlet == null) {
				if (sdir != null)
					sdir.dic();
				tti = null;
			} else
				add(tti, null);
		}

		return tti;
	}
	public boolean isInitialised(String salias, String sname, int port) {
		if (getinst(salias, sname, port) == null)
			return false;
		return true;
	}
}
