/*
 * Servlet that logs a user out by overwriting the accesscode cookie with an empty value. It then
 * either redirects to a requested exit page or shows a confirmation. GET and POST both go through
 * dostuff. The page texts are static; rc can replace them and sc writes them under the block
 * logoutservlet.
 */
package vq.server;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import vq.utils.vqis;
import vq.utils.vqos;

class UserLogout extends HttpServlet {
  private static String pagetitletext 
      = console.appnametext+" User logout";
  private static String pagetitlehtml 
      = console.appnamehtml+" User logout";
  private static String dontunderstandmsg = "Your browser sent a message which the "
     +console.appnamehtml+" User logout servlet did not understand.";

  public void dostuff(HttpServletRequest req, HttpServletResponse res)
     throws ServletException, IOException {
    // Marks the reply as not to be cached.
    res.setHeader("Pragma", "No-cache");
    res.setHeader("Content-Type", "text/html");
    handler h = (handler)req;
    String exitpage = req.getParameter("exitpage");
    // The cookie is cleared before the branch below, so the redirect and the confirmation page
    // both carry it.
    res.setHeader("Set-Cookie", "accesscode=; path=/");

    // only a page of this site: no scheme, no control character, and no host (a leading space, // or \\ before one)
    if ((exitpage != null) && exitpage.matches("(?! |[/\\\\]{2})[^:/?#\\p{Cntrl}]*([/?#]\\P{Cntrl}*)?"))
      res.sendRedirect(exitpage); else
    gmsg("Logout confirmed", "Thank you for visiting this site.", res.getWriter());
  }

  /**
   * POST is handled exactly like GET.
   */
  public void doPost(HttpServletRequest req, HttpServletResponse res)
     throws ServletException, IOException {
    this.dostuff(req, res);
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
        else if (fname.equals("dontunderstandmsg")) { dontunderstandmsg = vis.readvalue(); }
       else {
	vis.readvalue(); //out of sync
       }
      fname = vis.readname();
      }
    }
  


   static void sc(vqos vos) throws IOException {
    // Block named logoutservlet, with field names matching those rc accepts.
    vos.openblock("logoutservlet");
    vos.writefield("pagetitletext", pagetitletext);
    vos.writefield("pagetitlehtml", pagetitlehtml);
    vos.writefield("dontunderstandmsg", dontunderstandmsg);  
    vos.closeblock();
   }


    /**
     * t and m are written into the page as given; an empty m is replaced by dontunderstandmsg.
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

  /**
   * GET runs the same logout as POST.
   */
  public void doGet(HttpServletRequest req, HttpServletResponse res)
     throws ServletException, IOException {
    this.dostuff(req, res);
  }

  public String getServletInfo(){
        return "userlogout version "+console.version+": vqServer User logout servlet";
    }


    static void vc(count c) {
      // Passes each page text to c.update in the same order sc writes them.
      c.update(pagetitletext);
      c.update(pagetitlehtml);
      c.update(dontunderstandmsg);
    }

}
