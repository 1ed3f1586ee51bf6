/*
 * Servlet that checks a posted id and password against console.users and, if an acl parameter is
 * given, against that ACL's membership, then sets the accesscode cookie. doPost stops at the first
 * failed check and answers through gmsg. On success it redirects to the page named by the redirect
 * cookie, or shows a success page if there is none. The titles and messages are static strings
 * built from console.appnametext and appnamehtml when the class loads; rc can replace them and sc
 * writes them out.
 */
package vq.server;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import vq.utils.utils;
import vq.utils.vqis;
import vq.utils.vqos;

class UserLogin extends HttpServlet {

  private static String pagetitletext 
      = console.appnametext+" User login";
  private static String pagetitlehtml 
      = console.appnamehtml+" User login";
  private static String accessdeniedtitle = "Access denied!";
  private static String accessdeniedmsg = console.appnamehtml
    +" did not recognise the ID you entered or your password was incorrect or you do not have permission to access the file or service you requested. Use the <b>BACK</b> button on your browser to try again.";
  private static String dontunderstandmsg = "Your browser sent a message which the "
     +console.appnamehtml+" user login servlet did not understand.";


  public void doPost(HttpServletRequest req, HttpServletResponse res)
     throws ServletException, IOException {

    // Marks the reply as not to be cached, since it reports on a login attempt and may set a
    // cookie.
    res.setHeader("Pragma", "No-cache");
    res.setHeader("Content-Type", "text/html");
    String id = req.getParameter("id");
    String pwd = req.getParameter("pwd");
    String aclkey = req.getParameter("acl");
    User user=null;
    Acl acl=null;

    // A missing id or pwd gets an Error page; the empty message makes gmsg show dontunderstandmsg.
    if ((id==null) || (pwd==null)) {
      gmsg("Error", "", res.getWriter());
      return;
    }

    user = console.users.getByID(id);
    if (null != aclkey) acl = (Acl)console.acls.get(aclkey);

    // An unknown id and a wrong password produce the same denial page, so the reply does not say
    // which one was wrong.
    if (user == null) {
      gmsg(accessdeniedtitle, accessdeniedmsg, res.getWriter());
      return;
    }

    if (!user.getPwd().equals(pwd)) {
      gmsg(accessdeniedtitle, accessdeniedmsg, res.getWriter());
      return;
    }

    // An acl parameter that names no ACL in console.acls is reported as an Error, not as a denial.
    if ((null != aclkey) && (null == acl)) {
      gmsg("Error","", res.getWriter());
      return;
    }

    if ((acl != null) && !acl.isMember(user, true)) {
      gmsg(accessdeniedtitle, accessdeniedmsg, res.getWriter());
      return;
    }

    // The cookie holds id and pwd joined by a colon, base64-encoded and then qsEncoded; for id
    // smithj and pwd abc the string encoded is smithj:abc, and path=/ makes the browser send it
    // with every request to this host.
    res.setHeader("Set-Cookie", "accesscode="
		  +utils.qsEncode(utils.b64Encode(id+':'+pwd))
		  +"; path=/; HttpOnly");

    // If no redirect cookie is present, a message page is shown; otherwise the decoded value
    // becomes the redirect target.
    String redirpg = utils.qsDecode(utils.getCookieAttr(req.getHeader("Cookie"), "redirect")); 
    if (redirpg == null) {
      gmsg("Ok", "Your login was successful."
	   +" Use the <b>BACK</b> button on your browser to find the page containg the link you wanted.", res.getWriter());
    } else {
      res.sendRedirect(redirpg);
    }
  }


  
  /**
   * Reads overrides for the page texts until readname returns null, skipping the value of any
   * unknown name to keep names and values paired.
   */
  static void rc(vqis vis) throws IOException {
    String fname = vis.readname();
    for(;fname != null;){
      if (fname.equals("pagetitletext")) { pagetitletext = vis.readvalue(); }
      else if (fname.equals("pagetitlehtml")) { pagetitlehtml = vis.readvalue(); }
      else if (fname.equals("accessdeniedtitle")) { accessdeniedtitle = vis.readvalue(); }
      else if (fname.equals("accessdeniedmsg")) { accessdeniedmsg = vis.readvalue(); }
      else if (fname.equals("dontunderstandmsg")) { dontunderstandmsg = vis.readvalue(); }
      else {
	vis.readvalue(); //out of sync
      }
      fname = vis.readname();
    }
  }
  

  static void sc(vqos vos) throws IOException {
    // Block named loginservlet, with field names matching those rc accepts.
    vos.openblock("loginservlet");
    vos.writefield("pagetitletext", pagetitletext);
    vos.writefield("pagetitlehtml", pagetitlehtml);
    vos.writefield("accessdeniedtitle", accessdeniedtitle);
    vos.writefield("accessdeniedmsg", accessdeniedmsg);
    vos.writefield("dontunderstandmsg", dontunderstandmsg);
    vos.closeblock();
  }



    /**
     * t and m are written into the page as given, so callers pass ready-made HTML; an empty m is
     * replaced by dontunderstandmsg.
     */
    protected static void gmsg(String t, String m, PrintWriter out) throws IOException {
      out.println("<html><head><title>"+pagetitletext+"</title></head>");
      out.println("<body "+Admin.bodymodifiers+">");
      out.println("<h1><center>"+pagetitlehtml+"</center></h1>");
      out.println("<h3><center>"+t+"</center></h3>");
      out.println("<hr>");
      if (m.equals("")) m = dontunderstandmsg;
      out.println("<p>"+m+"</p>");
      out.println("<hr>");
      out.println(Admin.pagegenbymsg);
      out.println("</body></html>");
      out.flush();
    }


    public String getServletInfo(){
        return "userlogin version "+console.version+": vqServer User login servlet";
    }


    static void vc(count c) {
      // Passes each page text to c.update in the same order sc writes them.
      c.update(pagetitletext);
      c.update(pagetitlehtml);
      c.update(accessdeniedtitle);
      c.update(accessdeniedmsg);
      c.update(dontunderstandmsg);
    }

}
