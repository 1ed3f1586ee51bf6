/*
 * Holds CacheEntry objects keyed by file path or "archive/entry", with a running byte total in
 * size, and also renders and handles the system settings admin form. get either creates an entry
 * or refreshes an existing one and passes it to moveUp. add and remove keep size in step with each
 * entry's len. gadmin writes a form whose field names hadmin reads back: hadmin parses every
 * number, rejects bad or negative input with an error page, copies changed values into console
 * fields and sets console.changed. rc, sc and vc handle the message strings the way the other
 * settings classes do.
 */
package vq.server;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import vq.utils.html;
import vq.utils.klentry;
import vq.utils.kllist;
import vq.utils.vqis;
import vq.utils.vqos;

public class Cache extends kllist {

  /**
   * Defaults for the error texts hadmin shows; rc can replace them. backmsg is appended only to
   * the parse-error messages, since the negative-value messages carry their own hint.
   */
  private static String maxcachesizemsg =
		"The value you entered for the maximum cache size could not be interpreted.";
  private static String maxfilesizemsg =
		"The value you entered for the maximum file size could not be interpreted.";
  private static String cachetimeoutmsg =
		"The value you entered for the cache timeout could not be interpreted.";
  private static String maxservletsmsg =
		"The value you entered for the maximum number of active servlets could not be interpreted.";
  private static String autosavemsg =
		"The value you entered for the autosave interval could not be interpreted.";
  private static String httptimeoutmsg =
		"The value you entered for the HTTP transaction timeout could not be interpreted.";
  private static String keepalivemsg =
		"The value you entered for the keep-alive timeout could not be interpreted.";
  private static String backmsg =
		" Please use the <b>BACK</b> button on your browser and try again.";
  private static String negcachesizemsg =
		"You entered a negative value for the maximum cache size which doesn't make sense and is not allowed. Please use the <b>BACK</b> button on your browser and try again.";
  private static String negmaxfilesizemsg =
		"You entered a negative value for the maximum file size which doesn't make sense and is not allowed. Please use the <b>BACK</b> button on your browser and try again.";
  private static String negmaxservletsmsg =
		"You entered a negative value for the maximum number of active servlets which doesn't make sense and is not allowed. Please use the <b>BACK</b> button on your browser and try again.";
  private static String helplink = "/vq/server/docs/other/settings.html#systemsettings";
	
  /**
   * Running byte total: add and remove here adjust it by the entry's len, and CacheEntry also
   * subtracts len when it loads data or sees a changed modification time.
   */
  long size;

  public synchronized klentry get(String key) {
    // The CacheEntry constructor runs updatestuff before add, so a new entry's len is already set
    // when add counts it into size.
    CacheEntry e =(CacheEntry) super.get(key);
    if (e == null) {
      e= new CacheEntry(key);
      add(e, null);
    }
    else {
      // Refreshing first means the entry returned reflects the file as of the last check, which
      // updatestuff only repeats after console.ccint seconds.
      e.updatestuff();
      moveUp(e);
    }
    return e;
  }

  public synchronized klentry get(String aname, String fname) {
    // Builds the key the same way the two-argument CacheEntry constructor does, so "lib.zip" and
    // "a/b.html" look up "lib.zip/a/b.html".
    CacheEntry e =(CacheEntry) super.get(aname + '/' + fname);
    if (e == null) {
      e= new CacheEntry(aname, fname);
      add(e, null);
    }
    else {
      e.updatestuff();
      moveUp(e);
    }
    return e;
  }

  /**
   * The form posts action=editsettings to admin; each input name here must match a getParameter
   * name in hadmin. Text values are quoted with html.rquote, while numbers are inserted as is.
   */
  protected void gadmin(vqos fo) throws IOException {
    Admin.gstart("System settings", fo);
    fo.writeln("<form method=post action=admin>");
    fo.writeln("<input name=action type=HIDDEN value=editsettings>");
    fo.writeln("<center><table border=2>");
    fo.writeln("<tr><td align=right>Computer name</td>");
    fo.writeln("<td><input name=domain type=TEXT size=25 align=left value=" +
	      html.rquote(console.domain) + "></td></tr>");
    fo.writeln("<tr><td align=right>IP address</td>");
    fo.writeln("<td><input name=ipaddr type=TEXT size=25 align=left value=" +
	      html.rquote(console.ipaddr) + "></td></tr>");
    fo.writeln("<tr><td align=right>Check name and IP address at startup</td>");
    fo.write("<td><input name=chkip type=CHECKBOX");
    // The checkbox starts checked only when console.chkip is set. The chkipnow box below always
    // starts unchecked, so the check runs only on request.
    if (console.chkip)
      fo.writeln(" checked></td></tr>");
    else
      fo.writeln("></td></tr>");
    fo.writeln("<tr><td align=right>Check name and IP address now</td>");
    fo.writeln("<td><input name=chkipnow type=CHECKBOX></td></tr>");
    fo.writeln("<tr><td align=right>Maximum size of cache (kb)</td>");
    fo.writeln("<td><input name=maxcachesize type=TEXT size=10 align=left value=" +
	       String.valueOf(console.maxcachesize) + "></td></tr>");
    fo.writeln("<tr><td align=right>Maximum size of files in cache (kb)</td>");
    fo.writeln("<td><input name=maxfilesize type=TEXT size=10 align=left value=" +
	       String.valueOf(console.maxfilesize) + "></td></tr>");
    fo.writeln("<tr><td align=right>Cache timeout (seconds)</td>");
    fo.writeln("<td><input name=ccint type=TEXT size=10 align=left value=" +
	       String.valueOf(console.ccint) + "></td></tr>");
    fo.writeln("<tr><td align=right>Maximum number of active servlets</td>");
    fo.writeln("<td><input name=maxservlets type=TEXT size=10 align=left value=" +
	       String.valueOf(console.maxservlets) + "></td></tr>");
    fo.writeln("<tr><td align=right>HTTP transaction timeout (seconds)</td>");
    fo.writeln("<td><input name=disconnecttime type=TEXT size=10 align=left value=" +
	       String.valueOf(console.disconnecttime) + "></td></tr>");
    fo.writeln("<tr><td align=right>Keep-alive timeout (seconds)</td>");
    fo.writeln("<td><input name=keeptime type=TEXT size=10 align=left value=" +
	       String.valueOf(console.keeptime) + "></td></tr>");
    fo.writeln("<tr><td align=right>Autosave interval (seconds)</td>");
    fo.writeln("<td><input name=savetime type=TEXT size=10 align=left value=" +
	       String.valueOf(console.savetime) + "></td></tr>");
    fo.writeln("<tr><td></td></tr>");
    fo.writeln("</table></center>");
    fo.writeln("<center><table border=2><tr>");
    fo.writeln("<td><input name=button type=RESET value=Reset align=middle>");
    fo.writeln("<td><input name=button type=SUBMIT value=Ok align=middle>");
    fo.writeln("</tr></table></center>");
    fo.writeln("</form>");
    fo.writeln("<p></p>");
    Admin.gmiddle(fo);
    Admin.ghelpbutton(helplink, fo);
    Admin.gend(fo);
  }

  /**
   * Adds the entry's len at the moment of insertion, so size counts each entry once.
   */
  public void add(klentry e, klentry preventry) {
    super.add(e, preventry);
    size += ((CacheEntry) e).len;
  }

  /**
   * Unknown names still have their value consumed, which keeps the following names aligned.
   */
  static void rc(vqis fi)
       throws IOException {
    String m = fi.readname();
    while (m != null) {
      if (m.equals("maxcachesizemsg"))
	maxcachesizemsg = fi.readvalue();
      else if (m.equals("maxfilesizemsg"))
	maxfilesizemsg = fi.readvalue();
      else if (m.equals("cachetimeoutmsg"))
	cachetimeoutmsg = fi.readvalue();
      else if (m.equals("maxservletsmsg"))
	maxservletsmsg = fi.readvalue();
      else if (m.equals("autosavemsg"))
	autosavemsg = fi.readvalue();
      else if (m.equals("httptimeoutmsg"))
	httptimeoutmsg = fi.readvalue();
      else if (m.equals("keepalivemsg"))
	keepalivemsg = fi.readvalue();
      else if (m.equals("backmsg"))
	backmsg = fi.readvalue();
      else if (m.equals("negcachesizemsg"))
	negcachesizemsg = fi.readvalue();
      else if (m.equals("negmaxfilesizemsg"))
	negmaxfilesizemsg = fi.readvalue();
      else if (m.equals("negmaxservletsmsg"))
	negmaxservletsmsg = fi.readvalue();
      else if (m.equals("helplink"))
	helplink = fi.readvalue();
      else
	fi.readvalue();
      m = fi.readname();
    }
  }

  /**
   * Writes under the block name "systemsettings" with the same field names rc recognizes.
   */
  static void sc(vqos fo)
       throws IOException {
    fo.openblock("systemsettings");
    fo.writefield("maxcachesizemsg", maxcachesizemsg);
    fo.writefield("maxfilesizemsg", maxfilesizemsg);
    fo.writefield("cachetimeoutmsg", cachetimeoutmsg);
    fo.writefield("maxservletsmsg", maxservletsmsg);
    fo.writefield("autosavemsg", autosavemsg);
    fo.writefield("httptimeoutmsg", httptimeoutmsg);
    fo.writefield("keepalivemsg", keepalivemsg);
    fo.writefield("backmsg", backmsg);
    fo.writefield("negcachesizemsg", negcachesizemsg);
    fo.writefield("negmaxfilesizemsg", negmaxfilesizemsg);
    fo.writefield("negmaxservletsmsg", negmaxservletsmsg);
    fo.writefield("helplink", helplink);
    fo.closeblock();
  }

  protected void hadmin(HttpServletRequest req, vqos fo) throws IOException {
    // The action value is read but not used; dispatch on it happens before this method is reached.
    req.getParameter("action");
    String domain = req.getParameter("domain");
    String ipaddr = req.getParameter("ipaddr");
    String scache = req.getParameter("maxcachesize");
    String sfile = req.getParameter("maxfilesize");
    String scc = req.getParameter("ccint");
    String smaxservlets = req.getParameter("maxservlets");
    String stimeout = req.getParameter("disconnecttime");
    String skeep = req.getParameter("keeptime");
    String sautosave = req.getParameter("savetime");

    // Each field is parsed on its own, so later fields are still tried after an earlier one fails.
    // errmsg keeps the message of the last failure in this order. Example: if maxcachesize is
    // "abc" and keeptime is empty, the page shows keepalivemsg. A missing parameter is null, and
    // parseInt rejects it like any other bad text.
    boolean number;
    number = true;
    String errmsg = "";
    int cache=0;
    try {
      cache = Integer.parseInt(scache);
    }
    catch (Exception e) {
      number = false;
      errmsg = maxcachesizemsg;
    }
    int file=0;
    try {
      file = Integer.parseInt(sfile);
    }
    catch (Exception e) {
      number = false;
      errmsg = maxfilesizemsg;
    }
    int cc=0;
    try {
      cc = Integer.parseInt(scc);
    }
    catch (Exception e) {
      number = false;
      errmsg = cachetimeoutmsg;
    }
    int maxservlets = 0;
    try {
      maxservlets = Integer.parseInt(smaxservlets);
    }
    catch (Exception e) {
      number = false;
      errmsg = maxservletsmsg;
    }
    int autosave = 0;
    try {
      autosave = Integer.parseInt(sautosave);
    }
    catch (Exception e) {
      number = false;
      errmsg = autosavemsg;
    }
    int timeout = 0;
    try {
      timeout = Integer.parseInt(stimeout);
    }
    catch (Exception e) {
      number = false;
      errmsg = httptimeoutmsg;
    }
    int keeptime = 0;
    try {
      keeptime = Integer.parseInt(skeep);
    }
    catch (Exception e) {
      number = false;
      errmsg = keepalivemsg;
    }
    // No setting is applied unless all seven numbers parsed.
    if (!number) {
      Admin.gerror(errmsg + backmsg, fo);
      return;
    }

    // Only the cache size, file size and servlet count must be non-negative. The timeouts may be
    // negative: a negative ccint makes CacheEntry.updatestuff check an entry only on its first
    // call, and a negative keeptime is handled below.
    if (cache < 0) {
      Admin.gerror(negcachesizemsg, fo);
      return;
    }
    if (file < 0) {
      Admin.gerror(negmaxfilesizemsg, fo);
      return;
    }
    if (maxservlets < 0) {
      Admin.gerror(negmaxservletsmsg, fo);
      return;
    }

    // Each setting is written, and console.changed raised, only when it differs from the current
    // value, so resubmitting an unchanged form leaves changed untouched.
    if (!domain.equals(console.domain)) {
      console.domain = domain;
      console.changed = true;
      // The status bar is updated only when a GUI exists.
      if (console.gui != null)
	console.gui.statusbar.setText("http://" + domain);
    }

    if (!ipaddr.equals(console.ipaddr)) {
      console.ipaddr = ipaddr;
      console.changed = true;
    }

    // A browser sends a checkbox only when it is checked, so a null parameter means the box was
    // cleared.
    String schkip = req.getParameter("chkip");
    if (schkip != null && !console.chkip) {
      console.chkip = true;
      console.changed = true;
    }
    else if (schkip == null && console.chkip) {
      console.chkip = false;
      console.changed = true;
    }

    if (cache != console.maxcachesize) {
      console.maxcachesize = cache;
      console.changed = true;
    }

    if (file != console.maxfilesize) {
      console.maxfilesize = file;
      console.changed = true;
    }

    if (cc != console.ccint) {
      console.ccint = cc;
      console.changed = true;
    }

    if (maxservlets != console.maxservlets) {
      console.maxservlets = maxservlets;
      console.changed = true;
    }

    if (autosave != console.savetime) {
      console.savetime = autosave;
      console.changed = true;
    }

    if (timeout != console.disconnecttime) {
      console.disconnecttime = timeout;
      console.changed = true;
    }

    if (keeptime != console.keeptime) {
      console.keeptime = keeptime;
      console.changed = true;
      // A negative keep-alive timeout makes every running server drop its kept connections at
      // once.
      if (keeptime < 0)
	for (HttpServer s=(HttpServer) console.servers.first();
	     s!=null; s=(HttpServer) s.next())
	  if (s.running)
	    s.disconnectallkept();
    }

    // Asking for an immediate check runs console.chkip and redraws this settings form; otherwise
    // the main server's admin page is shown.
    if (req.getParameter("chkipnow") != null) {
      console.chkip();
      gadmin(fo);
    }
    else
      console.mainserver.gadmin(fo);
    return;
  }

  public void flush() {
    CacheEntry ke;
    // Always removes the current head until none is left, so each entry passes through remove and
    // its len leaves size.
    while ((ke = (CacheEntry) first()) != null)
      remove(ke);
  }

  static void vc(count c) {
    c.update(maxcachesizemsg);
    c.update(maxfilesizemsg);
    c.update(maxservletsmsg);
    c.update(autosavemsg);
    c.update(httptimeoutmsg);
    c.update(keepalivemsg);
    c.update(backmsg);
    c.update(negcachesizemsg);
    c.update(negmaxfilesizemsg);
    c.update(negmaxservletsmsg);
    c.update(helplink);
  }

  public void remove(klentry e) {
    super.remove(e);
    // Subtracts the entry's current len, which can differ from the len added if updatestuff
    // changed it in between.
    size -= ((CacheEntry) e).len;
  }

}
