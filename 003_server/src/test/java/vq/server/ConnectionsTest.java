package vq.server;

import static org.junit.Assert.*;
import static vq.server.ServerTest.admin;
import static vq.server.ServerTest.body;
import static vq.server.ServerTest.get;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sessions, kept connections, the transaction timeout, the thread limit and the logs of the running
 * server; its site keeps connections 1 second, drops a request after 2 and runs the main server with
 * 1 to 2 threads.
 */
public class ConnectionsTest {

   @ClassRule
   public static TemporaryFolder tmp = new TemporaryFolder();

   static final String SESS = "/sess:\npath:vq.server.SessionServlet;\ntype:1;\naclread:anyone;\n;\n";

   static File site;
   static ServerTest.Running server;

   @BeforeClass
   public static void start() throws Exception {
      site = tmp.newFolder();
      Path cfg = new File(site, "vq/server/cfg/server.cfg").toPath();
      Files.createDirectories(cfg.getParent());
      String s = new String(Files.readAllBytes(new File("website/vq/server/cfg/server.cfg").toPath()), StandardCharsets.ISO_8859_1);
      s = s.replace("keeptime:300;", "keeptime:1;").replace("disconnecttime:300;", "disconnecttime:2;");
      int i = s.indexOf("minthreads:", s.indexOf("key:main;"));
      s = s.substring(0, i) + "minthreads:1;\nmaxthreads:2;" + s.substring(s.indexOf('\n', s.indexOf("maxthreads:", i)));
      Files.write(cfg, s.getBytes(StandardCharsets.ISO_8859_1));
      server = new ServerTest.Running(site, SESS, "", "");
   }

   @AfterClass
   public static void end() throws Exception {
      server.end();
   }

   // the answer of the session servlet to a request with the session cookie
   static String sess(int port, String id, String query) throws IOException {
      HttpURLConnection c = get(port, "/sess" + query, null);
      c.setRequestProperty("Cookie", "sessionid=" + id);
      return body(c);
   }

   // the session id of a new session, checked against the cookie that carries it
   static String newsession(int port) throws IOException {
      HttpURLConnection c = get(port, "/sess", null);
      assertEquals("1", body(c));
      String cookie = c.getHeaderField("Set-Cookie");
      assertTrue(cookie, cookie.matches("sessionid=session\\d+[0-9a-f]{32}; path=/"));
      return cookie.substring(10, cookie.indexOf(';'));
   }

   static String text(File f) throws IOException {
      return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1) : "";
   }

   // waits until the file exists or not, or, with a text, holds it
   static void await(File f, boolean exists, String text) throws Exception {
      for (int t = 0; t < 50 && (f.exists() != exists || text != null && !text(f).contains(text)); t++)
         Thread.sleep(100);
      assertEquals(f.getPath(), exists, f.exists());
      if (text != null) assertTrue(text(f), text(f).contains(text));
   }

   // sends a request line with a Host header on s and returns the reply's head, its body read
   static String reply(Socket s, String line) throws IOException {
      s.getOutputStream().write((line + "\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
      InputStream in = s.getInputStream();
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      while (!b.toString("ISO-8859-1").endsWith("\r\n\r\n"))
         b.write(in.read());
      String head = b.toString("ISO-8859-1");
      int i = head.indexOf("Content-Length: ") + 16;
      in.readNBytes(Integer.parseInt(head.substring(i, head.indexOf('\r', i))));
      return head;
   }

   @Test
   public void sessions() throws Exception {
      String id = newsession(server.mp);
      assertEquals("2", sess(server.mp, id, ""));
      assertEquals("none", sess(server.mp, "session99unknown", "?create=no"));

      // past sessioncache the values go to vq/server/sessions and come back on the next request
      File saved = new File(site, "vq/server/sessions/" + id);
      admin(server.ap, "action=editst&sessionon=on&sessionpersist=on&sessiontimeout=30&sessioncache=0");
      await(saved, true, null);
      assertEquals("3", sess(server.mp, id, ""));

      // a session unused for sessiontimeout minutes (here 0) is dropped
      admin(server.ap, "action=editst&sessionon=on&sessionpersist=on&sessiontimeout=0&sessioncache=50");
      await(saved, false, null);
      assertEquals("none", sess(server.mp, id, "?create=no"));
      admin(server.ap, "action=editst&sessionon=on&sessionpersist=on&sessiontimeout=30&sessioncache=50");
   }

   // a session whose values cannot be written to its file keeps them in memory
   @Test
   public void unsavedSessionKeepsValues() throws Exception {
      String id = newsession(server.mp);
      assertEquals("2", sess(server.mp, id, "?keep"));
      admin(server.ap, "action=editst&sessionon=on&sessionpersist=on&sessiontimeout=30&sessioncache=0");
      await(new File(site, "vq/server/sessions/" + id + ".new"), true, null);
      assertEquals("3", sess(server.mp, id, ""));
      admin(server.ap, "action=editst&sessionon=on&sessionpersist=on&sessiontimeout=30&sessioncache=50");
   }

   // a value that listens is told when it is bound to a session and when it is removed
   @Test
   public void bindingListener() {
      StringBuffer told = new StringBuffer();
      session s = new session();
      s.putValue("l", new HttpSessionBindingListener() {
         public void valueBound(HttpSessionBindingEvent e) { told.append("bound " + e.getName() + ";"); }
         public void valueUnbound(HttpSessionBindingEvent e) { told.append("unbound " + e.getName() + ";"); }
      });
      s.removeValue("l");
      assertEquals("bound l;unbound l;", told.toString());
   }

   @Test
   public void sessionsSurviveRestart() throws Exception {
      File site2 = tmp.newFolder();
      ServerTest.Running s = new ServerTest.Running(site2, SESS, "", "");
      String id;
      try {
         id = newsession(s.mp);
         // saved here, so that only the next value is new at shutdown
         assertTrue(admin(s.ap, "action=savecfg").contains("Configuration saved"));
         assertEquals("2", sess(s.mp, id, ""));
         stop.main(new String[] {"-ap:" + s.ap});
         assertTrue(s.p.waitFor(20, TimeUnit.SECONDS));
      } finally {
         s.end();
      }
      s = new ServerTest.Running(site2, "", "", "");
      try {
         assertEquals("3", sess(s.mp, id, ""));
      } finally {
         s.end();
      }
   }

   @Test
   public void keepAliveAndTimeout() throws Exception {
      try (Socket s = new Socket("127.0.0.1", server.mp)) {
         s.setSoTimeout(5000);
         for (int i = 0; i < 2; i++)
            assertTrue(reply(s, "GET /index.html HTTP/1.1").contains("Connection: keep-alive\r\n"));
         long t = System.currentTimeMillis();
         assertEquals(-1, s.getInputStream().read());   // after keeptime
         assertTrue(System.currentTimeMillis() - t >= 800);
      }
      try (Socket s = new Socket("127.0.0.1", server.mp)) {
         s.setSoTimeout(5000);
         assertTrue(reply(s, "GET /index.html HTTP/1.0").contains("Connection: close\r\n"));
         assertEquals(-1, s.getInputStream().read());
      }
      // a request unfinished after disconnecttime loses its connection
      try (Socket s = new Socket("127.0.0.1", server.mp)) {
         s.setSoTimeout(5000);
         s.getOutputStream().write("GET /index.html HTTP/1.1\r\n".getBytes());
         assertEquals(-1, s.getInputStream().read());
      }
   }

   @Test
   public void maxThreads() throws Exception {
      Thread.sleep(1500);   // connections kept from other tests count until keeptime has passed
      try (Socket a = new Socket("127.0.0.1", server.mp);
           Socket b = new Socket("127.0.0.1", server.mp);
           Socket c = new Socket("127.0.0.1", server.mp)) {
         a.getOutputStream().write("GET /index.html HTTP/1.0\r\n".getBytes());
         b.getOutputStream().write("GET /index.html HTTP/1.0\r\n".getBytes());
         Thread.sleep(300);
         c.getOutputStream().write("GET /index.html HTTP/1.0\r\n\r\n".getBytes());
         c.setSoTimeout(700);
         try {
            c.getInputStream().read();
            fail("a third connection served past maxthreads");
         } catch (SocketTimeoutException e) { }
         a.getOutputStream().write("\r\n".getBytes());
         c.setSoTimeout(5000);
         assertEquals('H', c.getInputStream().read());
      }
   }

   @Test
   public void logs() throws Exception {
      assertEquals(200, get(server.mp, "/index.html", null).getResponseCode());
      assertEquals(404, get(server.mp, "/none.html", null).getResponseCode());
      File access = new File(site, "vq/server/logs/access" + server.mp + ".log");
      File error = new File(site, "vq/server/logs/error" + server.mp + ".log");
      await(access, true, "GET /index.html HTTP/1.1 200");
      await(error, true, "GET /none.html HTTP/1.1 404 File not found");
      assertFalse(text(access).contains("/none.html"));   // errors go to the error log only

      // Reset logs moves each log to its name with the log count as suffix and starts it again
      assertTrue(admin(server.ap, "action=resetlogs").contains("Log files reset"));
      assertTrue(text(new File(site, "vq/server/logs/access" + server.mp + ".000")).contains("GET /index.html"));
      assertTrue(text(new File(site, "vq/server/logs/error" + server.mp + ".000")).contains("GET /none.html"));
      assertFalse(text(access).contains("GET /index.html"));
      // a new log is named after its type and port
      assertEquals("vq/server/logs/access" + server.mp + ".log", new log("access", server.mp).fname);
   }
}
