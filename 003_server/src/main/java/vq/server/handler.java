/*
 * Serves HTTP connections for an HttpServer, and the same object acts as the servlet request and
 * response. Each instance owns a thread that sleeps until it is given a socket, then loops over
 * the requests read from it. request() resets all per-request fields, parses the request line and
 * headers, checks the alias's ACL, and dispatches to servlet(), redirect(), file() or cgi();
 * finish() then writes whatever reply is still pending. Reply state (status, headers, length, body
 * stream) builds up in fields until writerepheader() sends the head, and it is sent at most once.
 * The server's idle and busy counts follow each handler through setstatus, under the lock on the
 * server's handlers list.
 */
package vq.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import vq.utils.klentry;
import vq.utils.kventry;
import vq.utils.kvlist;
import vq.utils.utils;
import vq.utils.vqis;
import vq.utils.vqos;

/**
 * One HTTP connection worker of an HttpServer. Its thread waits idle in the server's handlers list
 * until the listener hands it a socket, then serves the requests on that connection, keeping it
 * open between requests when the client asks for that. It is also the request and the response
 * the server hands to servlets.
 */
public class handler extends klentry implements Runnable, HttpServletRequest, vqrep {

   /**
    * Values setstatus counts against the server's idlec and busyc; a handler waiting on a kept
    * connection counts as busy.
    */
   static int idlest = 0;
   static int busyst = 1;
   static int keptst = 2;

   /**
    * Defaults of the settings kept in the httphandler block; they hold until rc reads other
    * values.
    */
   static String fileicon = "/vq/server/icons/new.gif";
   private static String sessioncookie = "sessionid";
   private static String dirlisttitle = "Directory ";

// From disk ----------------------------------------------------------------

   static void rc(vqis vq) throws IOException {
      // Reads name/value pairs until readname returns null. A known name replaces its setting; the
      // value of any other name is still read and dropped, so the stream stays lined up on the
      // next name.
      for (String name = vq.readname(); name != null; name = vq.readname()) {
         if (name.equals("fileicon"))      { fileicon      = vq.readvalue(); continue; }
         if (name.equals("sessioncookie")) { sessioncookie = vq.readvalue(); continue; }
         if (name.equals("dirlisttitle"))  { dirlisttitle  = vq.readvalue(); continue; }
         vq.readvalue();
      }
   }

// To disk ------------------------------------------------------------------

   static void sc(vqos vq) throws IOException {
      // Writes the three settings under the names rc recognizes, so a block written here reads
      // back into the same fields.
      vq.openblock("httphandler");
         vq.writefield("fileicon",      fileicon);
         vq.writefield("sessioncookie", sessioncookie);
         vq.writefield("dirlisttitle",  dirlisttitle);
      vq.closeblock();
   }

   /**
    * Feeds the three settings into the count in a fixed order, so equal settings give an equal
    * result.
    */
   static void vc(count crc) {
      crc.update(fileicon);
      crc.update(sessioncookie);
      crc.update(dirlisttitle);
   }

// Connection ---------------------------------------------------------------

   HttpServer tlistener;
   /**
    * Null while the thread waits for work; setsocket or the second constructor fills it, and run
    * clears it after each connection.
    */
   Socket socket = null;
   /**
    * False ends both run's loop and serve's request loop.
    */
   boolean alive = true;
   int status = -1;            // idlest, busyst, keptst, or -1 when counted nowhere
   /**
    * Set by serve just before each request is read.
    */
   long starttime = 0;
   /**
    * Wrap the socket for a whole connection, so on a kept connection the next request is read from
    * the same buffer and bytes read ahead are not lost.
    */
   InputStream bis;
   OutputStream bos;

   // the request in hand
   String reqtype, requri, reqprotocol, reqfile, reqquery;
   /**
    * Request headers in arrival order with duplicates kept; reqpars holds the query parameters
    * and, after readform, the form parameters.
    */
   kvlist reqheader, reqpars;
   /**
    * Set once readform has run for this request, so a POST body is parsed at most once.
    */
   boolean formread;
   sis reqis;
   Alias alias;
   User tuser;
   session tsession;
   Hashtable attributes;

   // its reply
   int repstatuscode, logcode;
   String repstatusstr, repmsg;
   kvlist repheader;
   /**
    * Body length for Content-Length; -1 means unknown, which makes writerepheader close the
    * connection after the reply.
    */
   long repcontlen;
   /**
    * repheaderwritten marks the head as sent; keep says whether serve reads another request on
    * this connection.
    */
   boolean repheaderwritten, keep;
   ServletOutputStream repos;
   PrintWriter repwriter;
   /**
    * Stream whose content finish copies out as the reply body; filters and CGI set it.
    */
   InputStream repis;

   /**
    * Counts the handler as idle and lists it before its thread starts, so the listener can hand it
    * a socket.
    */
   handler(HttpServer server) {
      tlistener = server;
      setstatus(idlest);
      synchronized (server.handlers) { server.handlers.add(this); }
      new Thread(this).start();
   }

   /**
    * The thread of a handler made with a socket finds socket set and serves it without waiting.
    */
   handler(HttpServer server, Socket s) throws IOException {
      tlistener = server;
      socket = s;
      setstatus(busyst);
      synchronized (server.handlers) { server.handlers.add(this); }
      new Thread(this).start();
   }

   /**
    * Marks the handler busy before waking it; notify reaches the wait in run, which waits on this
    * same monitor.
    */
   synchronized void setsocket(Socket s) throws IOException {
      socket = s;
      setstatus(busyst);
      notify();
   }

   int getstatus() {
      return status;
   }

   /**
    * Moves this handler from the server's idle or busy count to the other; kept connections count
    * as busy. A killed handler counts nowhere.
    */
   void setstatus(int st) {
      // The same lock guards the list and both counts, so run's check of idlec sees them agree.
      synchronized (tlistener.handlers) {
         // A killed handler turns any requested state into -1 and so never returns to a count.
         if (!alive) st = -1;
         // Example: idle to busy does idlec-- and busyc++; busy to kept changes nothing, since
         // both count as busy; -1 to idle only does idlec++.
         if (status == idlest) tlistener.idlec--;
         else if (status != -1) tlistener.busyc--;
         if (st == idlest) tlistener.idlec++;
         else if (st != -1) tlistener.busyc++;
         status = st;
      }
   }

   /**
    * Ends the thread; a connection in hand is closed. The server has taken it out of its list.
    */
   public void kill() {
      // Closing the socket makes a read blocked in serve fail, so that thread leaves serve; the
      // notify wakes a thread still waiting for a socket so it sees alive false.
      super.kill();
      alive = false;
      setstatus(-1);
      try {
         if (socket != null) socket.close();
      } catch (Exception e) { }
      synchronized (this) { notify(); }
   }

   public void run() {
      while (alive) {
         synchronized (this) {
            // The loop covers spurious wakeups and the notify from kill, which leaves socket null.
            while (alive && socket == null)
               try { wait(); } catch (InterruptedException e) { }
         }
         if (!alive) break;
         try {
            // An exception ends only this connection; the handler still goes back to waiting.
            serve();
         } catch (Exception e) { }
         try { socket.close(); } catch (Exception e) { }
         synchronized (this) {
            // Cleared under this monitor so that setsocket and the wait above agree on whether
            // work is in hand.
            socket = null;
            // more idle handlers than the server keeps: this one ends
            synchronized (tlistener.handlers) {
               // Example: with minthreads 2 and idlec already 2, this handler leaves the list and
               // alive false ends its loop, and setstatus then counts it nowhere; with idlec 1 it
               // becomes idle and waits.
               if (tlistener.idlec >= tlistener.minthreads) {
                  tlistener.handlers.remove(this);
                  alive = false;
               }
               setstatus(idlest);
            }
         }
      }
   }

   /**
    * Serves the requests of one connection. A kept connection waits up to console.keeptime
    * seconds for the next one.
    */
   void serve() throws IOException {
      // New buffers per connection; they are not closed here, since closing the socket in run ends
      // them.
      bis = new BufferedInputStream(socket.getInputStream());
      bos = new BufferedOutputStream(socket.getOutputStream());
      while (alive) {
         starttime = System.currentTimeMillis();
         // False means the client closed or sent a server command; returning lets run close the
         // socket.
         if (!request()) return;
         // Flushed before logging so the log follows the reply having gone out.
         bos.flush();
         tlistener.logaccess(this);
         if (!keep) return;
         // While waiting for the next request the handler counts as kept.
         setstatus(keptst);
         // keeptime seconds become a read timeout in milliseconds for the wait below.
         socket.setSoTimeout((int)console.keeptime * 1000);
         try {
            // Peeks one byte: -1 means the client closed, a timeout ends the connection, otherwise
            // reset pushes the byte back so request() reads the whole request line.
            bis.mark(1);
            if (bis.read() == -1) return;
            bis.reset();
         } catch (SocketTimeoutException e) {
            return;
         }
         // Timeout 0 means reads block without limit while a request is handled.
         socket.setSoTimeout(0);
         setstatus(busyst);
      }
   }

   // one line of the request head without its line end; null at the end of the stream
   String readln() throws IOException {
      return readln(bis);
   }

   // one line of the stream without its line end; null at its end
   String readln(InputStream in) throws IOException {
      // Ends a line at LF and drops every CR, mapping each byte to one char. Example: "GET /
      // HTTP/1.0\r\n" gives "GET / HTTP/1.0"; a bare "\r\n" gives "", and end of stream before any
      // byte gives null.
      StringBuffer b = new StringBuffer();
      int c = in.read();
      if (c == -1) return null;
      while (c != -1 && c != '\n') {
         if (c != '\r') b.append((char)c);
         c = in.read();
      }
      return b.toString();
   }

   /**
    * Reads one request and answers it. Returns false when there was none (the connection ended) or
    * it was a server command.
    */
   boolean request() throws IOException {
      // The handler is reused for every request on a connection and for later connections, so each
      // request starts from these defaults.
      reqtype = requri = reqfile = reqquery = null;
      reqprotocol = "HTTP/1.0";
      reqheader = new kvlist();
      reqpars = new kvlist();
      formread = false;
      reqis = null;
      alias = null;
      tuser = null;
      tsession = null;
      attributes = new Hashtable();
      repstatuscode = 200;
      repstatusstr = "OK";
      repmsg = "";
      logcode = console.vqlserve;
      repheader = new kvlist();
      repcontlen = -1;
      repheaderwritten = false;
      keep = false;
      repos = null;
      repwriter = null;
      repis = null;

      String line = readln();
      if (line == null) return false;
      // Server commands share the port with HTTP and are told apart by this prefix.
      if (line.startsWith("vqscmd")) {
         command(line);
         return false;
      }
      StringTokenizer st = new StringTokenizer(line, " ");
      // The request line must have two or three space-separated words; otherwise the whole line
      // becomes type, uri and file so the log shows it, and a 400 is sent.
      if (st.countTokens() < 2 || st.countTokens() > 3) {
         reqtype = requri = reqfile = line;
         error(400, "Bad request line");
         return true;
      }
      reqtype = st.nextToken();
      requri = st.nextToken();
      // Two words mean an HTTP/0.9 request, which has no headers and, in writerepheader, gets no
      // reply head.
      if (st.hasMoreTokens())
         reqprotocol = st.nextToken();
      else
         reqprotocol = "HTTP/0.9";
      if (!reqprotocol.equals("HTTP/0.9"))
         for (String h = readln(); h != null && h.length() > 0; h = readln()) {
            int i = h.indexOf(':');
            if (i > 0) reqheader.addData(h.substring(0, i).trim(), h.substring(i + 1).trim());
         }
      // HTTP/1.1 keeps the connection unless Connection is close, older versions only with
      // keep-alive, and a keeptime of 0 turns both off.
      String conn = reqheader.getValue("Connection");
      if (reqprotocol.equals("HTTP/1.1"))
         keep = !"close".equalsIgnoreCase(conn);
      else
         keep = "keep-alive".equalsIgnoreCase(conn);
      keep &= console.keeptime > 0;

      int q = requri.indexOf('?');
      reqfile = (q == -1) ? requri : requri.substring(0, q);
      try {
         // Plus signs become %2B first so that URLDecoder keeps a literal plus in the path instead
         // of a space; example: "/a+b%20c" gives "/a+b c". A bad escape throws
         // IllegalArgumentException and gets a 400.
         reqfile = URLDecoder.decode(reqfile.replace("+", "%2B"), StandardCharsets.ISO_8859_1);
         if (q != -1) {
            reqquery = requri.substring(q + 1);
            parse(reqquery);
         }
      } catch (IllegalArgumentException e) {
         error(400, "Bad URI");
         return true;
      }
      // Adding "/" also catches a path ending in "..": "/x/.." tests as "/x/../" and is refused.
      if (!reqfile.startsWith("/") || (reqfile + "/").indexOf("/../") != -1) {
         error(400, "Bad URI");
         return true;
      }

      alias = tlistener.getservice(reqfile);
      if (alias == null) {
         error(404, "No alias");
         return true;
      }
      // publishing a file asks for the write ACL, anything else for the read ACL
      Acl acl = (alias.type == Alias.SERVEFILE && reqtype.equals("PUT")) ? alias.wacl : alias.racl;
      // A null ACL leaves the alias open. Otherwise a user who fails to authenticate or is no
      // member gets the login reply, and the request counts as answered, so the connection may be
      // kept.
      if (acl != null) {
         tuser = authuser();
         if (tuser == null || !acl.isMember(tuser, true)) {
            tuser = null;
            login(acl);
            return true;
         }
      }
      // Each branch builds its reply in the fields; finish then completes whatever is still
      // unsent.
      if (alias.type == Alias.RUNSERVLET)
         servlet();
      else if (alias.type == Alias.REDIRECT)
         redirect();
      else if (alias.type == Alias.SERVEFILE)
         file();
      else if (alias.type == Alias.RUNCGI)
         cgi();
      else
         error(501, "Unknown alias type");
      finish();
      return true;
   }

   // adds the parameters of a query string or url-encoded form to reqpars
   void parse(String qs) {
      // Pairs are split at "&" and decoded; a pair without "=" gets an empty value and repeated
      // names stay separate entries. Example: "a=1&b&a=2" adds a=1, b="" and a=2.
      StringTokenizer st = new StringTokenizer(qs, "&");
      while (st.hasMoreTokens()) {
         String p = st.nextToken();
         int i = p.indexOf('=');
         if (i == -1)
            reqpars.addData(utils.qsDecode(p), "");
         else
            reqpars.addData(utils.qsDecode(p.substring(0, i)), utils.qsDecode(p.substring(i + 1)));
      }
   }

   // the parameters of a url-encoded POST body, read when a parameter is first asked for
   void readform() {
      if (formread) return;
      formread = true;
      String ct = getContentType();
      // Only a url-encoded POST is read here; any other body is left for the servlet to read.
      if (!"POST".equals(reqtype) || ct == null || !ct.toLowerCase().startsWith("application/x-www-form-urlencoded"))
         return;
      try {
         ByteArrayOutputStream b = new ByteArrayOutputStream();
         InputStream in = getInputStream();
         // Read through getInputStream, the same stream a servlet gets; on an exception the
         // parameters read so far remain.
         for (int c = in.read(); c != -1; c = in.read())
            b.write(c);
         parse(b.toString("ISO-8859-1"));
      } catch (Exception e) { }
   }

   /**
    * "vqscmd shutdown", as vq.server.stop sends it to the administration server, shuts the server
    * down like the console's X command. It is obeyed from this machine, or with the id and
    * password (user and pwd) of a member of the admin ACL.
    */
   void command(String line) throws IOException {
      // Anything but a shutdown command to the administration server is ignored, and request()
      // still returns false, so the connection closes.
      if (tlistener != console.adminserver || !line.startsWith("vqscmd shutdown"))
         return;
      // The loopback address alone is enough; from elsewhere the credentials follow the "?" as
      // query parameters.
      boolean ok = socket.getInetAddress().isLoopbackAddress();
      int q = line.indexOf('?');
      if (!ok && q != -1) {
         parse(line.substring(q + 1).trim());
         String id = reqpars.getValue("user");
         User u = (id == null) ? null : (User)console.users.getByID(id);
         Acl acl = (Acl)console.acls.get("admin");
         // Needs all four: a known user, an admin ACL, an equal password and membership.
         ok = u != null && acl != null && u.password.equals(reqpars.getValue("pwd")) && acl.isMember(u, true);
      }
      if (ok) {
         console.display(tlistener.port + ": shutdown command received.");
         console.running = false;
      }
   }

   /**
    * The user named by a Basic Authorization header, or else by the accesscode cookie UserLogin
    * sets, if the password matches; null otherwise.
    */
   User authuser() {
      // A header starting with "Basic " in any case wins; otherwise the accesscode cookie,
      // query-decoded, holds the same encoded "id:password".
      String s = reqheader.getValue("Authorization");
      try {
         if (s != null && s.regionMatches(true, 0, "Basic ", 0, 6))
            s = s.substring(6).trim();
         else
            s = utils.qsDecode(utils.getCookieAttr(reqheader.getValue("Cookie"), "accesscode"));
         if (s == null) return null;
         // Invalid base64 throws IllegalArgumentException, which gives null.
         s = new String(Base64.getDecoder().decode(s), StandardCharsets.ISO_8859_1);
      } catch (IllegalArgumentException e) {
         return null;
      }
      // Splits at the first colon, so a password may contain colons: "ann:x:y" gives id ann and
      // password "x:y".
      int i = s.indexOf(':');
      if (i == -1) return null;
      User u = (User)console.users.getByID(s.substring(0, i));
      if (u == null || !u.password.equals(s.substring(i + 1))) return null;
      // Each successful authentication counts as an access of the user.
      u.accesses++;
      u.lastaccess = System.currentTimeMillis();
      return u;
   }

   /**
    * Asks for a login to the ACL: its own login page when it has one (the redirect cookie brings
    * UserLogin back here), else the browser's.
    */
   void login(Acl acl) throws IOException {
      logcode = console.vqlerror;
      repmsg = "Not allowed by ACL " + acl.key;
      // The custom page goes out with the status still 200; the cookie keeps the encoded request
      // URI for UserLogin.
      if (acl.usecustom && !acl.loginfile.equals("")) {
         repheader.addData("Set-Cookie", "redirect=" + utils.qsEncode(requri) + "; path=/");
         sendfile((CacheEntry)console.cache.get(acl.loginfile), "text/html");
         return;
      }
      // Without a custom page the browser's own login is asked for, with the ACL's description as
      // realm.
      setStatus(401);
      repheader.setValue("WWW-Authenticate", "Basic realm=\"" + acl.desc + "\"");
      page(console.notallowed);
   }

// Alias types --------------------------------------------------------------

   void servlet() throws IOException {
      ServletInstance sti;
      try {
         // A ServletException here is answered like a servlet not found, with a 404.
         sti = tlistener.getsinst(reqfile);
      } catch (ServletException e) {
         sti = null;
      }
      if (sti == null) {
         error(404, "Servlet not found: " + alias.path);
         return;
      }
      logcode = console.vqlservlet;
      repmsg = "Servlet " + sti.cname;
      try {
         // The handler is passed as both request and response.
         sti.service(this, this);
      } catch (Exception e) {
         // Logged in full; error sends a 500 page, or only ends keep-alive when the servlet
         // already sent the head.
         tlistener.logservlet(console.vqlservlet, tlistener.port + ": servlet " + sti.cname + ": " + e, e);
         error(500, e.toString());
      }
   }

   void redirect() throws IOException {
      String loc = alias.path;
      // A key ending in "/" carries the rest of the path over. Example: key "/old/", path "/new/",
      // request "/old/a/b?x=1" gives "/new/a/b?x=1".
      if (alias.key.endsWith("/") && reqfile.length() > alias.key.length())
         loc += reqfile.substring(alias.key.length());
      if (reqquery != null)
         loc += "?" + reqquery;
      repmsg = "Redirect to " + loc;
      sendRedirect(loc);
   }

   void file() throws IOException {
      // A request shorter than the key, such as "/docs" for key "/docs/", is sent to the key
      // itself.
      if (reqfile.length() < alias.key.length()) {
         sendRedirect(alias.key);
         return;
      }
      String fname = alias.path;
      // A path ending in "/" maps the rest of the URI into that folder. Example: key "/docs/",
      // path "/srv/www/", request "/docs/a/b.html" gives "/srv/www/a/b.html".
      if (fname.endsWith("/"))
         fname += reqfile.substring(alias.key.length());
      // PUT comes before the existence checks, since it may create the file.
      if (reqtype.equals("PUT")) {
         put(fname);
         return;
      }
      CacheEntry ce = (CacheEntry)console.cache.get(fname);
      // A folder is first redirected to its slash form so relative links resolve; then its default
      // file is served, or else a listing when allowed, and otherwise the check below gives a 404.
      if (ce.exists && !ce.isfile) {
         if (!fname.endsWith("/")) {
            sendRedirect(reqfile + "/");
            return;
         }
         CacheEntry de = (CacheEntry)console.cache.get(fname + alias.deffile);
         if (!de.exists && alias.allowdirlist) {
            dirlist(ce.file);
            return;
         }
         fname += alias.deffile;
         ce = de;
      }
      if (!ce.exists || !ce.isfile) {
         error(404, "File not found: " + fname);
         return;
      }
      // Static files answer only GET, HEAD and POST.
      if (!reqtype.equals("GET") && !reqtype.equals("HEAD") && !reqtype.equals("POST")) {
         error(501, "Method not implemented: " + reqtype);
         return;
      }
      repmsg = "File " + fname;
      String mime = tlistener.getMimeType(fname);
      Filetype ft = (Filetype)console.filetypes.get(CacheEntry.getext(fname));
      // A file type with an interpreter runs the file as a CGI script. Example: interpreter "perl
      // -w" gives the command "perl", "-w", then the file's absolute path.
      if (ft != null && !ft.interpreter.equals("")) {
         StringTokenizer st = new StringTokenizer(ft.interpreter);
         String[] cmd = new String[st.countTokens() + 1];
         for (int i = 0; st.hasMoreTokens(); i++) cmd[i] = st.nextToken();
         cmd[cmd.length - 1] = ce.file.getAbsolutePath();
         runcgi(cmd, reqfile, null);
         return;
      }
      // The alias's filter wins over the file type's; each filterlist is parsed on first use and
      // then kept on the alias or file type.
      if (!alias.filter.equals("")) {
         if (alias.filterlist == null) alias.filterlist = new filterlist(alias.filter);
         filter(ce, mime, alias.filterlist);
         return;
      }
      if (ft != null && !ft.filter.equals("")) {
         if (ft.filterlist == null) ft.filterlist = new filterlist(ft.filter);
         filter(ce, mime, ft.filterlist);
         return;
      }
      // The date comes from the cache entry, not the file on disk.
      repheader.setValue("Last-Modified", console.httpformatter.format(new Date(ce.lm)));
      sendfile(ce, (mime == null) ? "application/octet-stream" : mime);
   }

   // writes the request body to the file (the write ACL was checked) and drops its cache entry;
   // 201 when it is new
   void put(String fname) throws IOException {
      File f = new File(fname);
      boolean existed = f.exists();
      // The file is created or truncated, and try-with-resources closes it on failure too.
      try (OutputStream os = new FileOutputStream(f)) {
         InputStream in = getInputStream();
         byte[] buf = new byte[4096];
         // The copy stops at the first read of 0 or fewer bytes.
         for (int n = in.read(buf); n > 0; n = in.read(buf))
            os.write(buf, 0, n);
      } catch (IOException e) {
         error(500, "Cannot publish " + fname + ": " + e);
         return;
      }
      // The cache entry is dropped so the next GET reads the new content.
      console.cache.remove(console.cache.get(fname));
      repmsg = "Published " + fname;
      // A replaced file keeps status 200; finish writes the empty reply either way.
      if (!existed) setStatus(201);
   }

   /**
    * Runs the filter servlets over the file: the file is the first one's request body, and each
    * one's reply, turned around in the pipe, is the next one's request. The last reply is sent.
    */
   void filter(CacheEntry ce, String mime, filterlist fl) throws IOException {
      pipe p = new pipe(this);
      // The file becomes the pipe's reply, so the first turnaround makes it the first servlet's
      // request body.
      p.setrepis(ce.getInputStream());
      p.repcontlen = ce.len;
      if (mime != null) p.setContentType(mime);
      for (klentry e = fl.first(); e != null; e = e.next()) {
         try {
            // A name starting with "/" is a servlet alias; any other name is a servlet class
            // looked up for this alias.
            ServletInstance si = e.key.startsWith("/") ? tlistener.getsinst(e.key)
                                                      : console.Servlets.getServlet(alias.key, e.key, alias);
            if (si == null) throw new ServletException("no such servlet");
            // Turning the pipe around before each servlet makes the previous reply its request.
            p.turnaround();
            p.getOutputStream();
            si.service(p, p);
         } catch (Exception x) {
            tlistener.logservlet(console.vqlservlet, tlistener.port + ": filter " + e.key + ": " + x, x);
            error(500, "Filter " + e.key + ": " + x);
            return;
         }
         // Text buffered in a servlet's writer must reach the pipe before the next turnaround.
         if (p.writer != null) p.writer.flush();
      }
      // The last turnaround makes the final reply readable as p.reqis.
      p.turnaround();
      // the pipe rewrote the request's Content-Length, so the connection ends after this reply
      keep = false;
      // Status and headers are copied except Content-Length, which goes through repcontlen so that
      // it is written once.
      setStatus(p.repstatuscode, p.repstatusstr);
      for (kventry h = (kventry)p.repheader.first(); h != null; h = (kventry)h.next())
         if (!h.key.equalsIgnoreCase("Content-Length")) repheader.setValue(h.key, h.value);
      repcontlen = p.repcontlen;
      setrepis(p.reqis);
   }

   // runs the alias's program, or the one the rest of the URI names in the alias's folder
   void cgi() throws IOException {
      // A path ending in "/" takes the whole rest of the URI as the program name, with no path
      // info; otherwise the alias's program gets the rest as PATH_INFO.
      boolean dir = alias.path.endsWith("/");
      String prog = alias.path;
      if (dir && reqfile.length() > alias.key.length())
         prog += reqfile.substring(alias.key.length());
      if (!new File(prog).isFile()) {
         error(404, "CGI program not found: " + prog);
         return;
      }
      runcgi(new String[] {new File(prog).getAbsolutePath()}, dir ? reqfile : getServletPath(), dir ? null : getPathInfo());
   }

   /**
    * Runs a program with the CGI/1.1 environment; the request body reaches its input through
    * feeder. The header lines it writes (Status, Location, Content-Length and others) go into the
    * reply and the rest of its output is the body.
    */
   void runcgi(String[] cmd, String script, String info) throws IOException {
      // The program's error output goes to the server's own.
      ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT);
      // The environment starts as a copy of the server's, which is why the loop below removes
      // variables it has no value for.
      Map<String, String> env = pb.environment();
      env.put("GATEWAY_INTERFACE", "CGI/1.1");
      env.put("SERVER_SOFTWARE", tlistener.getServerInfo());
      env.put("SERVER_NAME", getServerName());
      env.put("SERVER_PORT", String.valueOf(tlistener.port));
      env.put("SERVER_PROTOCOL", reqprotocol);
      env.put("REQUEST_METHOD", reqtype);
      env.put("SCRIPT_NAME", script);
      env.put("QUERY_STRING", (reqquery == null) ? "" : reqquery);
      env.put("REMOTE_ADDR", getRemoteAddr());
      env.put("REMOTE_HOST", getRemoteHost());
      String[][] opt = {{"PATH_INFO", info}, {"PATH_TRANSLATED", (info == null) ? null : getRealPath(info)},
                        {"AUTH_TYPE", getAuthType()}, {"REMOTE_USER", getRemoteUser()}, {"CONTENT_TYPE", getContentType()},
                        {"CONTENT_LENGTH", (getContentLength() < 0) ? null : String.valueOf(getContentLength())}};
      // A null value removes the name, so a variable of that name in the server's environment is
      // not passed on.
      for (int i = 0; i < opt.length; i++)
         if (opt[i][1] == null) env.remove(opt[i][0]); else env.put(opt[i][0], opt[i][1]);
      // Example: "User-Agent" becomes HTTP_USER_AGENT; for repeated header names the last value
      // wins, and Authorization is left out.
      for (kventry h = (kventry)reqheader.first(); h != null; h = (kventry)h.next())
         if (!h.key.equalsIgnoreCase("Authorization"))
            env.put("HTTP_" + h.key.toUpperCase().replace('-', '_'), h.value);
      Process proc;
      try {
         proc = pb.start();
      } catch (IOException e) {
         error(500, "Cannot run " + cmd[0] + ": " + e);
         return;
      }
      // The request body goes to the program through feeder, started apart, while this thread
      // reads the program's output.
      new feeder(proc, getInputStream(), getContentLength()).start();
      InputStream in = new BufferedInputStream(proc.getInputStream());
      repmsg = "CGI " + cmd[cmd.length - 1];
      // Header lines run until an empty line. A line without a colon makes substring throw, and
      // the catch turns that into a 500; "Status: 404 Not here" gives code 404 and text "Not
      // here", and a Location with no Status gives 302.
      String h = readln(in);
      try {
         // A program with no output at all counts as a bad header.
         if (h == null) throw new IllegalArgumentException("no reply");
         for ( ; h != null && h.length() > 0; h = readln(in)) {
            int i = h.indexOf(':');
            String name = h.substring(0, i).trim(), value = h.substring(i + 1).trim();
            if (name.equalsIgnoreCase("Status"))
               setStatus(Integer.parseInt(value.substring(0, 3)), value.substring(3).trim());
            else if (name.equalsIgnoreCase("Content-Length"))
               setHeader(name, value);
            else {
               addHeader(name, value);
               if (name.equalsIgnoreCase("Location") && repstatuscode == 200) setStatus(302);
            }
         }
      } catch (RuntimeException e) {
         // The program is stopped so it does not block on a reply no one reads.
         proc.destroy();
         error(500, "Bad CGI header from " + cmd[cmd.length - 1] + ": " + h);
         return;
      }
      // a HEAD reply has no body
      if (reqtype.equals("HEAD")) proc.destroy(); else setrepis(in);
   }

   void dirlist(File dir) throws IOException {
      // Names are sorted with the console's collator and folders get a trailing slash; the links
      // are relative, which works because file() redirects folders to their "/" form first.
      String[] names = dir.list();
      Arrays.sort(names, console.collator);
      StringBuffer b = new StringBuffer("<html><head><title>" + dirlisttitle + reqfile
                                        + "</title></head><body><h1>" + dirlisttitle + reqfile + "</h1>\r\n");
      for (int i = 0; i < names.length; i++) {
         String n = names[i] + (new File(dir, names[i]).isDirectory() ? "/" : "");
         b.append("<a href=\"" + n + "\">" + n + "</a><br>\r\n");
      }
      b.append("</body></html>\r\n");
      byte[] data = b.toString().getBytes(StandardCharsets.ISO_8859_1);
      repmsg = "Directory " + dir;
      setContentType("text/html");
      // The length is known, so a kept connection can stay open after the listing.
      repcontlen = data.length;
      writerepheader();
      if (!reqtype.equals("HEAD")) bos.write(data);
   }

// Reply --------------------------------------------------------------------

   // writes the header and the cached file as the body of the reply
   void sendfile(CacheEntry ce, String type) throws IOException {
      setContentType(type);
      // A missing entry gives an empty body with length 0; HEAD gets only the head.
      repcontlen = ce.exists ? ce.len : 0;
      writerepheader();
      if (ce.exists && !reqtype.equals("HEAD"))
         console.servefile(ce, bos);
   }

   // the error page in fname as the body of the reply
   void page(String fname) throws IOException {
      // Sent with the current status, which error or login set before.
      sendfile((CacheEntry)console.cache.get(fname), "text/html");
   }

   /**
    * Answers with an error status and the page console names for it; msg goes to the logs. Once the
    * header has gone out only the connection is given up.
    */
   void error(int code, String msg) throws IOException {
      logcode = console.vqlerror;
      repmsg = msg;
      // Once the head is out the status can no longer change, so the reply is cut short by closing
      // the connection after it.
      if (repheaderwritten) {
         keep = false;
         return;
      }
      setStatus(code);
      // Headers set before the error are dropped so the error page goes out with only its own.
      repheader = new kvlist();
      // 401 and 403 share the notallowed page; codes without a page of their own get
      // dontunderstand.
      if (code == 404)
         page(console.filenotfound);
      else if (code == 401 || code == 403)
         page(console.notallowed);
      else if (code == 500)
         page(console.errormsg);
      else
         page(console.dontunderstand);
   }

   // completes the reply after a servlet (or any other part) returned
   void finish() throws IOException {
      // The writer is flushed first so its text reaches the output stream before the body stream's
      // bytes.
      if (repwriter != null) repwriter.flush();
      // A body stream set by a filter or CGI is copied out through the servlet output stream and
      // closed.
      if (repis != null) {
         OutputStream os = getOutputStream();
         byte[] buf = new byte[4096];
         for (int n = repis.read(buf); n > 0; n = repis.read(buf))
            os.write(buf, 0, n);
         repis.close();
      }
      // Nothing sent yet: the reply is an empty body with Content-Length 0, so the connection may
      // stay open.
      if (!repheaderwritten) {
         if (repcontlen < 0) repcontlen = 0;
         writerepheader();
      }
      // an unread request body would be taken for the next request
      if (getContentLength() > 0 && (reqis == null || reqis.count < reqis.datalength))
         keep = false;
   }

   /**
    * Writes the status line and the headers, once. Without a known length the connection closes
    * after the reply.
    */
   public void writerepheader() throws IOException {
      // The flag is set even for HTTP/0.9, so later body bytes go out with no head before them.
      if (repheaderwritten) return;
      repheaderwritten = true;
      if (reqprotocol.equals("HTTP/0.9")) return;
      // Without a length the client sees the end of the body only when the connection closes.
      if (repcontlen < 0) keep = false;
      StringBuffer b = new StringBuffer();
      // HTTP/1.1 requests get a 1.1 status line, all others 1.0.
      b.append((reqprotocol.equals("HTTP/1.1") ? "HTTP/1.1 " : "HTTP/1.0 ") + repstatuscode + " " + repstatusstr + "\r\n");
      b.append("Server: " + tlistener.getServerInfo() + "\r\n");
      b.append("Date: " + console.getdate() + "\r\n");
      for (kventry e = (kventry)repheader.first(); e != null; e = (kventry)e.next())
         b.append(e.key + ": " + e.value + "\r\n");
      if (repcontlen >= 0) b.append("Content-Length: " + repcontlen + "\r\n");
      // Reflects keep at this moment; when finish clears keep later, serve still closes the
      // socket, since it checks keep after the reply.
      b.append(keep ? "Connection: keep-alive\r\n" : "Connection: close\r\n");
      b.append("\r\n");
      bos.write(b.toString().getBytes(StandardCharsets.ISO_8859_1));
   }

   /**
    * Codes not listed get a generic text: 418 gives "Status 418".
    */
   public void setStatus(int sc) {
      String s;
      switch (sc) {
         case 200: s = "OK"; break;
         case 201: s = "Created"; break;
         case 301: s = "Moved permanently"; break;
         case 302: s = "Moved temporarily"; break;
         case 304: s = "Not modified"; break;
         case 400: s = "Bad request"; break;
         case 401: s = "Unauthorized"; break;
         case 403: s = "Forbidden"; break;
         case 404: s = "Not found"; break;
         case 500: s = "Internal server error"; break;
         case 501: s = "Not implemented"; break;
         default: s = "Status " + sc;
      }
      setStatus(sc, s);
   }

   public void setStatus(int sc, String sm) {
      // Has effect only until writerepheader has run.
      repstatuscode = sc;
      repstatusstr = sm;
   }

   public void sendError(int sc) throws IOException {
      // The servlet's error goes through the same error pages as the server's own.
      error(sc, "Servlet error " + sc);
   }

   public void sendError(int sc, String msg) throws IOException {
      error(sc, msg);
   }

   public void sendRedirect(String location) throws IOException {
      // Writes the head at once with length 0, so the redirect has no body.
      setStatus(302);
      repheader.setValue("Location", location);
      repcontlen = 0;
      writerepheader();
   }

   public void setrepis(InputStream rep) {
      // finish copies this stream out as the body.
      repis = rep;
   }

   public ServletOutputStream getOutputStream() throws IOException {
      // One stream per request; request() clears it before the next.
      if (repos == null) repos = new sos(this);
      return repos;
   }

   public PrintWriter getWriter() throws IOException {
      // Made once per request over the output stream; finish flushes it.
      if (repwriter == null)
         repwriter = new PrintWriter(new OutputStreamWriter(getOutputStream(), StandardCharsets.ISO_8859_1));
      return repwriter;
   }

   public void setContentLength(int len) {
      // Stored only; writerepheader sends it as Content-Length.
      repcontlen = len;
   }

   public void setContentType(String type) {
      repheader.setValue("Content-Type", type);
   }

   public void setHeader(String name, String value) {
      // Content-Length goes to repcontlen so writerepheader writes it once; a non-numeric value
      // throws NumberFormatException, which runcgi catches as a bad header.
      if (name.equalsIgnoreCase("Content-Length"))
         repcontlen = Long.parseLong(value.trim());
      else
         repheader.setValue(name, value);
   }

   public void addHeader(String name, String value) {
      // Keeps earlier values of the name, so several Set-Cookie lines can go out.
      repheader.addData(name, value);
   }

   public void setIntHeader(String name, int value) {
      setHeader(name, String.valueOf(value));
   }

   public void addIntHeader(String name, int value) {
      addHeader(name, String.valueOf(value));
   }

   public void setDateHeader(String name, long date) {
      setHeader(name, console.httpformatter.format(new Date(date)));
   }

   public void addDateHeader(String name, long date) {
      addHeader(name, console.httpformatter.format(new Date(date)));
   }

   public boolean containsHeader(String name) {
      // A length given through setHeader lives in repcontlen, not here, so it is not found.
      return repheader.get(name) != null;
   }

   public void addCookie(Cookie c) {
      String s = c.getName() + "=" + c.getValue();
      // Max-Age is written only when 0 or more; a negative age leaves it out.
      if (c.getMaxAge() >= 0) s += "; Max-Age=" + c.getMaxAge();
      if (c.getPath() != null) s += "; path=" + c.getPath();
      if (c.getDomain() != null) s += "; domain=" + c.getDomain();
      if (c.getSecure()) s += "; secure";
      addHeader("Set-Cookie", s);
   }

   // session ids travel in a cookie only, so URLs stay as they are
   public String encodeURL(String url) { return url; }
   public String encodeUrl(String url) { return url; }
   public String encodeRedirectURL(String url) { return url; }
   public String encodeRedirectUrl(String url) { return url; }

   public void flushBuffer() throws IOException {
      // Commits the head, so status and headers can no longer change.
      writerepheader();
      bos.flush();
   }

   /**
    * Reports no buffer and ignores requests to set one.
    */
   public int getBufferSize() { return 0; }
   public void setBufferSize(int size) { }

   public boolean isCommitted() {
      return repheaderwritten;
   }

   public void reset() {
      // Clears only headers and status; the length and any streams in use stay as they are.
      if (repheaderwritten) throw new IllegalStateException("reply already committed");
      repheader = new kvlist();
      setStatus(200);
   }

   public void setLocale(Locale loc) { }

   public Locale getLocale() {
      // The server's default locale, whatever the request asks for.
      return Locale.getDefault();
   }

// Request ------------------------------------------------------------------

   public String getMethod() { return reqtype; }
   public String getProtocol() { return reqprotocol; }
   public String getQueryString() { return reqquery; }
   public String getScheme() { return "http"; }
   public boolean isSecure() { return false; }
   public String getContextPath() { return ""; }
   public int getServerPort() { return tlistener.port; }

   public String getRequestURI() {
      // The raw URI without its query, not decoded, unlike reqfile.
      int q = requri.indexOf('?');
      return (q == -1) ? requri : requri.substring(0, q);
   }

   public String getServerName() {
      // The Host header without its port: "host:8080" gives "host"; without the header,
      // console.domain.
      String h = reqheader.getValue("Host");
      if (h == null) return console.domain;
      int i = h.indexOf(':');
      return (i == -1) ? h : h.substring(0, i);
   }

   public String getRemoteAddr() {
      return socket.getInetAddress().getHostAddress();
   }

   public String getRemoteHost() {
      // May need a reverse name lookup.
      return socket.getInetAddress().getHostName();
   }

   // the alias, without a trailing slash; the rest of the path is the path info
   public String getServletPath() {
      // Example: alias "/app/" and request "/app/x/y" give servlet path "/app" and path info
      // "/x/y".
      String s = alias.key;
      return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
   }

   public String getPathInfo() {
      String s = getServletPath();
      // Null when the request names the alias itself.
      return (reqfile.length() > s.length()) ? reqfile.substring(s.length()) : null;
   }

   public String getPathTranslated() {
      String p = getPathInfo();
      return (p == null) ? null : tlistener.getRealPath(p);
   }

   public String getRealPath(String path) {
      return tlistener.getRealPath(path);
   }

   public String getHeader(String name) {
      return reqheader.getValue(name);
   }

   public Enumeration getHeaderNames() {
      return reqheader.enumKeys();
   }

   public Enumeration getHeaders(String name) {
      // Collects every header of that name, matched without regard to case.
      Vector v = new Vector();
      for (kventry e = (kventry)reqheader.first(); e != null; e = (kventry)e.next())
         if (e.key.equalsIgnoreCase(name)) v.addElement(e.value);
      return v.elements();
   }

   public int getIntHeader(String name) {
      String s = reqheader.getValue(name);
      // A value that is not a number throws NumberFormatException to the caller.
      return (s == null) ? -1 : Integer.parseInt(s.trim());
   }

   public long getDateHeader(String name) {
      String s = reqheader.getValue(name);
      if (s == null) return -1;
      try {
         // A date the formatter cannot parse is reported as IllegalArgumentException.
         return console.httpformatter.parse(s).getTime();
      } catch (Exception e) {
         throw new IllegalArgumentException(name + ": " + s);
      }
   }

   public String getContentType() {
      return reqheader.getValue("Content-Type");
   }

   public int getContentLength() {
      String s = reqheader.getValue("Content-Length");
      // A missing or non-numeric length both give -1.
      try {
         return (s == null) ? -1 : Integer.parseInt(s.trim());
      } catch (NumberFormatException e) {
         return -1;
      }
   }

   // the charset of the reply's writer; HttpServlet's HEAD reply builds its writer with it
   public String getCharacterEncoding() { return "ISO-8859-1"; }

   public ServletInputStream getInputStream() throws IOException {
      // Made once per request over the connection's buffered stream, with the declared length.
      if (reqis == null) reqis = new sis(bis, getContentLength());
      return reqis;
   }

   public BufferedReader getReader() throws IOException {
      return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.ISO_8859_1));
   }

   public String getParameter(String name) {
      // Each parameter method first reads a url-encoded POST body, so body parameters follow the
      // query's.
      readform();
      return reqpars.getValue(name);
   }

   public Enumeration getParameterNames() {
      readform();
      return reqpars.enumKeys();
   }

   public String[] getParameterValues(String name) {
      readform();
      Vector v = new Vector();
      for (kventry e = (kventry)reqpars.first(); e != null; e = (kventry)e.next())
         if (e.key.equals(name)) v.addElement(e.value);
      // Null when the name is absent; otherwise every value in order.
      if (v.size() == 0) return null;
      String[] a = new String[v.size()];
      v.copyInto(a);
      return a;
   }

   public Cookie[] getCookies() {
      Vector v = new Vector();
      for (Enumeration h = getHeaders("Cookie"); h.hasMoreElements(); ) {
         // Each Cookie header is split at ";"; a pair without a name, or one the Cookie
         // constructor rejects, is skipped, and no cookies give an empty array.
         StringTokenizer st = new StringTokenizer((String)h.nextElement(), ";");
         while (st.hasMoreTokens()) {
            String c = st.nextToken().trim();
            int i = c.indexOf('=');
            try {
               if (i > 0) v.addElement(new Cookie(c.substring(0, i), c.substring(i + 1)));
            } catch (IllegalArgumentException e) { }
         }
      }
      Cookie[] a = new Cookie[v.size()];
      v.copyInto(a);
      return a;
   }

   /**
    * A fresh table per request, so attributes never carry over to the next request.
    */
   public Object getAttribute(String name) { return attributes.get(name); }
   public Enumeration getAttributeNames() { return attributes.keys(); }
   public void setAttribute(String name, Object o) { attributes.put(name, o); }
   public void removeAttribute(String name) { attributes.remove(name); }

   public Enumeration getLocales() {
      Vector v = new Vector();
      // Only the one locale getLocale gives.
      v.addElement(getLocale());
      return v.elements();
   }

   public RequestDispatcher getRequestDispatcher(String path) { return null; }

   public String getRemoteUser() {
      // Set only when the alias's ACL needed an authenticated user.
      return (tuser == null) ? null : tuser.id;
   }

   public String getAuthType() {
      return (tuser == null) ? null : "BASIC";
   }

   public Principal getUserPrincipal() { return null; }

   // roles are ACLs: is the user a member of the ACL of that name
   public boolean isUserInRole(String role) {
      // True only for an authenticated user who is a member of the ACL named by role; an unknown
      // name gives false.
      Acl acl = (Acl)console.acls.get(role);
      return tuser != null && acl != null && acl.isMember(tuser, true);
   }

// Sessions -----------------------------------------------------------------

   public String getRequestedSessionId() {
      // The id is the value of the session cookie; no cookie gives null.
      return utils.getCookieAttr(reqheader.getValue("Cookie"), sessioncookie);
   }

   public boolean isRequestedSessionIdValid() {
      String id = getRequestedSessionId();
      // Valid only while the session table still holds the id.
      return id != null && console.sessions.get(id) != null;
   }

   public boolean isRequestedSessionIdFromCookie() { return getRequestedSessionId() != null; }
   public boolean isRequestedSessionIdFromURL() { return false; }
   public boolean isRequestedSessionIdFromUrl() { return false; }

   /**
    * The session named by the session cookie; a new one, with its cookie, when there is none and
    * create is set. None while session tracking is off.
    */
   public HttpSession getSession(boolean create) {
      // Looked up once per request and then returned from tsession; an unknown id counts as no
      // session, and with sessions off the result is null even when create is set.
      if (tsession == null && console.sessionon) {
         String id = getRequestedSessionId();
         if (id != null)
            tsession = (session)console.sessions.getSession(id);
         if (tsession == null && create) {
            tsession = console.sessions.newsession();
            // The cookie reaches the client only when the session is created before the head is
            // written.
            addHeader("Set-Cookie", sessioncookie + "=" + tsession.key + "; path=/");
         }
      }
      return tsession;
   }

   public HttpSession getSession() {
      return getSession(true);
   }
}
