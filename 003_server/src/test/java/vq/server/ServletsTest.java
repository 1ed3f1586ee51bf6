/*
 * Tests servlet loading from a class folder and a zip archive, class reloading, the maxservlets
 * limit, filters including servlet tags in pages, and CGI scripts against one shared server
 * process. A few checks run in process against HttpServer, handler, CacheEntry and pipe. start
 * builds a site with compiled servlets, an archive, pages, a CGI script from the test resources
 * and a server.cfg prefixed with maxservlets:1, then starts it through ServerTest.Running, which
 * keeps these files and copies the rest from website/. Admin edits to file types made by some
 * tests stay in effect for later tests.
 */
package vq.server;

import static org.junit.Assert.*;
import static vq.server.ServerTest.admin;
import static vq.server.ServerTest.body;
import static vq.server.ServerTest.get;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Servlets from a class folder and an archive, filters and server-side includes, and CGI programs
 * against the running server (issue 4, items 3 to 5).
 */
public class ServletsTest {

   @ClassRule
   public static TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Adds to the base aliases: a preloaded echo servlet, class-folder and archive roots that each
    * carry a who parameter, three aliases over shtml/ with a working, a missing and a redirecting
    * filter, a single CGI script alias and a CGI folder.
    */
   static final String ALIASES = ServerTest.ALIASES
      + "/pre:\npath:vq.server.EchoServlet;\ntype:1;\npreload:true;\naclread:anyone;\n;\n"
      + "/classes/:\npath:classes/;\ntype:1;\naclread:anyone;\nparameters:\nwho:dir;\n;\n;\n"
      + "/jar/:\npath:servlets.jar;\ntype:1;\naclread:anyone;\nparameters:\nwho:jar;\n;\n;\n"
      + "/shtml/:\npath:shtml/;\ntype:3;\nfilter:vq.server.ShtmlParser;\naclread:anyone;\n;\n"
      + "/badfilter/:\npath:shtml/;\ntype:3;\nfilter:vq.server.NoSuch;\naclread:anyone;\n;\n"
      + "/turn/:\npath:shtml/;\ntype:3;\nfilter:vq.server.ServletsTest$Turn;\naclread:anyone;\n;\n"
      + "/cgi:\npath:cgi-bin/env.cgi;\ntype:4;\naclread:anyone;\n;\n"
      + "/cgi-bin/:\npath:cgi-bin/;\ntype:4;\naclread:anyone;\n;\n";
   /**
    * When filtered, the servlet tag runs /echo with name=tag, so the expected text is "hello tag
    * null" between before and after.
    */
   static final String PAGE = "<p>before <servlet name=/echo><param name=name value=tag></servlet> after</p>";

   static File site;
   static ServerTest.Running server;

   @BeforeClass
   public static void start() throws Exception {
      site = tmp.newFolder();
      for (String d : new String[] {"classes", "shtml", "cgi-bin", "public", "vq/server/cfg"})
         new File(site, d).mkdirs();
      // Compiled first because the archive copies its class file.
      servlet("Greeter", "one");
      try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(new File(site, "servlets.jar").toPath()))) {
         z.putNextEntry(new ZipEntry("Greeter.class"));
         z.write(Files.readAllBytes(new File(site, "classes/Greeter.class").toPath()));
      }
      Files.write(new File(site, "shtml/page.html").toPath(), PAGE.getBytes());
      Files.write(new File(site, "public/page.shtml").toPath(), PAGE.getBytes());
      try (InputStream in = ServletsTest.class.getResourceAsStream("env.cgi")) {
         Files.copy(in, new File(site, "cgi-bin/env.cgi").toPath());
      }
      new File(site, "cgi-bin/env.cgi").setExecutable(true);
      // The copy under public/ runs as a script only once the cgi file type gets an interpreter,
      // as cgi checks at its end.
      Files.copy(new File(site, "cgi-bin/env.cgi").toPath(), new File(site, "public/env.cgi").toPath());
      // one live servlet instance at a time
      String cfg = new String(Files.readAllBytes(new File("website/vq/server/cfg/server.cfg").toPath()));
      // Written before Running copies website/, so this prefixed config is kept and then receives
      // the aliases.
      Files.write(new File(site, "vq/server/cfg/server.cfg").toPath(), ("maxservlets:1;\n" + cfg).getBytes());
      server = new ServerTest.Running(site, ALIASES, "", "");
   }

   @AfterClass
   public static void end() throws Exception {
      server.end();
   }

   // compiles into classes/ a servlet that prints text, its "who" parameter and how often its class was initialised
   static void servlet(String name, String text) throws Exception {
      // The source sits in its own temporary folder so that only the class file lands in classes/.
      File src = new File(tmp.newFolder(), name + ".java");
      Files.write(src.toPath(), ("public class " + name + " extends javax.servlet.GenericServlet {\n"
         + " static int inits;\n public void init() { inits++; }\n"
         + " public void service(javax.servlet.ServletRequest q, javax.servlet.ServletResponse r) throws java.io.IOException {\n"
         + "  r.getWriter().print(\"" + text + " \" + getInitParameter(\"who\") + \" \" + inits);\n }\n}\n").getBytes());
      // javac returns 0 on success; the test class path lets the javax.servlet types resolve.
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
         "-cp", System.getProperty("java.class.path"), "-d", new File(site, "classes").getPath(), src.getPath()));
   }

   static String page(String path) throws IOException {
      return body(get(server.mp, path, null));
   }

   @Test
   public void servletsFromFolderAndArchive() throws Exception {
      // preload makes /pre initialise at startup, which the log shows once.
      assertEquals(1, server.count("/pre: init"));
      assertEquals("one dir 1", page("/classes/Greeter"));
      // inits is 1 for both roots, so the folder and the archive each load their own copy of
      // Greeter with its own static counter.
      assertEquals("one jar 1", page("/jar/Greeter"));
      assertEquals(404, get(server.mp, "/classes/None", null).getResponseCode());
   }

   @Test
   public void changedClassIsReloaded() throws Exception {
      servlet("Changing", "old");
      assertEquals("old dir 1", page("/classes/Changing"));
      servlet("Changing", "new");
      // The class file's time is set 10 s ahead so it surely differs from the cached one, and the
      // sleep outlasts the cache's recheck interval. inits restarting at 1 shows a fresh copy of
      // the class was loaded.
      new File(site, "classes/Changing.class").setLastModified(System.currentTimeMillis() + 10000);
      Thread.sleep(2500);   // the cache looks at a file again after ccint seconds
      assertEquals("new dir 1", page("/classes/Changing"));
   }

   @Test
   public void maxservletsBoundsLiveInstances() throws Exception {
      servlet("Counted", "n");
      assertEquals("n dir 1", page("/classes/Counted"));
      // console.periodic destroys all but the last used one, so a later request initialises it anew
      String n = "n dir 1";
      // With maxservlets at 1, requests to /echo leave Counted as the extra instance; this retries
      // for up to about 30 seconds until a request sees inits at 2.
      for (int t = 0; t < 60 && n.equals("n dir 1"); t++) {
         assertEquals("hello null null", page("/echo"));
         Thread.sleep(500);
         n = page("/classes/Counted");
      }
      assertEquals("n dir 2", n);
   }

   // a servlet object registered under a path is what a request to that path reaches
   @Test
   public void addServlet() throws Exception {
      // Built in process with no listener of its own; handler is given one accepted loopback
      // socket directly.
      HttpServer s = new HttpServer();
      s.minthreads = 0;
      s.aliases.addServlet("svc/", new HttpServlet() {
         public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            res.getWriter().print("embedded " + req.getPathInfo() + " " + req.getParameter("a"));
         }
      });
      try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
           Socket c = new Socket(ss.getInetAddress(), ss.getLocalPort())) {
         new handler(s, ss.accept());
         c.getOutputStream().write("GET /svc/more?a=1 HTTP/1.0\r\n\r\n".getBytes());
         // The request is HTTP/1.0, so reading to end of stream relies on the server closing the
         // connection after its reply.
         String reply = new String(c.getInputStream().readAllBytes());
         assertTrue(reply, reply.startsWith("HTTP/1.0 200") && reply.endsWith("\r\n\r\nembedded /more 1"));
      }
   }

   // a large archive entry read as a stream holds the archive open only until the stream is closed
   @Test
   public void largeEntryStream() throws Exception {
      // /proc/self/fd lists this process's open files, so the test runs only where that folder
      // exists.
      Assume.assumeTrue(new File("/proc/self/fd").isDirectory());
      File zip = new File(tmp.newFolder(), "big.zip");
      try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
         z.putNextEntry(new ZipEntry("big.txt"));
         // One byte more than console.maxfilesize kilobytes.
         z.write(new byte[console.maxfilesize * 1024 + 1]);
      }
      new CacheEntry(zip.getPath(), "big.txt").getInputStream().close();
      // After close, no open descriptor may resolve to the zip file.
      for (File fd : new File("/proc/self/fd").listFiles())
         assertNotEquals(zip.getCanonicalFile(), fd.getCanonicalFile());
   }

   @Test
   public void filters() throws Exception {
      HttpURLConnection c = get(server.mp, "/shtml/page.html", null);
      assertEquals("text/html", c.getContentType());
      assertEquals("<p>before hello tag null after</p>", body(c));
      c = get(server.mp, "/shtml/page.html", null);
      c.setRequestMethod("HEAD");
      assertEquals(200, c.getResponseCode());
      // A filter class that cannot be found gives 500.
      assertEquals(500, get(server.mp, "/badfilter/page.html", null).getResponseCode());
      // a file type's filter
      assertEquals(PAGE, page("/page.shtml"));
      admin(server.ap, "action=editmimetype&mime=newext&ext=shtml&mtype=text/html&filter=vq.server.ShtmlParser&interpreter=&icon=");
      assertEquals("<p>before hello tag null after</p>", page("/page.shtml"));
   }

   // a filter that redirects, or answers an error with a message
   public static class Turn extends HttpServlet {
      public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
         if (req.getParameter("error") == null) res.sendRedirect("/elsewhere");
         else res.sendError(404, "gone away");
      }
   }

   @Test
   public void filterRedirectsAndErrors() throws Exception {
      HttpURLConnection c = get(server.mp, "/turn/page.html", null);
      assertEquals(302, c.getResponseCode());
      assertEquals("/elsewhere", c.getHeaderField("Location"));
      c = get(server.mp, "/turn/page.html?error", null);
      assertEquals(404, c.getResponseCode());
      assertTrue(body(c).contains("gone away"));
      // on a reply that no one has written to yet
      pipe p = new pipe(null);
      p.sendError(404, "gone away");
      assertTrue(p.repos.toString().contains("gone away"));
   }

   @Test
   public void cgi() throws Exception {
      HttpURLConnection c = get(server.mp, "/cgi/more?a=b", null);
      c.setRequestProperty("X-Test", "yes");
      c.setDoOutput(true);
      c.getOutputStream().write("hello".getBytes());
      assertEquals(200, c.getResponseCode());
      assertEquals("/cgi", c.getHeaderField("X-Script"));
      // Expected fields: gateway version, method, path info, query, content length, the X-Test
      // header, then the request body.
      assertEquals("CGI/1.1 POST /more a=b 5 yes\nhello", body(c));
      // The queries gone and away are expected to make the script answer 410 and a redirect whose
      // Location comes back absolute.
      assertEquals(410, get(server.mp, "/cgi?gone", null).getResponseCode());
      c = get(server.mp, "/cgi?away", null);
      assertEquals(302, c.getResponseCode());
      assertEquals("http://localhost/elsewhere", c.getHeaderField("Location"));
      assertEquals("/cgi-bin/env.cgi", get(server.mp, "/cgi-bin/env.cgi", null).getHeaderField("X-Script"));
      assertEquals(404, get(server.mp, "/cgi-bin/none.cgi", null).getResponseCode());
      // a file whose type has an interpreter
      admin(server.ap, "action=editmimetype&mime=newext&ext=cgi&mtype=text/plain&filter=&interpreter=sh&icon=");
      // With sh as the interpreter, /env.cgi under public runs as a script: GET, empty path info,
      // query q, and no length or header.
      assertEquals("CGI/1.1 GET  q  \n", page("/env.cgi?q"));
   }
}
