/*
 * Starts one server for the whole class on a temporary site, with aliases, access lists and users
 * written in the vqos block format. The tests then drive it over HTTP: Basic authentication, a
 * login page with cookies, registration and password change, PUT publishing, a file renamed away
 * after a HEAD, and multipart uploads. All tests share that server and site. The upload test
 * counts the files in uploads, so it relies on being the only test that posts to /upload or
 * /uploadack.
 */
package vq.server;

import static org.junit.Assert.*;
import static vq.server.ServerTest.body;
import static vq.server.ServerTest.get;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Access control, the users' servlets, publishing and uploads against the running server.
 */
public class AccessTest {

   @ClassRule
   public static TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Each alias is a block whose last ';' closes it, and parameters nests a further block, so
    * those aliases end with two ';' lines. /private/ and /custom/ both serve the private/
    * directory under different read lists, so the same index.html is reached once through Basic
    * authentication and once through the login cookie.
    */
   static final String ALIASES =
        "/login:\npath:vq.server.UserLogin;\ntype:1;\naclread:anyone;\n;\n"
      + "/logout:\npath:vq.server.UserLogout;\ntype:1;\naclread:anyone;\n;\n"
      + "/reg:\npath:vq.server.UserReg;\ntype:1;\naclread:anyone;\n;\n"
      + "/pwd:\npath:vq.server.UserPwd;\ntype:1;\naclread:anyone;\n;\n"
      + "/upload:\npath:vq.server.FileUpload;\ntype:1;\naclread:anyone;\n"
      + "parameters:\nuploaddir:uploads;\nmaxsize:1000;\n;\n;\n"
      + "/uploadack:\npath:vq.server.FileUpload;\ntype:1;\naclread:anyone;\n"
      + "parameters:\nuploaddir:uploads;\nackpage:thanks.html;\n;\n;\n"
      + "/private/:\npath:private/;\ntype:3;\naclread:members;\naclwrite:admin;\n;\n"
      + "/custom/:\npath:private/;\ntype:3;\naclread:club;\naclwrite:admin;\n;\n"
      + "/pub/:\npath:pub/;\ntype:3;\naclread:anyone;\naclwrite:members;\n;\n";
   /**
    * club admits the members list through its acl entry, and its lf entry names the login.html
    * that loginPageAndCookie expects in place of a 401.
    */
   static final String ACLS =
        "members:\ndescription:Members;\nopen:true;\nmembers:\nuser:user7;\n;\n;\n"
      + "club:\ndescription:Club;\nuc:true;\nlf:public/login.html;\nmembers:\nacl:members;\n;\n;\n";
   /**
    * user7 is the record's key; ann and secret are the id and password the tests send.
    */
   static final String USERS = "user7:\nid:ann;\npassword:secret;\n;\n";

   static File site;
   static ServerTest.Running server;

   @BeforeClass
   public static void start() throws Exception {
      // The ClassRule makes a fresh folder for each class run and deletes it afterwards, so files
      // from earlier runs never count.
      site = tmp.newFolder();
      for (String d : new String[] {"private", "pub", "uploads", "public"})
         new File(site, d).mkdir();
      Files.write(new File(site, "private/index.html").toPath(), "secret".getBytes());
      Files.write(new File(site, "public/login.html").toPath(), "login form".getBytes());
      // Running is given the site and the three configuration texts. Its mp field is the port that
      // every request below goes to.
      server = new ServerTest.Running(site, ALIASES, ACLS, USERS);
   }

   @AfterClass
   public static void end() throws Exception {
      // JUnit runs AfterClass inside the ClassRule, so the server stops before the folder is
      // removed.
      server.end();
   }

   // sends the body with its type, and the cookie if not null
   static HttpURLConnection send(HttpURLConnection c, String method, String cookie, String type, byte[] data) throws IOException {
      // The method and headers must be set before getOutputStream opens the connection, because
      // HttpURLConnection refuses changes after that.
      c.setRequestMethod(method);
      if (cookie != null) c.setRequestProperty("Cookie", cookie);
      if (data != null) {
         c.setDoOutput(true);
         c.setRequestProperty("Content-Type", type);
         // The stream is left open; HttpURLConnection sends the buffered body when the response is
         // first asked for.
         c.getOutputStream().write(data);
      }
      return c;
   }

   static HttpURLConnection post(String path, String cookie, String form) throws IOException {
      return send(get(server.mp, path, null), "POST", cookie, "application/x-www-form-urlencoded", form.getBytes());
   }

   static String read(String name) throws IOException {
      // Reading as ISO-8859-1 maps each byte to one char, so the comparisons see exactly the bytes
      // the servlet wrote.
      return new String(Files.readAllBytes(new File(site, name).toPath()), StandardCharsets.ISO_8859_1);
   }

   @Test
   public void basicAuth() throws Exception {
      // With no credentials the reply is a 401, and its realm is the description of the members
      // list.
      HttpURLConnection c = get(server.mp, "/private/", null);
      assertEquals(401, c.getResponseCode());
      assertEquals("Basic realm=\"Members\"", c.getHeaderField("WWW-Authenticate"));
      assertEquals(401, get(server.mp, "/private/", "ann:wrong").getResponseCode());
      // admin:admin is refused as well; only ann, the member user7, is admitted.
      assertEquals(401, get(server.mp, "/private/", "admin:admin").getResponseCode());
      c = get(server.mp, "/private/", "ann:secret");
      assertEquals(200, c.getResponseCode());
      assertEquals("secret", body(c));
   }

   @Test
   public void loginPageAndCookie() throws Exception {
      // /custom/ needs club, so its lf page comes back instead of a 401, along with a redirect
      // cookie that holds the query-encoded path to return to.
      HttpURLConnection c = get(server.mp, "/custom/", null);
      assertEquals("login form", body(c));
      // Only the name=value before the first ';' is kept, which is the form a browser sends back.
      String redirect = c.getHeaderField("Set-Cookie").split(";")[0];
      assertEquals("redirect=%2Fcustom%2F", redirect);

      assertTrue(body(post("/login", redirect, "id=ann&pwd=wrong")).contains("Access denied!"));
      assertTrue(body(post("/login", redirect, "id=nobody&pwd=secret")).contains("Access denied!"));
      // With the right password and acl=club, the login answers 302 to the path taken from the
      // redirect cookie and sets the access cookie, marked HttpOnly.
      c = post("/login", redirect, "id=ann&pwd=secret&acl=club");
      assertEquals(302, c.getResponseCode());
      assertEquals("/custom/", c.getHeaderField("Location"));
      String access = c.getHeaderField("Set-Cookie").split(";")[0];
      assertTrue(c.getHeaderField("Set-Cookie").endsWith("; HttpOnly"));
      // The access cookie alone is sent, showing that it is enough to open /custom/.
      c = send(get(server.mp, "/custom/", null), "GET", access, null, null);
      assertEquals("secret", body(c));

      // Logout clears accesscode with an empty value, and a request carrying that empty cookie
      // gets the login form again.
      c = get(server.mp, "/logout", null);
      assertTrue(body(c).contains("Logout confirmed"));
      assertEquals("accesscode=; path=/", c.getHeaderField("Set-Cookie"));
      assertEquals("login form", body(send(get(server.mp, "/custom/", null), "GET", "accesscode=", null, null)));
      // the exit page may be a page of this site alone
      c = get(server.mp, "/logout?exitpage=/bye.html", null);
      assertEquals(302, c.getResponseCode());
      assertEquals("/bye.html", c.getHeaderField("Location"));
      // An exit page on another host is not followed; the confirmation page is shown instead.
      assertTrue(body(get(server.mp, "/logout?exitpage=http://example.org/", null)).contains("Logout confirmed"));
   }

   @Test
   public void registerAndChangePassword() throws Exception {
      // Registering with acl=members and matching pwd and pwd2 makes bob a member at once, so
      // Basic authentication accepts him on the next request.
      assertTrue(body(post("/reg", null, "acl=members&id=bob&pwd=b1&pwd2=b1")).contains("You have been registered"));
      assertEquals(200, get(server.mp, "/private/", "bob:b1").getResponseCode());
      // After the change the old password gets 401 and the new one 200, with no restart of the
      // server in between.
      assertTrue(body(post("/pwd", null, "id=bob&pwd=b1&newpwd=b2&newpwd2=b2")).contains("has been changed"));
      assertEquals(401, get(server.mp, "/private/", "bob:b1").getResponseCode());
      assertEquals(200, get(server.mp, "/private/", "bob:b2").getResponseCode());
   }

   @Test
   public void publish() throws Exception {
      byte[] data = "published".getBytes();
      // PUT needs the aclwrite list members. Anonymous and admin get 401 and no file appears; ann
      // gets 201, and the file is then readable by anyone.
      assertEquals(401, send(get(server.mp, "/pub/a.txt", null), "PUT", null, "text/plain", data).getResponseCode());
      assertEquals(401, send(get(server.mp, "/pub/a.txt", "admin:admin"), "PUT", null, "text/plain", data).getResponseCode());
      assertFalse(new File(site, "pub/a.txt").exists());
      assertEquals(201, send(get(server.mp, "/pub/a.txt", "ann:secret"), "PUT", null, "text/plain", data).getResponseCode());
      assertEquals("published", body(get(server.mp, "/pub/a.txt", null)));
      // an overwritten file is served new at once, though the cache looks at files every ccint seconds
      assertEquals(200, send(get(server.mp, "/pub/a.txt", "ann:secret"), "PUT", null, "text/plain", "again".getBytes()).getResponseCode());
      assertEquals("again", body(get(server.mp, "/pub/a.txt", null)));
   }

   // a file gone between its look-up and its reading is not served as zeros, and is read once back
   @Test
   public void vanishedFile() throws Exception {
      // away lies outside pub, so the rename takes the file out of the served directory while
      // keeping it for the rename back.
      File f = new File(site, "pub/v.txt"), away = new File(site, "v.txt");
      Files.write(f.toPath(), "here".getBytes());
      HttpURLConnection c = get(server.mp, "/pub/v.txt", null);
      c.setRequestMethod("HEAD");
      assertEquals(200, c.getResponseCode());   // the cache holds its length, not yet its contents
      assertTrue(f.renameTo(away));
      try {
         assertNotEquals("\0\0\0\0", body(get(server.mp, "/pub/v.txt", null)));
      } catch (IOException e) { }   // the reply breaks off after its head
      assertTrue(away.renameTo(f));
      assertEquals("here", body(get(server.mp, "/pub/v.txt", null)));
   }

   @Test
   public void upload() throws Exception {
      String type = "multipart/form-data; boundary=XyZ";
      // part holds a text field and the head of a file part. Each case appends the file contents
      // and the closing --XyZ-- boundary.
      String part = "--XyZ\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nmy note\r\n"
                  + "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\n"
                  + "Content-Type: text/plain\r\n\r\n";
      // The contents hold a bare \n and a blank line, which must be saved as they are; the \r\n
      // before the boundary is not part of the file.
      String form = part + "one\n\ntwo\r\n--XyZ--\r\n";
      assertTrue(body(send(get(server.mp, "/upload", null), "POST", null, type, form.getBytes())).contains("Thank you!"));
      String[] names = new File(site, "uploads").list();
      java.util.Arrays.sort(names);
      // Each upload is numbered from 0: the contents go into 0upload.txt, and the note and the
      // file's details go into 0desc.txt.
      assertArrayEquals(new String[] {"0desc.txt", "0upload.txt"}, names);
      assertEquals("one\n\ntwo", read("uploads/0upload.txt"));
      String desc = read("uploads/0desc.txt");
      assertTrue(desc, desc.contains("note: my note\r\nOriginal file name: up.txt\r\nContent-type: text/plain"));

      // 1000 bytes of contents put the body over the alias's maxsize of 1000.
      String big = part + "x".repeat(1000) + "\r\n--XyZ--\r\n";
      assertTrue(body(send(get(server.mp, "/upload", null), "POST", null, type, big.getBytes())).contains("bigger than the maximum"));
      // A urlencoded post is answered with a hint to use multipart; neither refusal leaves a file,
      // so the count stays at 2.
      assertTrue(body(post("/upload", null, "note=x")).contains("enctype=multipart/form-data"));
      assertEquals(2, new File(site, "uploads").list().length);

      // The next upload of /upload is numbered 1, and contents that begin with a line break keep
      // that break.
      send(get(server.mp, "/upload", null), "POST", null, type, (part + "\nlast\r\n--XyZ--\r\n").getBytes()).getResponseCode();
      assertEquals("\nlast", read("uploads/1upload.txt"));

      HttpURLConnection c = send(get(server.mp, "/uploadack", null), "POST", null, type, form.getBytes());
      assertEquals(302, c.getResponseCode());
      // /uploadack has ackpage set, so it answers with a 302 to that page as an absolute URL on
      // the server's host and port, instead of the thank-you text.
      assertEquals("http://127.0.0.1:" + server.mp + "/thanks.html", c.getHeaderField("Location"));
      // a last line one byte shorter than the servlet's 8192-byte buffer (/uploadack counts its own uploads)
      send(get(server.mp, "/uploadack", null), "POST", null, type, (part + "y".repeat(8191) + "\r\n--XyZ--\r\n").getBytes()).getResponseCode();
      // The file is compared whole, so the 8191-byte line must be neither cut nor joined at the
      // buffer's edge. This upload overwrites the earlier 1upload.txt from /upload.
      assertEquals("y".repeat(8191), read("uploads/1upload.txt"));

      // a body that ends before the closing boundary is no upload
      String cut = body(send(get(server.mp, "/upload", null), "POST", null, type, (part + "one\r\n").getBytes()));
      assertTrue(cut, cut.contains("The upload failed.") && !cut.contains("Thank you!"));
   }
}
