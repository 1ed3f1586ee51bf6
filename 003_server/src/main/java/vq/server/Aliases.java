/*
 * Keeps the alias entries of one HttpServer in a linked list ordered by the console collator, plus
 * static strings used on the alias admin pages. add places each alias by key and points its
 * listener at the server. addServlet builds an embedded-servlet alias through add and registers a
 * matching ServletInstance with console.Servlets. rc, sc and vc read, write and count the static
 * strings as one named block.
 */
package vq.server;

import java.io.IOException;

import javax.servlet.Servlet;

import vq.utils.klentry;
import vq.utils.kllist;
import vq.utils.vqis;
import vq.utils.vqos;

public class Aliases extends kllist {

  /**
   * Defaults for the admin-page icons, alt texts, not-found message and help link; rc can replace
   * any of them.
   */
  static String settingsicon = "/vq/server/icons/settings.gif";
  static String settingsalt = "View & edit alias settings";
  static String parametersicon = "/vq/server/icons/edit.gif";
  static String parametersalt = "Edit alias parameters";
  static String deleteicon = "/vq/server/icons/cut.gif";
  static String deletealt = "Delete alias";
  static String newicon = "/vq/server/icons/new.gif";
  static String notfoundmsg =
    "The alias you selected cannot be found: ";
  static String helplink = "/vq/server/docs/other/aliases.html#listaliases";

  /**
   * Must be set through the one-argument constructor before addServlet is called, because
   * addServlet reads server.port to build the instance key.
   */
  HttpServer server;

  /**
   * Registers a servlet object under a path. The key is normalized to one leading slash and no
   * trailing slashes, so "svc/" becomes "/svc" and "/" stays "/". Its ServletInstance is keyed
   * as Servlets.getinst looks it up, port:alias:path, and both are marked neverdestroy.
   */
  public synchronized Alias addServlet(String key, Servlet s) {
    while (key.endsWith("/"))
      key = key.substring(0, key.length()-1);
    if (!key.startsWith("/"))
      key = "/" + key;
    Alias a = new Alias();
    a.key = key;
    a.path = "**embedded" + key;
    a.type = Alias.RUNSERVLET;
    a.neverdestroy = true;
    a.aclread = "anyone";
    a.racl = null;
    // Goes through the sorted add, so the embedded alias takes its collated place and gets the
    // server as listener.
    add(a);
    ServletInstance si = new ServletInstance();
    si.key = String.valueOf(server.port) + ':' + key + ':' + a.path;
    si.dname = "**embedded";
    si.dir = null;
    si.cname = key;
    si.port = server.port;
    si.sfname = null;
    si.lastmod = 0;
    si.neverdestroy = true;
    si.tservlet = s;
    console.Servlets.add(si, null);
    return a;
  }

  public Aliases() {
  }

  Aliases(HttpServer server) {
    this.server = server;
  }

  /**
    Add an alias to the list, before the first alias whose key does
    not collate after the new key.
    @param alias The alias to add.
  */
  public synchronized void add(Alias alias) {
    Alias ce;
    // Stops at the first entry the new key collates at or after; an equal key also stops, so a
    // duplicate lands ahead of the existing one. Example: with "/z" then "/m" and a new "/q", the
    // walk stops at "/m" and "/z" becomes the predecessor.
    for (ce = (Alias) first(); ce != null;
         ce = (Alias) ce.next()) {
      if (console.collator.compare(alias.key,
                                   ce.key) >= 0)
        break;
    }

    Alias pce = null;
    // No stopping entry means the new key collates below all of them, so the list's last entry is
    // the predecessor.
    if (ce == null)
     pce = (Alias) last();
    else
      pce = (Alias) ce.prev();
    add(alias, pce);
    alias.listener = server;
  }

  /**
   * Reads name/value pairs until readname returns null. An unknown name still has its value read,
   * so the next readname starts at the following pair.
   */
  static void rc(vqis fi)
       throws IOException {
    String m = fi.readname();
    while (m != null) {
      if (m.equals("settingsicon"))
	settingsicon = fi.readvalue();
      else if (m.equals("settingsalt"))
	settingsalt = fi.readvalue();
      else if (m.equals("parametersicon"))
	parametersicon = fi.readvalue();
      else if (m.equals("parametersalt"))
	parametersalt = fi.readvalue();
      else if (m.equals("deleteicon"))
	deleteicon = fi.readvalue();
      else if (m.equals("deletealt"))
	deletealt = fi.readvalue();
      else if (m.equals("newicon"))
	newicon = fi.readvalue();
      else if (m.equals("notfoundmsg"))
	notfoundmsg = fi.readvalue();
      else if (m.equals("helplink"))
	helplink = fi.readvalue();
      else
	fi.readvalue();
      m = fi.readname();
    }
  }

  /**
   * Writes the same nine names that rc recognizes, so a saved block reads back into the same
   * fields.
   */
  static void sc(vqos fo)
       throws IOException {
    fo.openblock("aliases");
    fo.writefield("settingsicon", settingsicon);
    fo.writefield("settingsalt", settingsalt);
    fo.writefield("parametersicon", parametersicon);
    fo.writefield("parametersalt", parametersalt);
    fo.writefield("deleteicon", deleteicon);
    fo.writefield("deletealt", deletealt);
    fo.writefield("newicon", newicon);
    fo.writefield("notfoundmsg", notfoundmsg);
    fo.writefield("helplink", helplink);
    fo.closeblock();
  }

  static void vc(count c) {
    c.update(settingsicon);
    c.update(settingsalt);
    c.update(parametersicon);
    c.update(parametersalt);
    c.update(deleteicon);
    c.update(deletealt);
    c.update(newicon);
    c.update(notfoundmsg);
    c.update(helplink);
  }

}
