/*
 * Holds HTTP sessions in a list keyed by session id and serves them through the HttpSessionContext
 * interface. A session's data may sit in memory or only in its own file under vq/server/sessions.
 * getSession() restores data on demand, trim() releases sessions beyond the cache size, and
 * purge() drops those past the timeout. Each session's id and last access time are written by
 * save(vqos) and read back by the vqis constructor, which also discards expired entries. add(e,
 * after) and remove() mark the console settings changed when persistence is on; the admin pages
 * show and edit the related console settings.
 */
package vq.server;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import vq.utils.klentry;
import vq.utils.kllist;
import vq.utils.vqis;
import vq.utils.vqos;

public class Sessions extends kllist implements HttpSessionContext {
	static private String invalidnumbermsg = "One or more of the numbers you entered could not be interpreted by "+console.appnamehtml+". Please use the <b>BACK</b> button on your browser and try again!";
	static private String negativenumbermsg = "One of the numbers you entered was negative, which doesn't make sense and is not allowed. Please use the <b>BACK</b> button on your browser and try again.";
	static private String helplink = "/vq/server/docs/other/sessions.html#sessionscontrol";
	/**
	 * One shared generator supplies the random part of every new session id.
	 */
	static private final SecureRandom sessionrandom = new SecureRandom();
	Sessions() {
	}
	Sessions(vqis tin) throws IOException {
		String tkey, tvalue;
		long now = System.currentTimeMillis();
		for (tkey = tin.readname();
				tkey != null;
				tkey = tin.readname()) {
			session tsess = new session();
			tsess.key = tkey;
			tvalue = tin.readvalue();
			try {
				// An unreadable time counts as an access now, so the session survives this load.
				tsess.lastaccess = Long.parseLong(tvalue);
			} catch (Exception e) {
				tsess.lastaccess = System.currentTimeMillis();
			}
			// expired sessions are dropped together with their saved file
			if (now > tsess.getLastAccessedTime() +
					console.sessiontimeout * 60 * 1000) {
				(new File("vq/server/sessions/" + tsess.key)).delete();
				continue;
			}
			// Loaded sessions start as already saved and with no data in memory, so getSession()
			// must restore them from their file before use.
			tsess.saved = true;
			tsess.changed = false;
			tsess.data = null;
			add(tsess);
		}
	}
	/**
	 * Besides inserting, this marks the console settings changed when sessions persist, so the
	 * stored id list is written again.
	 */
	synchronized public void add(klentry e, klentry after) {
		super.add(e, after);
		if (console.sessionpersist == true)
			console.changed = true;
	}

	void trim() {
		// This acts only when more sessions are listed than console.sessioncache allows: with a
		// cache of 10 and 15 sessions, trim() runs on the entry get(11) returns and on every entry
		// after it.
		if (count() > console.sessioncache) {
			session tsess = (session)get(console.sessioncache + 1);
			while (tsess != null) {
				tsess.trim();
				tsess = (session)tsess.next();
			}
		}
	}

	protected void gadmin(vqos tout) throws IOException {
		Admin.gstart("Session tracking", tout);

		// Field names here match the parameters hadmin() reads; the kill box always starts
		// unchecked.
		tout.writeln("<form method=post action=admin>");
		tout.writeln("<input name=action type=HIDDEN value=editst>");
		tout.writeln("<center><table border=2>");
		tout.writeln("<tr><td align=right>Session tracking enabled</td>");
		tout.write("<td><input name=sessionon type=checkbox");
		if (console.sessionon)
			tout.write(" checked");
		tout.writeln("></td></tr>");
		tout.writeln("<tr><td align=right>Save sessions on shutdown</td>");
		tout.write("<td><input name=sessionpersist type=checkbox");
		if (console.sessionpersist)
			tout.write(" checked");
		tout.writeln("></td></tr>");
		tout.writeln("<tr><td align=right>Session timeout (minutes)</td>");
		tout.writeln("<td><input name=sessiontimeout type=TEXT size=10 align=left value=" +
				String.valueOf(console.sessiontimeout) + "></td></tr>");
		tout.writeln("<tr><td align=right>Sessions cached in memory</td>");
		tout.writeln("<td><input name=sessioncache type=TEXT size=10 align=left value=" +
				String.valueOf(console.sessioncache) + "></td></tr>");
		tout.writeln("<tr><td align=right>Kill all sessions now</td>");
		tout.writeln("<td><input name=sessionkill type=checkbox></td></tr>");
		tout.writeln("<tr><td></td></tr>");
		tout.writeln("</table></center>");
		tout.writeln("<center><table border=2><tr>");
		tout.writeln("<td><input name=button type=RESET value=Reset align=middle>");
		tout.writeln("<td><input name=button type=SUBMIT value=Ok align=middle>");
		tout.writeln("</tr></table></center>");
		tout.writeln("</form>");

		tout.writeln("<p></p>");
		Admin.gmiddle(tout);
		Admin.ghelpbutton(helplink, tout);
		Admin.gend(tout);
	}

	static void rc(vqis tin) throws IOException {
		String tkey;
		// Unknown keys still have their value read, so names and values stay paired.
		for (tkey = tin.readname(); tkey != null; tkey = tin.readname())
			if (tkey.equals("invalidnumbermsg"))
				invalidnumbermsg = tin.readvalue();
			else if (tkey.equals("negativenumbermsg"))
				negativenumbermsg = tin.readvalue();
			else if (tkey.equals("helplink"))
				helplink = tin.readvalue();
			else
				tin.readvalue();
	}

	/**
	 * A null data means the session is only on disk. If restoring leaves data null, the session is
	 * removed and killed and null is returned. Every access clears isnew and marks the session
	 * changed, so save() writes it, and, with persisted sessions, the settings, so shutdown saves.
	 */
	public HttpSession getSession(String id) {
		session tsess = (session)get(id);
		if (tsess != null) {
			if (tsess.data != null)
				moveUp(tsess);
			else {
				tsess.restore();
				moveTo(tsess,null);
			}
			if (tsess.data == null) {
				remove(tsess);
				tsess.kill();
				tsess = null;
			} else {
				tsess.isnew=false;
				tsess.lastaccess=System.currentTimeMillis();
				tsess.changed = true;
				if (console.sessionpersist)
					console.changed = true;
			}
		}
		return tsess;
	}
	void purge() {
		session tnexts, tsess = (session)first();
		long tl;
		tl = System.currentTimeMillis();
		while (tsess != null) {
			// The successor is saved first because remove() unlinks tsess.
			tnexts = (session)tsess.next();
			// The timeout is in minutes, so a setting of 30 means an idle limit of 1,800,000 ms.
			if (tl > tsess.getLastAccessedTime() +
					console.sessiontimeout * 1000 * 60) {
				// Only sessions written to disk have a file to delete.
				if (tsess.saved)
					(new File("vq/server/sessions/" + tsess.key)).delete();
				remove(tsess);
			}
			tsess = tnexts;
		}
	}
	static void sc(vqos tout) throws IOException {
		// Writes the same three keys that rc() reads back.
		tout.openblock("sessions");
		tout.writefield("invalidnumbermsg", invalidnumbermsg);
		tout.writefield("negativenumbermsg", negativenumbermsg);
		tout.writefield("helplink", helplink);
		tout.closeblock();
	}

	protected void hadmin(HttpServletRequest in, vqos tout) throws IOException {
		String tvalue;
		int timeout, cache;
		String stop, scp;

		in.getParameter("action");

		stop = in.getParameter("sessiontimeout");
		scp = in.getParameter("sessioncache");
		try {
			// Both numbers are parsed and checked before any setting changes. A missing or
			// non-numeric field makes parseInt throw, and a negative one returns early; either way
			// every setting stays as it was.
			timeout = Integer.parseInt(stop);
			cache = Integer.parseInt(scp);

			if (timeout < 0 || cache < 0) {
				Admin.gerror(negativenumbermsg, tout);
				return;
			}

			tvalue = in.getParameter("sessionon");
			// A checkbox sends a parameter only when ticked; console.changed is set only when the
			// stored flag actually flips.
			if (tvalue != null && console.sessionon == false) {
				console.sessionon = true;
				console.changed = true;
			} else if (tvalue == null && console.sessionon == true) {
				console.sessionon = false;
				console.changed = true;
			}
			tvalue = in.getParameter("sessionpersist");
			if (tvalue != null && console.sessionpersist == false) {
				console.sessionpersist = true;
				console.changed = true;
			} else if (tvalue == null && console.sessionpersist == true) {
				console.sessionpersist = false;
				console.changed = true;
			}
			if (timeout != console.sessiontimeout) {
				console.sessiontimeout = timeout;
				console.changed = true;
			}
			if (cache != console.sessioncache) {
				console.sessioncache = cache;
				console.changed = true;
			}
			tvalue = in.getParameter("sessionkill");
			if (tvalue != null)
				kill();
			// On success the main server's admin page is drawn again.
			console.mainserver.gadmin(tout);
		} catch (Exception e) {
			Admin.gerror(invalidnumbermsg, tout);
			return;
		}
	}

	static void vc(count tout) {
		tout.update(invalidnumbermsg);
		tout.update(negativenumbermsg);
		tout.update(helplink);
	}
	void save() {
		session tsess = (session)first();
		while (tsess != null) {
			// Only sessions marked changed are written, each by its own save().
			if (tsess.changed)
				tsess.save();
			tsess = (session)tsess.next();
		}
	}

	public void save(vqos tout) throws IOException {
		tout.openblock("sessions");
		session tsess = (session)first();
		while (tsess != null) {
			// Each session becomes a field of its id and last access time in milliseconds, the
			// pairs the vqis constructor reads.
			tout.writefield(tsess.key, String.valueOf(tsess.lastaccess));
			tsess = (session)tsess.next();
		}
		tout.closeblock();
	}
	session newsession() {
		String tid;
		tid = newsessionid();
		// A fresh id is drawn as long as the current one is already in the list.
		while (get(tid) != null)
			tid = newsessionid();
		session tsess = new session();
		tsess.key = tid;
		add(tsess, null);
		return tsess;
	}
	public Enumeration getIds() {
		return enumKeys();
	}
	String newsessionid() {
		// The counter is bumped and the settings flagged changed; counter 42 gives "session42"
		// followed by 32 random hex digits.
		long tlid = console.sessioncounter;
		console.sessioncounter++;
		console.changed = true;
		return "session" + String.valueOf(tlid) + randomhex(16);
	}
	private static String randomhex(int nbytes) {
		byte[] b = new byte[nbytes];
		sessionrandom.nextBytes(b);
		StringBuffer sb = new StringBuffer(nbytes * 2);
		for (int i = 0; i < b.length; i++) {
			// Masking each nibble with 0xf undoes sign extension: byte -1 shifted right by 4 is
			// still -1, and -1 & 0xf is 15, written "f".
			sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b[i] & 0xf, 16));
		}
		return sb.toString();
	}
	/**
	 * Like add(), this marks the settings changed when sessions persist.
	 */
	synchronized public void remove(klentry tsession) {
		super.remove(tsession);
		if (console.sessionpersist)
			console.changed = true;
	}

}
