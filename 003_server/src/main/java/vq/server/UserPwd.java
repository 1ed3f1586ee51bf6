/*
 * Lets a known user change their password: doGet writes a form that posts back to the same URI,
 * and doPost checks the ID, the current password and two copies of the new one before storing it.
 * Every reply from doPost is a full page built by gmsg with a title and a message. The page texts
 * are static and shared; rc can replace them, sc writes them and vc passes them to a count.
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
** lets a user change their own password, given their ID and current password
*/
class UserPwd extends HttpServlet {

  /**
   * Built once from console.appnametext and appnamehtml when the class loads; the text form goes
   * in the title element and the HTML form in the heading.
   */
  private static String pagetitletext
      = console.appnametext+" Change password";
  private static String pagetitlehtml
      = console.appnamehtml+" Change password";
  private static String accessdeniedtitle = "Access denied!";
  private static String accessdeniedmsg = "The ID or the current password you entered was not recognised. Use the <b>BACK</b> button on your browser to try again.";
  private static String nopwdmsg = "You must enter a new password. Use the <b>BACK</b> button on your browser and try again.";
  private static String pwdmismatchmsg = "The two new passwords you entered differ. Use the <b>BACK</b> button on your browser and try again.";
  private static String changedmsg = "Your password has been changed. Log in again with the new password.";
  private static String dontunderstandmsg = "Your browser sent a message which the "
     +console.appnamehtml+" change password servlet did not understand.";


  public void doGet(HttpServletRequest req, HttpServletResponse res)
     throws ServletException, IOException {
    res.setHeader("Pragma", "No-cache");
    res.setHeader("Content-Type", "text/html");
    PrintWriter out = res.getWriter();
    out.println("<html><head><title>"+pagetitletext+"</title></head>");
    out.println("<body "+Admin.bodymodifiers+">");
    out.println("<h1><center>"+pagetitlehtml+"</center></h1>");
    out.println("<hr>");
    // Posting to the request URI brings the form back to this servlet wherever it is mapped.
    out.println("<form method=post action="+html.rquote(req.getRequestURI())+">");
    out.println("<center><table border=2>");
    // The input names id, pwd, newpwd and newpwd2 must match the getParameter calls in doPost.
    out.println("<tr><td align=right>ID</td><td><input name=id type=TEXT size=20></td></tr>");
    out.println("<tr><td align=right>Current password</td><td><input name=pwd type=PASSWORD size=20></td></tr>");
    out.println("<tr><td align=right>New password</td><td><input name=newpwd type=PASSWORD size=20></td></tr>");
    out.println("<tr><td align=right>New password again</td><td><input name=newpwd2 type=PASSWORD size=20></td></tr>");
    out.println("</table>");
    out.println("<input name=button type=SUBMIT value=Change></center>");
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
    String newpwd = req.getParameter("newpwd");
    String newpwd2 = req.getParameter("newpwd2");

    // Any absent field gives an "Error" page with an empty message, which gmsg replaces with
    // dontunderstandmsg.
    if ((id == null) || (pwd == null) || (newpwd == null) || (newpwd2 == null)) {
      gmsg("Error", "", res.getWriter());
      return;
    }
    User user = console.users.getByID(id);
    // An unknown ID and a wrong current password give the same reply.
    if ((user == null) || !user.getPwd().equals(pwd)) {
      gmsg(accessdeniedtitle, accessdeniedmsg, res.getWriter());
      return;
    }
    // The empty check comes before the comparison, so two empty boxes give nopwdmsg, not
    // pwdmismatchmsg.
    if (newpwd.equals("")) {
      gmsg("Error", nopwdmsg, res.getWriter());
      return;
    }
    if (!newpwd.equals(newpwd2)) {
      gmsg("Error", pwdmismatchmsg, res.getWriter());
      return;
    }
    user.password = newpwd;
    // pwdchanged records the time of the change in milliseconds since the epoch.
    user.pwdchanged = System.currentTimeMillis();
    console.changed = true;
    // When console.savetime is 0 the settings are saved at once; otherwise only console.changed
    // records the change.
    if (console.savetime == 0) console.save();
    gmsg("Ok", changedmsg, res.getWriter());
  }



  /**
   * Reads name/value pairs until readname gives null and assigns each known name to its field.
   */
  static void rc(vqis vis) throws IOException {
    String fname = vis.readname();
    for(;fname != null;){
      if (fname.equals("pagetitletext")) { pagetitletext = vis.readvalue(); }
      else if (fname.equals("pagetitlehtml")) { pagetitlehtml = vis.readvalue(); }
      else if (fname.equals("accessdeniedtitle")) { accessdeniedtitle = vis.readvalue(); }
      else if (fname.equals("accessdeniedmsg")) { accessdeniedmsg = vis.readvalue(); }
      else if (fname.equals("nopwdmsg")) { nopwdmsg = vis.readvalue(); }
      else if (fname.equals("pwdmismatchmsg")) { pwdmismatchmsg = vis.readvalue(); }
      else if (fname.equals("changedmsg")) { changedmsg = vis.readvalue(); }
      else if (fname.equals("dontunderstandmsg")) { dontunderstandmsg = vis.readvalue(); }
      else {
	vis.readvalue(); //out of sync
      }
      fname = vis.readname();
    }
  }


  static void sc(vqos vos) throws IOException {
    // The field names match those rc looks for, so writing the texts and reading them back keeps
    // every one.
    vos.openblock("pwdservlet");
    vos.writefield("pagetitletext", pagetitletext);
    vos.writefield("pagetitlehtml", pagetitlehtml);
    vos.writefield("accessdeniedtitle", accessdeniedtitle);
    vos.writefield("accessdeniedmsg", accessdeniedmsg);
    vos.writefield("nopwdmsg", nopwdmsg);
    vos.writefield("pwdmismatchmsg", pwdmismatchmsg);
    vos.writefield("changedmsg", changedmsg);
    vos.writefield("dontunderstandmsg", dontunderstandmsg);
    vos.closeblock();
  }


    protected static void gmsg(String t, String m, PrintWriter out) throws IOException {
      out.println("<html><head><title>"+pagetitletext+"</title></head>");
      out.println("<body "+Admin.bodymodifiers+">");
      out.println("<h1><center>"+pagetitlehtml+"</center></h1>");
      out.println("<h3><center>"+t+"</center></h3>");
      out.println("<hr>");
      // An empty m stands for a request the servlet could not handle, and it shows
      // dontunderstandmsg.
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
      c.update(accessdeniedtitle);
      c.update(accessdeniedmsg);
      c.update(nopwdmsg);
      c.update(pwdmismatchmsg);
      c.update(changedmsg);
      c.update(dontunderstandmsg);
    }

}
