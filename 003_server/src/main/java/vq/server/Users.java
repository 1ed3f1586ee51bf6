/*
 * Keeps every User in one list sorted by ID under console.collator, which add keeps true on each
 * insert, and finds users by exact ID with getByID. gadmin writes the admin table of users with
 * edit, ACL and delete links keyed by each user's key, and hadmin and hdel send the posted actions
 * to the chosen user or to deletion. The icons and texts of that page are shared statics handled
 * by rc, sc and vc.
 */
package vq.server;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import vq.utils.html;
import vq.utils.kllist;
import vq.utils.vqis;
import vq.utils.vqos;

/*
** all users, kept in order of their IDs
*/
public class Users extends kllist {

    private static String usericon = "/vq/server/icons/people.gif";
    private static String aclsicon = "/vq/server/icons/edit.gif";
    private static String aclsalt = "ACLs";
    private static String deleteicon = "/vq/server/icons/cut.gif";
    private static String deletealt = "Delete";
    private static String newicon = "/vq/server/icons/new.gif";
    private static String notfoundmsg = "The user you selected cannot be found.";
    private static String helplink = "/vq/server/docs/other/security.html#users";


    public Users() {
      super();
    }

    /**
     * Each name read is a user key; User(k, vis) reads the rest of that user, and add sorts it
     * into place, so the stored order does not matter.
     */
    Users(vqis vis) throws IOException {
      super();
      String k = vis.readname();
      for(;k != null;){
        add(new User(k, vis));
        k = vis.readname();
      }
    }


/*
** a user without a key gets an unused one
*/
    public synchronized void add(User u) {
      if (u.key == null) {
        // Draws numbers from console.getnum until "user" plus the number is not already a key in
        // the list.
        String k = "user"+console.getnum();
        while (get(k) != null) k = "user"+console.getnum();
        u.key = k;
      }
      User e = (User)first();
      // Stops at the first user whose ID sorts after u's, so equal IDs go after the existing ones;
      // u is added after that user's prev, i.e. just before it, or after last when no ID sorts
      // later. Example: with IDs ann and carl, bob stops at carl and lands between them.
      for(;e != null && console.collator.compare(u.id, e.id) >= 0;) e = (User)e.next();
      if (e == null) add(u, last()); else add(u, e.prev());
    }


    public User getByID(String id) {
      User u = (User)first();
      // Walks the whole list with String.equals, not the collator, and returns null when no ID
      // matches.
      for(;u != null && !u.id.equals(id);) u = (User)u.next();
      return u;
    }


    public void save(vqos out) throws IOException {
      out.openblock("users");
      // The inherited save is wrapped in a "users" block.
      super.save(out);
      out.closeblock();
    }


    protected void gadmin(vqos out) throws IOException {
      Admin.gstart("Users", out);
      out.writeln("<center><table border=2>");
      out.writeln("<tr><td><b>ID</b></td><td><b>Name</b></td>"
                  +"<td align=center><b>ACLs</b></td><td align=center><b>Delete</b></td></tr>");
      User u = (User)first();
      for(;u != null; u = (User)u.next()) {
        // Links carry the user's key, not its ID, so hadmin looks users up by key.
        out.writeln("<tr><td>"+html.rlink(html.rimage(usericon,20,20,0)+Alias.htmltext(u.id),
                    "/admin?user="+u.key+Admin.getserial())+"</td>");
        out.writeln("<td>"+Alias.htmltext(u.name)+"</td>");
        out.writeln("<td align=center>"+html.rlink(html.rimage(aclsicon,20,20,0,aclsalt),
                    "/admin?action=showacls&user="+u.key+Admin.getserial())+"</td>");
        // The user keyed "admin" gets an empty cell, so this page offers no delete link for it.
        if (u.key.equals("admin")) {
          out.writeln("<td></td></tr>");
        } else {
          out.writeln("<td align=center>"+html.rlink(html.rimage(deleteicon,20,20,0,deletealt),
                      "/admin?action=reqdeluser&user="+u.key+Admin.getserial())+"</td></tr>");
        }
      }
      out.writeln("</table></center>");
      Admin.gmiddle(out);
      Admin.ghelpbutton(helplink, out);
      // hadmin matches the key newuser and starts a fresh user.
      Admin.gbutton(newicon, 20, 20, "New user", "/admin?user=newuser"+Admin.getserial(), out);
      out.writeln("<br>");
      Admin.gserversbutton(out);
      console.mainserver.gbuttons(out);
      Admin.gusersbutton(out);
      Admin.gaclsbutton(out);
      Admin.gmimetypesbutton(out);
      Admin.gsessionsbutton(out);
      Admin.gsettingsbutton(out);
      Admin.gotherbutton(out);
      out.writeln("<br>");
      Admin.gvqhomebutton(out);
      Admin.gend(out);
    }


/*
** "newuser" gives a new user that the user form adds once it is saved
*/
    protected void hadmin(HttpServletRequest req, vqos out) throws IOException {
      String action = req.getParameter("action");
      String k = req.getParameter("user");
      User u = null;
      // The fresh user is keyed "newuser" but is not added to the list here.
      if (k.equals("newuser")) {
        u = new User();
        u.key = "newuser";
      } else {
        u = (User)get(k);
      }
      // With no action the user's own page is shown; reqdeluser asks for confirmation, and
      // confdeluser goes to hdel.
      if (u == null) { Admin.gerror(notfoundmsg, out); }
      else if (action == null) { u.gadmin(out); }
      else if (action.equals("edituser")) { u.hadmin(req, out); }
      else if (action.equals("showacls")) { u.gacls(out); }
      else if (action.equals("editacls")) { u.hacls(req, out); }
      else if (action.equals("reqdeluser")) { u.gdel(false, out); }
      else if (action.equals("confdeluser")) { hdel(u, req, out); }
      else { Admin.gerror("", out); }
    }


    void hdel(User u, HttpServletRequest req, vqos out) throws IOException {
      // Delete removes u from the list, kills it and marks a change; any other button returns to
      // the user's page when frdetail is present and to the list otherwise.
      String button = req.getParameter("button");
      if (button == null) { Admin.gerror("", out); }
      else if (button.equals("Delete")) {
        remove(u);
        u.kill();
        console.changed = true;
        gadmin(out);
      }
      else if (req.getParameter("frdetail") != null) { u.gadmin(out); }
      else { gadmin(out); }
    }


  /**
   * Unknown names have their value read and dropped, so readname stays on a name.
   */
  static void rc(vqis vis) throws IOException {
    String fname = vis.readname();
    for(;fname != null;){
      if (fname.equals("usericon")) { usericon = vis.readvalue(); }
      else if (fname.equals("aclsicon")) { aclsicon = vis.readvalue(); }
      else if (fname.equals("aclsalt")) { aclsalt = vis.readvalue(); }
      else if (fname.equals("deleteicon")) { deleteicon = vis.readvalue(); }
      else if (fname.equals("deletealt")) { deletealt = vis.readvalue(); }
      else if (fname.equals("newicon")) { newicon = vis.readvalue(); }
      else if (fname.equals("notfoundmsg")) { notfoundmsg = vis.readvalue(); }
      else if (fname.equals("helplink")) { helplink = vis.readvalue(); }
      else {
        vis.readvalue(); //out of sync
      }
      fname = vis.readname();
    }
  }


   static void sc(vqos vos) throws IOException {
     vos.openblock("users");
     vos.writefield("usericon", usericon);
     vos.writefield("aclsicon", aclsicon);
     vos.writefield("aclsalt", aclsalt);
     vos.writefield("deleteicon", deleteicon);
     vos.writefield("deletealt", deletealt);
     vos.writefield("newicon", newicon);
     vos.writefield("notfoundmsg", notfoundmsg);
     vos.writefield("helplink", helplink);
     vos.closeblock();
   }


    static void vc(count c) {
      c.update(usericon);
      c.update(aclsicon);
      c.update(aclsalt);
      c.update(deleteicon);
      c.update(deletealt);
      c.update(newicon);
      c.update(notfoundmsg);
      c.update(helplink);
    }

}
