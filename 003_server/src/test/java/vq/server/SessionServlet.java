package vq.server;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet of the session tests: counts the requests of a session in its value "n" and answers with
 * the count, or "none" when create=no and the request has no session. With keep it also holds a
 * value that cannot be written to the session file.
 */
public class SessionServlet extends HttpServlet {
   public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
      res.setContentType("text/plain");
      HttpSession s = req.getSession(!"no".equals(req.getParameter("create")));
      if (s == null) {
         res.getWriter().print("none");
         return;
      }
      Integer n = (Integer)s.getValue("n");
      n = (n == null) ? 1 : n + 1;
      s.putValue("n", n);
      if (req.getParameter("keep") != null)
         s.putValue("keep", new Object());
      res.getWriter().print(n);
   }
}
