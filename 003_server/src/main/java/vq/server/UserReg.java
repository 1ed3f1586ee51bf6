/*
 * Lets a visitor create a user account and join one access control list whose open flag is set.
 * doGet looks up the list named by the acl parameter and writes a registration form that posts
 * back to the same URI with the list key hidden in it. doPost checks the list again, then the ID,
 * then the password pair, and only then adds the user to console.users and to the list's members.
 * Replies from doPost are full pages from gmsg, and the page texts are shared statics handled by
 * rc, sc and vc.
 */
package vq.server;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import vq.utils.html;
import vq.utils.vqis;
import vq.utils.vqos;

/*
** lets a visitor register as a new user and member of an ACL whose self-registration is open
*/
class UserReg extends HttpServlet {

  private static String pagetitletext
      = console.appnametext+" User registration";
  private static String pagetitlehtml
      = console.appnamehtml+" User registration";
  /**
   * The same message is shown for a missing acl parameter, an unknown key and a list that is not
   * open.
   */
  private static String notopenmsg = "Self-registration is not open for the access control list you asked for.";
  private static String idinvalidmsg = "You must enter an ID. Use the <b>BACK</b> button on your browser and try again.";
  private static String idduplicatemsg = "The ID you entered is already in use. Use the <b>BACK</b> button on your browser and try again.";
  private static String nopwdmsg = "You must enter a password. Use the <b>BACK</b> button on your browser and try again.";
  private static String pwdmismatchmsg = "The two passwords you entered differ. Use the <b>BACK</b> button on your browser and try again.";
  private static String registeredmsg = "You have been registered and can now log in with your ID and password.";
  private static String dontunderstandmsg = "Your browser sent a message which the "
     +console.appnamehtml+" user registration servlet did not understand.";


/*
** the form, for the ACL named by the acl parameter
*/
  public void doGet(HttpServletRequest req, HttpServletResponse res)
     throws ServletException, IOException {
    res.setHeader("Pragma", "No-cache");
    res.setHeader("Content-Type", "text/html");
    String aclkey = req.getParameter("acl");
    // Without an acl parameter no lookup is made and acl stays null, which leads to notopenmsg.
    Acl acl = (aclkey == null) ? null : (Acl)console.acls.get(aclkey);
    PrintWriter out = res.getWriter();
    if ((acl == null) || !acl.open) {
      gmsg("Error", notopenmsg, out);
      return;
    }
    out.println("<html><head><title>"+pagetitletext+"</title></head>");
    out.println("<body "+Admin.bodymodifiers+">");
    out.println("<h1><center>"+pagetitlehtml+"</center></h1>");
    // The list's desc goes through Alias.htmltext before it is written as the heading.
    out.println("<h3><center>"+Alias.htmltext(acl.desc)+"</center></h3>");
    out.println("<hr>");
    out.println("<form method=post action="+html.rquote(req.getRequestURI())+">");
    // The key travels in the form, and doPost looks the list up and checks open again rather than
    // relying on this page.
    out.println("<input name=acl type=HIDDEN value="+html.rquote(aclkey)+">");
    out.println("<center><table border=2>");
    out.println("<tr><td align=right>ID</td><td><input name=id type=TEXT size=20></td></tr>");
    out.println("<tr><td align=right>Name</td><td><input name=name type=TEXT size=40></td></tr>");
    out.println("<tr><td align=right>email</td><td><input name=email type=TEXT size=40></td></tr>");
    out.println("<tr><td align=right>Password</td><td><input name=pwd type=PASSWORD size=20></td></tr>");
    out.println("<tr><td align=right>Password again</td><td><input name=pwd2 type=PASSWORD size=20></td></tr>");
    out.println("</table>");
    out.println("<input name=button type=SUBMIT value=Register></center>");
    out.println("</form>");
    out.println("<hr>");
    out.println(Admin.pagegenbymsg);
    out.println("</body></html>");
    out.flush();
  }


  public void doPost(HttpServletRequest req, HttpServletResponse res)
     throws ServletException, IOException {

    res.setHeader("Pragma", "No-cache");
    res.setHeader("Content-Type", "text/html");
    String id = req.getParameter("id");
    String pwd = req.getParameter("pwd");
    String pwd2 = req.getParameter("pwd2");
    String aclkey = req.getParameter("acl");
    Acl acl = null;

    // Name and email are optional and are not checked here.
    if ((id == null) || (pwd == null) || (pwd2 == null) || (aclkey == null)) {
      gmsg("Error", "", res.getWriter());
      return;
    }
    acl = (Acl)console.acls.get(aclkey);
    if ((acl == null) || !acl.open) {
      gmsg("Error", notopenmsg, res.getWriter());
      return;
    }
    // The ID is trimmed before the empty and duplicate checks, so "  bob " registers as "bob"; the
    // passwords are not trimmed.
    id = id.trim();
    if (id.equals("")) {
      gmsg("Error", idinvalidmsg, res.getWriter());
      return;
    }
    // getByID compares with equals, so IDs that differ only in case count as different.
    if (console.users.getByID(id) != null) {
      gmsg("Error", idduplicatemsg, res.getWriter());
      return;
    }
    // The empty password is checked before the comparison, so two empty boxes give nopwdmsg.
    if (pwd.equals("")) {
      gmsg("Error", nopwdmsg, res.getWriter());
      return;
    }
    if (!pwd.equals(pwd2)) {
      gmsg("Error", pwdmismatchmsg, res.getWriter());
      return;
    }

    User user = new User();
    user.id = id;
    String s = req.getParameter("name");
    // A missing name becomes the empty string, and email is set only when it is sent.
    user.name = (s == null) ? "" : s;
    s = req.getParameter("email");
    if (s != null) user.email = s;
    user.password = pwd;
    // Users.add gives a null key a generated "user" plus number key and places the user in ID
    // order; the same User object then becomes a new AclEntry in the list's members.
    console.users.add(user);
    acl.members.add(new AclEntry(user));
    console.changed = true;
    // The settings are saved at once only when console.savetime is 0; otherwise only
    // console.changed records the change.
    if (console.savetime == 0) console.save();
    gmsg("Ok", registeredmsg, res.getWriter());
  }



  /**
   * Unknown names still have their value read, which keeps each readname on a name.
   */
  static void rc(vqis vis) throws IOException {
    String fname = vis.readname();
    for(;fname != null;){
      if (fname.equals("pagetitletext")) { pagetitletext = vis.readvalue(); }
      else if (fname.equals("pagetitlehtml")) { pagetitlehtml = vis.readvalue(); }
      else if (fname.equals("notopenmsg")) { notopenmsg = vis.readvalue(); }
      else if (fname.equals("idinvalidmsg")) { idinvalidmsg = vis.readvalue(); }
      else if (fname.equals("idduplicatemsg")) { idduplicatemsg = vis.readvalue(); }
      else if (fname.equals("nopwdmsg")) { nopwdmsg = vis.readvalue(); }
      else if (fname.equals("pwdmismatchmsg")) { pwdmismatchmsg = vis.readvalue(); }
      else if (fname.equals("registeredmsg")) { registeredmsg = vis.readvalue(); }
      else if (fname.equals("dontunderstandmsg")) { dontunderstandmsg = vis.readvalue(); }
      else {
	vis.readvalue(); //out of sync
      }
      fname = vis.readname();
    }
  }


  static void sc(vqos vos) throws IOException {
    // The block name and field names are those rc reads back.
    vos.openblock("regservlet");
    vos.writefield("pagetitletext", pagetitletext);
    vos.writefield("pagetitlehtml", pagetitlehtml);
    vos.writefield("notopenmsg", notopenmsg);
    vos.writefield("idinvalidmsg", idinvalidmsg);
    vos.writefield("idduplicatemsg", idduplicatemsg);
    vos.writefield("nopwdmsg", nopwdmsg);
    vos.writefield("pwdmismatchmsg", pwdmismatchmsg);
    vos.writefield("registeredmsg", registeredmsg);
    vos.writefield("dontunderstandmsg", dontunderstandmsg);
    vos.closeblock();
  }


    protected static void gmsg(String t, String m, PrintWriter out) throws IOException {
      out.println("<html><head><title>"+pagetitletext+"</title></head>");
      out.println("<body "+Admin.bodymodifiers+">");
      out.println("<h1><center>"+pagetitlehtml+"</center></h1>");
      out.println("<h3><center>"+t+"</center></h3>");
      out.println("<hr>");
      // An empty m signals a request that could not be understood.
      if (m.equals("")) m = dontunderstandmsg;
      out.println("<p>"+m+"</p>");
      out.println("<hr>");
      out.println(Admin.pagegenbymsg);
      out.println("</body></html>");
      out.flush();
    }


    static void vc(count c) {
      c.update(pagetitletext);
      c.update(pagetitlehtml);
      c.update(notopenmsg);
      c.update(idinvalidmsg);
      c.update(idduplicatemsg);
      c.update(nopwdmsg);
      c.update(pwdmismatchmsg);
      c.update(registeredmsg);
      c.update(dontunderstandmsg);
    }

}
