package vq.server;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet of the server tests: answers with its alias's greeting parameter and the request's name
 * and extra parameters.
 */
public class EchoServlet extends HttpServlet {
   public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
      res.setContentType("text/plain");
      PrintWriter w = res.getWriter();
      w.print(getInitParameter("greeting") + " " + req.getParameter("name") + " " + req.getParameter("extra"));
   }
}
