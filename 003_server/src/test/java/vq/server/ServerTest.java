/*
 * End-to-end tests that launch the server as a separate Java process in a temporary copy of
 * website/, with its configuration edited to add test aliases. They drive it through HTTP requests
 * and typed console commands. Running copies the site, patches server.cfg, picks two loopback
 * ports, starts the process and collects its merged output, which await polls for expected lines.
 * One shared Running is created before the class and ended after it; tests that change ports, shut
 * servers down or need another folder start their own. ServletsTest reuses the static helpers get,
 * body and admin.
 */
package vq.server;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the server as its users do, "vq.server.console -console -nogui" in a copy of website/, on
 * free loopback ports, and talks to it over HTTP and its console.
 */
public class ServerTest {

   /**
    * One temporary folder for the whole class; each newFolder call gives a fresh, empty directory
    * to hold a site.
    */
   @ClassRule
   public static TemporaryFolder tmp = new TemporaryFolder();

   // aliases the tests add to the main server
   static final String ALIASES =
        "/echo:\npath:vq.server.EchoServlet;\ntype:1;\naclread:anyone;\n"
      + "parameters:\ngreeting:hello;\n;\n;\n"
      + "/go:\npath:http\\://localhost/there;\ntype:2;\naclread:anyone;\n;\n";

   /**
    * Shared server started by start and stopped by end; tests that would disturb it create their
    * own Running instead.
    */
   static Running server;

   /**
    * A server process with its console output collected.
    */
   static class Running {
      Process p;
      /**
       * A StringBuffer, because the reader thread appends to it while test threads search it
       * through count.
       */
      StringBuffer out = new StringBuffer();
      /**
       * ap is the port given with -ap: and used for /admin, mp the port given with -mp: and used
       * for the site.
       */
      int ap, mp;

      /**
       * A fresh temporary site with the default test aliases and no added ACLs or users, run in
       * the site itself.
       */
      Running() throws Exception {
         this(tmp.newFolder(), ALIASES, "", "");
      }

      Running(File site, String aliases, String acls, String users) throws Exception {
         this(site, aliases, acls, users, null);
      }

      // in site, a copy of website/ with the aliases added to the main server's, the ACLs and the users to theirs;
      // with a folder given, started there with -wd: naming the site
      Running(File site, String aliases, String acls, String users, File dir) throws Exception {
         // Files.walk lists each directory before its contents, and Files.copy of a directory
         // creates it empty, so parents exist before their children are copied. Existing files are
         // skipped, so a caller can put files such as server.cfg in place beforehand and they win
         // over website/.
         Path from = new File("website").toPath();
         try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>)files::iterator)
               if (!Files.exists(site.toPath().resolve(from.relativize(f))))
                  Files.copy(f, site.toPath().resolve(from.relativize(f)));
         }
         Path cfg = site.toPath().resolve("vq/server/cfg/server.cfg");
         // Read and written as ISO-8859-1 so every byte round-trips unchanged. Aliases go after
         // the first aliases: line that follows key:main;, the ACLs after the acls: line and the
         // users after the users: line.
         String s = new String(Files.readAllBytes(cfg), StandardCharsets.ISO_8859_1);
         s = insert(s, s.indexOf("aliases:", s.indexOf("key:main;")), aliases);
         // The +1 steps past the newline so that insert finds the end of the acls: line itself,
         // not of the line before it.
         s = insert(s, s.indexOf("\nacls:") + 1, acls);
         s = insert(s, s.indexOf("\nusers:") + 1, users);
         Files.write(cfg, s.getBytes(StandardCharsets.ISO_8859_1));

         // The sockets are closed before launch so the server can bind those ports itself.
         try (ServerSocket s1 = new ServerSocket(0); ServerSocket s2 = new ServerSocket(0)) {
            ap = s1.getLocalPort();
            mp = s2.getLocalPort();
         }
         // Uses the test's own JVM and class path. Without dir, a second -console takes the place
         // of -wd: and the process runs in the site; otherwise it runs in dir with -wd: naming the
         // site. Merging stderr lets await see all output.
         p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
               "vq.server.console", "-console", "-nogui", "-ap:" + ap, "-mp:" + mp, dir == null ? "-console" : "-wd:" + site)
            .directory(dir == null ? site : dir).redirectErrorStream(true).start();
         // Each byte is appended as one char. The loop ends at end of stream when the process
         // exits, and a read error only stops collection.
         new Thread(() -> {
            try (InputStream in = p.getInputStream()) {
               for (int c = in.read(); c != -1; c = in.read()) out.append((char)c);
            } catch (IOException e) { }
         }).start();
         // The constructor returns only once both listeners report they started, waiting up to
         // about 30 seconds for each.
         await(ap + ": started.", 1);
         await(mp + ": started.", 1);
      }

      // the text after the line that starts at or holds index at
      static String insert(String s, int at, String text) {
         // Example: s = "a\nb:\nc" with at = 2 (the b) gives i = 5, so text lands before c. If no
         // newline follows, i is 0 and text is put first.
         int i = s.indexOf('\n', at) + 1;
         return s.substring(0, i) + text + s.substring(i);
      }

      int count(String text) {
         int n = 0;
         // The search restarts one character after each match, so overlapping occurrences are
         // counted too.
         for (int i = out.indexOf(text); i != -1; i = out.indexOf(text, i + 1)) n++;
         return n;
      }

      // waits until the output holds the text n times
      void await(String text, int n) throws Exception {
         // Polls every 100 ms for at most 300 rounds, about 30 seconds, then fails with the whole
         // output in the message.
         for (int t = 0; t < 300 && count(text) < n; t++)
            Thread.sleep(100);
         assertTrue(text + " in:\n" + out, count(text) >= n);
      }

      void type(String line) throws IOException {
         OutputStream os = p.getOutputStream();
         // The trailing newline submits the line to the console; the platform charset is used.
         os.write((line + "\n").getBytes());
         os.flush();
      }

      void end() throws Exception {
         // Waits for exit so the process is gone before the caller goes on.
         p.destroy();
         p.waitFor();
      }
   }

   @BeforeClass
   public static void start() throws Exception {
      server = new Running();
   }

   @AfterClass
   public static void end() throws Exception {
      server.end();
   }

   /**
    * Returns an unsent connection so callers can still set the method, headers or a body.
    * Redirects are not followed, so a 302 and its Location stay visible. user is "name:password",
    * sent as Basic authentication.
    */
   static HttpURLConnection get(int port, String path, String user) throws IOException {
      HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + port + path).openConnection();
      c.setInstanceFollowRedirects(false);
      if (user != null)
         c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes()));
      return c;
   }

   static String body(HttpURLConnection c) throws IOException {
      // Replies of 400 and above carry their body on the error stream; getResponseCode sends the
      // request first if needed.
      try (InputStream in = (c.getResponseCode() < 400) ? c.getInputStream() : c.getErrorStream()) {
         return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
      }
   }

   static String file(String name) throws IOException {
      // Reads the unmodified website/ folder, whose files match the copies that were not edited.
      return new String(Files.readAllBytes(new File("website", name).toPath()), StandardCharsets.ISO_8859_1);
   }

   // posts the form fields to the control centre as the administrator and returns the page
   static String admin(int port, String form) throws IOException {
      HttpURLConnection c = get(port, "/admin", "admin:admin");
      // Writing a request body makes HttpURLConnection send a POST.
      c.setDoOutput(true);
      c.getOutputStream().write(form.getBytes());
      return body(c);
   }

   @Test
   public void servesIndex() throws Exception {
      HttpURLConnection c = get(server.mp, "/", null);
      assertEquals(200, c.getResponseCode());
      assertEquals("text/html", c.getContentType());
      assertEquals(file("public/index.html"), body(c));
   }

   @Test
   public void missingFile() throws Exception {
      HttpURLConnection c = get(server.mp, "/none.html", null);
      assertEquals(404, c.getResponseCode());
      assertEquals(file("vq/server/msg/filenotfound.html"), body(c));
   }

   @Test
   public void adminNeedsLogin() throws Exception {
      HttpURLConnection c = get(server.ap, "/admin", null);
      assertEquals(401, c.getResponseCode());
      assertTrue(c.getHeaderField("WWW-Authenticate").startsWith("Basic"));
      assertEquals(401, get(server.ap, "/admin", "admin:wrong").getResponseCode());
      c = get(server.ap, "/admin?action=servers", "admin:admin");
      assertEquals(200, c.getResponseCode());
      String page = body(c);
      // Logs in with the administrator credentials that admin also uses.
      assertTrue(page, page.contains("Control Centre") && page.contains("Main server"));
   }

   @Test
   public void redirectAlias() throws Exception {
      // The redirect alias appends the request's query to its target.
      HttpURLConnection c = get(server.mp, "/go?a=1", null);
      assertEquals(302, c.getResponseCode());
      assertEquals("http://localhost/there?a=1", c.getHeaderField("Location"));
   }

   @Test
   public void servletAlias() throws Exception {
      HttpURLConnection c = get(server.mp, "/echo?extra=2", null);
      c.setDoOutput(true);
      // The decoded form field (+ becomes a space, %21 becomes !) is expected to appear between
      // the alias parameter greeting and the query parameter extra.
      c.getOutputStream().write("name=a+b%21".getBytes());
      assertEquals(200, c.getResponseCode());
      assertEquals("hello a b! 2", body(c));
   }

   @Test
   public void consoleKeys() throws Exception {
      File site = tmp.newFolder();
      Running s = new Running(site, ALIASES, "", "");
      try {
         // An empty line shows the menu again; startup printed it once, so two copies are awaited.
         s.type("");
         s.await("Enter Redisplay this menu", 2);
         // With -nogui the menu offers no GUI window entry.
         assertEquals(0, s.count("Show GUI window"));
         // Typing a server's port shuts it down, and typing it again restarts it, hence the second
         // "started." line.
         s.type(String.valueOf(s.mp));
         s.await(s.mp + ": shut down.", 1);
         try {
            get(s.mp, "/", null).getResponseCode();
            fail("main server still answers");
         } catch (ConnectException e) { }
         s.type(String.valueOf(s.mp));
         s.await(s.mp + ": started.", 2);
         assertEquals(200, get(s.mp, "/", null).getResponseCode());
         // D: hits show on the console only once it is switched on (the GET above is logged
         // just after its reply, so give it that time first)
         Thread.sleep(500);
         // The empty line redisplays the menu, whose D entry now reads Yes.
         s.type("d");
         s.type("");
         s.await("Display connections on console          Yes", 1);
         assertEquals(200, get(s.mp, "/", null).getResponseCode());
         s.await(s.mp + ": GET / HTTP/1.1", 1);
         // Exactly one logged GET shows that the request sent before D was not logged.
         assertEquals(1, s.count(s.mp + ": GET / HTTP/1.1"));
         // AP moves the administration server to the new port
         int np;
         try (ServerSocket free = new ServerSocket(0)) {
            np = free.getLocalPort();
         }
         s.type("ap");
         s.type(String.valueOf(np));
         s.await(np + ": started.", 1);
         assertEquals(200, get(np, "/admin?action=servers", "admin:admin").getResponseCode());
         try {
            get(s.ap, "/admin", null).getResponseCode();
            fail("old administration port still answers");
         } catch (ConnectException e) { }
         // refusals: a port that is not a number, a server that does not exist, G without a licence that allows it
         s.type("ap");
         s.type("abc");
         s.await("Unable to parse port number: ", 1);
         s.type("1");
         s.await("can't find that server.", 1);
         s.type("g");
         s.await("can't understand that command: ", 1);
         // x shuts everything down; the console settings it changed must then be found saved in
         // server.cfg.
         s.type("x");
         assertTrue(s.p.waitFor(20, TimeUnit.SECONDS));
         s.await("shutdown completed", 1);
         String cfg = new String(Files.readAllBytes(site.toPath().resolve("vq/server/cfg/server.cfg")), StandardCharsets.ISO_8859_1);
         assertTrue(cfg, cfg.contains("consolesh:true;") && cfg.contains("port:" + np + ";"));
      } finally {
         s.end();
      }
   }

   // the control centre's Disconnect all closes a connection kept open on the main server
   @Test
   public void disconnectAll() throws Exception {
      // A raw HTTP/1.1 request keeps the connection open after the reply. Reading until the index
      // page ends makes sure the reply is complete before the admin action, and the final read
      // gives -1 only once the server closes the socket.
      try (Socket kept = new Socket("127.0.0.1", server.mp)) {
         // The 10-second timeout makes a connection that stays open fail the test instead of
         // hanging it.
         kept.setSoTimeout(10000);
         kept.getOutputStream().write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes());
         InputStream in = kept.getInputStream();
         String page = file("public/index.html");
         StringBuilder got = new StringBuilder();
         while (!got.toString().endsWith(page)) {
            int c = in.read();
            assertNotEquals(-1, c);
            got.append((char)c);
         }
         assertTrue(admin(server.ap, "action=killconnects").contains("All active connections have been closed."));
         assertEquals(-1, in.read());
      }
   }

   // started in another folder, the server reads the site that -wd: names
   @Test
   public void workingDirectory() throws Exception {
      // The second folder is the working directory, and the admin page answering shows the site
      // was read through -wd:.
      Running s = new Running(tmp.newFolder(), ALIASES, "", "", tmp.newFolder());
      try {
         assertEquals(200, get(s.ap, "/admin?action=servers", "admin:admin").getResponseCode());
      } finally {
         s.end();
      }
   }

   @Test
   public void stopCommand() throws Exception {
      Running s = new Running();
      try {
         // AP at the end of the console's input ends the console alone
         s.type("ap");
         s.await("Enter new port number", 1);
         // Closing stdin while the console waits for a port is end of input. The server must stay
         // up so that stop.main, given the admin port, can end it, and no exception may show in
         // the output.
         s.p.getOutputStream().close();
         stop.main(new String[] {"-ap:" + s.ap});
         assertTrue(s.p.waitFor(20, TimeUnit.SECONDS));
         s.await("shutdown completed", 1);
         assertEquals(0, s.count("Exception"));
      } finally {
         s.end();
      }
   }
}
