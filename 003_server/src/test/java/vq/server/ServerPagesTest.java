/*
 * Runs a server process on a temporary site with the test aliases and drives its control centre
 * over HTTP. cc() posts a form and normalises line ends, and saved() forces Save settings and
 * returns the file. freePort() and listens() find ports and wait until they open or close. The
 * tests share one server, so each creates and removes what it uses; servers() also moves the
 * administration port and updates server.ap for the tests that follow.
 */
package vq.server;

import static org.junit.Assert.*;
import static vq.server.ServerTest.body;
import static vq.server.ServerTest.get;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The control centre's pages of the servers, their files, aliases, parameters, logs and hits, driven
 * with the pages' own form fields against the running server.
 */
public class ServerPagesTest {

   /**
    * One folder and one server serve the whole class; they are made once in start() and stopped in
    * end().
    */
   @ClassRule
   public static TemporaryFolder tmp = new TemporaryFolder();

   static File site;
   static ServerTest.Running server;

   @BeforeClass
   public static void start() throws Exception {
      site = tmp.newFolder();
      server = new ServerTest.Running(site, ServerTest.ALIASES, "", "");
   }

   @AfterClass
   public static void end() throws Exception {
      server.end();
   }

   /**
    * CRLF is turned into LF so that expected page and file text can be written with "\n".
    */
   static String cc(String form) throws IOException {
      return ServerTest.admin(server.ap, form).replace("\r\n", "\n");
   }

   // the configuration as Save settings writes it
   static String saved() throws IOException {
      // Saving first means the file holds what the server has in memory and not the last autosave.
      assertTrue(cc("action=savecfg").contains("Configuration saved"));
      return new String(Files.readAllBytes(new File(site, "vq/server/cfg/server.cfg").toPath()), StandardCharsets.ISO_8859_1).replace("\r\n", "\n");
   }

   static int freePort() throws IOException {
      // Port 0 makes the system pick a free port; the socket is closed on return so the server can
      // bind that port.
      try (ServerSocket s = new ServerSocket(0)) {
         return s.getLocalPort();
      }
   }

   // waits until the port takes connections, or refuses them
   static void listens(int port, boolean on) throws Exception {
      // Polls up to 50 times, 100 ms apart, about 5 seconds, before the final assertion.
      for (int t = 0; t < 50 && on != listens(port); t++)
         Thread.sleep(100);
      assertEquals(on, listens(port));
   }

   static boolean listens(int port) throws IOException {
      // A connection that succeeds means the port listens; ConnectException means it does not, and
      // other I/O errors pass to the caller.
      try (Socket s = new Socket("127.0.0.1", port)) {
         return true;
      } catch (ConnectException e) {
         return false;
      }
   }

   @Test
   public void servers() throws Exception {
      int port = freePort();
      // With on=on the new server starts at once, and the answer is the server list.
      String page = cc("server=newserver&action=editsettings&port=" + port + "&desc=Third&minthreads=1&maxthreads=4&on=on&button=Ok");
      assertTrue(page, page.contains("<td>Third</td>"));
      listens(port, true);
      // The new server's key is taken from its stop link, where & appears as &amp;.
      Matcher m = Pattern.compile("action=stop&amp;server=(server\\d+)&").matcher(page);
      assertTrue(m.find());
      String key = m.group(1);

      // Each row holds minthreads, maxthreads and the expected message: a maximum of 0, a maximum
      // below the minimum, and a value that is not a number.
      String[][] refused = {{"4", "0", "threads to zero"}, {"4", "3", "greater than or equal to the minimum"},
                            {"x", "4", "not valid numbers"}};
      for (String[] r : refused)
         assertTrue(cc("server=newserver&action=editsettings&port=" + freePort() + "&desc=Bad&minthreads=" + r[0]
                       + "&maxthreads=" + r[1] + "&on=on").contains(r[2]));
      assertFalse(cc("action=servers").contains("Bad"));

      cc("action=stop&server=" + key);
      listens(port, false);
      cc("action=start&server=" + key);
      listens(port, true);

      int port2 = freePort();
      // Saving a different port stops the old listener and opens the new one.
      cc("server=" + key + "&action=editsettings&port=" + port2 + "&desc=Third&minthreads=1&maxthreads=4&on=on");
      listens(port, false);
      listens(port2, true);
      // The saved record lists key, desc, port, minthreads, maxthreads and on in this order.
      assertTrue(saved().contains("key:" + key + ";\ndesc:Third;\nport:" + port2 + ";\nminthreads:1;\nmaxthreads:4;\non:true;"));

      assertTrue(cc("action=reqdelserver&server=" + key).contains("delete the server Third."));
      assertTrue(cc("action=confdelserver&server=" + key + "&button=Cancel").contains("<td>Third</td>"));
      assertFalse(cc("action=confdelserver&server=" + key + "&button=Delete").contains("Third"));
      listens(port2, false);
      assertFalse(saved().contains("desc:Third;"));

      // the administration server's own port: the browser is sent on to the new one
      int ap = freePort();
      HttpURLConnection c = get(server.ap, "/admin", "admin:admin");
      c.setDoOutput(true);
      // The form is posted on its own connection so that the response code and Location header can
      // be read from that exchange.
      c.getOutputStream().write(("server=admin&action=editsettings&port=" + ap + "&desc=Administration+server&minthreads=2&maxthreads=10").getBytes());
      assertEquals(302, c.getResponseCode());
      assertTrue(c.getHeaderField("Location").startsWith("http://localhost:" + ap + "/admin?action=configure&server=admin&"));
      // The old administration port closes; server.ap is updated so that cc() and end() use the
      // new one.
      listens(server.ap, false);
      server.ap = ap;
      assertTrue(cc("action=configure&server=admin").contains("<tr><td><center>" + ap + "</center></td>"));
      assertTrue(saved().contains("desc:Administration server;\nport:" + ap + ";"));
   }

   @Test
   public void files() throws Exception {
      // Pages show directories as absolute paths ending in a slash.
      String dir = site.getAbsolutePath() + "/";
      // "." lists the site root itself.
      String page = cc("server=main&action=showdir&dir=.");
      assertTrue(page, page.contains("<h1>Main server: " + dir + "</h1>"));
      assertTrue(page.contains("action=showdir&amp;dir=" + dir + "public/\"><img src=\"vq/server/icons/open.gif\" width=20 height=20 border=0>public</a>"));
      // The root alias "/" appears beside the root directory, readable by anyone.
      assertTrue(page.contains("&amp;service=/&amp;action=showalias&amp;frdir=" + dir + "\">/</a></td>\n<td>Anyone</td>"));

      assertTrue(cc("server=main&action=showdir&dir=none&button=Goto").contains("The directory you entered cannot be listed."));
      // With Goto, a relative name is resolved from the site root.
      page = cc("server=main&action=showdir&dir=public&button=Goto");
      assertTrue(page.contains("<h1>Main server: " + dir + "public/</h1>"));
      assertTrue(page.contains("action=showdir&amp;dir=" + dir + "\"><img src=\"vq/server/icons/open.gif\" width=20 height=20 border=0>Parent directory"));
      // The link the listing offers for creating an alias from public/index.html; on the page its
      // & appears as &amp;.
      String from = "action=newalias&path=" + dir + "public/index.html&frdir=" + dir + "public/";
      assertTrue(page.contains(from.replace("&", "&amp;")));

      // a new alias from the file
      page = cc("server=main&" + from);
      assertTrue(page.contains("<input name=path type=TEXT size=60 align=left value=\"" + dir + "public/index.html\">"));
      // service=/newalias creates the alias; /start then serves the file byte for byte.
      cc("server=main&service=/newalias&action=editalias&frdir=" + dir + "public/&uri=/start&path=" + dir
         + "public/index.html&type=Serve+file&filter=&aclread=anyone&aclwrite=admin&button=Ok");
      HttpURLConnection c = get(server.mp, "/start", null);
      assertEquals(200, c.getResponseCode());
      assertEquals(ServerTest.file("public/index.html"), body(c));
      assertTrue(saved().contains("/start:\npath:" + dir + "public/index.html;\n"));
   }

   @Test
   public void aliases() throws Exception {
      String page = cc("server=main&action=showaliases");
      assertTrue(page.contains("<tr><td>/echo</td>\n<td>Run Java servlet<br>\nvq.server.EchoServlet</td>"));
      String form = "server=main&service=/newalias&action=editalias&path=public&type=Serve+file&deffile=index.html"
                  + "&filter=&aclread=anyone&aclwrite=admin&button=Ok";
      // An alias to a directory is listed with a trailing slash.
      assertTrue(cc(form + "&uri=/docs").contains("<tr><td>/docs/</td>"));
      assertEquals(200, get(server.mp, "/docs/", null).getResponseCode());
      assertTrue(cc(form + "&uri=/docs").contains("That alias is already in use"));
      assertTrue(cc(form + "&uri=/newalias").contains("You can't use <i>/newalias</i> as an alias"));
      // Only one /docs/ row remains after the refused attempts.
      assertEquals(1, cc("server=main&action=showaliases").split("<tr><td>/docs/</td>").length - 1);
      // A name without a leading slash is read as /newalias and refused in the same way.
      assertTrue(cc(form.replace("path=public", "path=public/index.html") + "&uri=newalias").contains("You can't use <i>/newalias</i> as an alias"));
      // a colon in the real name is kept
      Files.write(new File(site, "a:b.html").toPath(), "ab".getBytes());
      cc(form.replace("path=public", "path=a:b.html") + "&uri=/ab");
      assertEquals("ab", body(get(server.mp, "/ab", null)));

      // Editing /docs/ with uri /d2 renames the alias; with aclread admin, a request without
      // credentials gets 401.
      page = cc("server=main&service=/docs/&action=editalias&uri=/d2&path=public/&deffile=other.html&type=Serve+file"
                + "&filter=vq.server.ShtmlParser&allowdir=on&aclread=admin&aclwrite=anyone");
      assertTrue(page.contains("<tr><td>/d2/</td>") && !page.contains("<tr><td>/docs/</td>"));
      assertEquals(401, get(server.mp, "/d2/", null).getResponseCode());
      assertTrue(saved().contains("/d2/:\npath:public/;\ndeffile:other.html;\ntype:3;\nfilter:vq.server.ShtmlParser;\n"
                                  + "allowdirlist:true;\npreload:false;\nnd:false;\naclread:admin;\naclwrite:anyone;\n"));

      // "New ACL" makes the ACL and shows its page
      page = cc("server=main&service=/d2/&action=editalias&uri=/d2/&path=public/&deffile=other.html&type=Serve+file"
                + "&filter=&aclread=newacl&aclwrite=anyone");
      // The new ACL's key is read from the hidden field on its settings page.
      Matcher m = Pattern.compile("<input name=\"acl\" type=\"HIDDEN\" value=\"(acl\\d+)\">").matcher(page);
      assertTrue(page, page.contains("Read ACL for /d2/") && m.find());
      assertTrue(cc("server=main&service=/d2/&action=showalias").contains("<option selected value=" + m.group(1) + ">Read ACL for /d2/"));

      // a servlet: the action, then initialise now, never destroy, initialise on startup, destroy now
      String servlet = "server=main&action=editalias&uri=/e2&path=vq.server.EchoServlet&type=Run+Java+servlet&aclread=anyone";
      // service=/newalias creates /e2, and the answer shows the servlet type selected.
      assertTrue(cc(servlet + "&service=/newalias").contains("<option selected>Run Java servlet"));
      cc(servlet + "&service=/e2&load=on&nd=on&preload=on");
      // server.await waits for the given text to appear in the log the given number of times.
      server.await("/e2: init", 1);
      // A loaded servlet's page offers unload; after the unload, it offers load.
      assertTrue(cc("server=main&service=/e2&action=showalias").contains("<input name=unload type=\"CHECKBOX\" align=left>"));
      assertTrue(saved().contains("/e2:\npath:vq.server.EchoServlet;\ndeffile:index.html;\ntype:1;\nfilter:;\n"
                                  + "allowdirlist:false;\npreload:true;\nnd:true;\n"));
      cc(servlet + "&service=/e2&unload=on");
      server.await("/e2: destroy", 1);
      assertTrue(cc("server=main&service=/e2&action=showalias").contains("<input name=load type=\"CHECKBOX\" align=left>"));

      // Deletion needs a confirmation; Cancel keeps the alias and Delete removes it from both the
      // list and the file.
      assertTrue(cc("server=main&service=/e2&action=reqdelalias").contains("delete the alias <i>/e2</i>."));
      assertTrue(cc("server=main&service=/e2&action=confdelalias&button=Cancel").contains("<tr><td>/e2</td>"));
      assertFalse(cc("server=main&service=/e2&action=confdelalias&button=Delete").contains("<tr><td>/e2</td>"));
      assertFalse(saved().contains("/e2:"));
   }

   @Test
   public void parameters() throws Exception {
      String p = "server=main&service=/echo&action=";
      assertTrue(cc(p + "showparameters").contains("<option value=\"greeting\">greeting=hello"));
      // The New parameter form carries "newpar" as the parameter; updateparameter with that value
      // adds a new one.
      assertTrue(cc(p + "New+parameter").contains("<input name=parameter type=HIDDEN value=\"newpar\">"));
      String page = cc(p + "updateparameter&parameter=newpar&name=more&value=1");
      assertTrue(page.contains("greeting=hello\n<option value=\"more\">more=1"));
      // "+" decodes to a space, which counts as no name.
      assertTrue(cc(p + "updateparameter&parameter=newpar&name=+&value=1").contains("A parameter must have a name"));
      // Renaming more to greeting is refused because greeting already exists on this alias.
      assertTrue(cc(p + "updateparameter&parameter=more&name=greeting&value=1").contains("already has a parameter with that name"));
      assertTrue(cc(p + "Edit+parameter&parameter=greeting").contains("<input name=value type=TEXT size=50 align=left value=\"hello\">"));
      assertTrue(cc(p + "updateparameter&parameter=greeting&name=greeting&value=hi").contains("greeting=hi"));
      // The servlet answers with the new greeting; "extra" was not sent, so it prints null.
      assertEquals("hi a null", body(get(server.mp, "/echo?name=a", null)));

      assertTrue(cc(p + "Delete+parameter&parameter=more").contains("delete the parameter <i>more</i>."));
      assertFalse(cc(p + "Delete&parameter=more").contains("more=1"));
      assertTrue(saved().contains("/echo:\npath:vq.server.EchoServlet;\n") && saved().contains("parameters:\ngreeting:hi;\n;\n"));

      // Re-initialising destroys the servlet and starts it again, so a second init follows the
      // destroy.
      server.await("/echo: init", 1);
      assertTrue(cc(p + "Re-initialise+this+servlet").contains("value=\"Re-initialise this servlet\""));
      server.await("/echo: destroy", 1);
      server.await("/echo: init", 2);
   }

   @Test
   public void logsAndHits() throws Exception {
      int mp = server.mp;
      String files = "&errorlogfile=vq/server/logs/error" + mp + ".log&hitfile=vq/server/logs/hits" + mp + ".log"
                   + "&servletlogfile=vq/server/logs/servlet" + mp + ".log";
      // Without the access log fields the form is refused.
      assertTrue(cc("server=main&action=editlogsettings" + files).contains("did not understand"));
      cc("server=main&action=editlogsettings&logaccess=on&accesslogfile=vq/server/logs/acc.log&logcounts=on&logreferers=on" + files);
      assertTrue(cc("server=main&action=showlogsettings").contains("<input name=accesslogfile type=text size=50 value=vq/server/logs/acc.log>"));
      // Two requests with the same Referer give a count of 2 for both the page and the referer.
      for (int i = 0; i < 2; i++) {
         HttpURLConnection c = get(mp, "/index.html", null);
         c.setRequestProperty("Referer", "http://127.0.0.1/from");
         assertEquals(200, c.getResponseCode());
      }
      String hit = "/index.html</a></td><td align=right>2</td>";   // counted just after the reply
      for (int t = 0; t < 30 && !cc("server=main&action=showhits").contains(hit); t++)
         Thread.sleep(100);
      assertTrue(cc("server=main&action=showhits").contains(hit));
      String page = cc("server=main&hit=/index.html");
      assertTrue(page.contains("<p>Hits: 2</p>") && page.contains("<tr><td>http://127.0.0.1/from</td><td align=right>2</td></tr>"));
      // Asking for a page with no hits gives the not-found message.
      assertTrue(cc("server=main&hit=/none").contains("The hit you selected could not be found."));
      // The directory listing links each file that has hits to its hit page.
      assertTrue(cc("server=main&action=showdir&dir=public").contains("&amp;hit=/index.html&amp;"));

      File log = new File(site, "vq/server/logs/acc.log");   // written out once a second
      for (int t = 0; t < 30 && !new String(Files.readAllBytes(log.toPath())).contains("GET /index.html HTTP/1.1 200"); t++)
         Thread.sleep(100);
      assertTrue(new String(Files.readAllBytes(log.toPath())).contains("GET /index.html HTTP/1.1 200"));
      // logerrors and logservlet were not sent, so they are saved as false, while their file names
      // are kept.
      assertTrue(saved().contains("logaccess:true;\naccesslogfile:vq/server/logs/acc.log;\nlogerrors:false;\n"
                                  + "errorlogfile:vq/server/logs/error" + mp + ".log;\nlogservlet:false;\n"
                                  + "servletlogfile:vq/server/logs/servlet" + mp + ".log;\nlogcounts:true;\nlogreferers:true;\n"));
   }
}
