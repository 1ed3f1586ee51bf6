/*
 * Tests the list classes' own admin handlers without a server. req() builds a proxied request from
 * name/value pairs, the pages go to a byte buffer, and the @Before method gives every test fresh
 * static lists. They check that each new entry gets its own key and that an extension already in
 * use is refused.
 */
package vq.server;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.Test;

import vq.utils.vqos;

public class ListsTest {

   // a request whose parameters are the given name/value pairs
   static HttpServletRequest req(String... nv) {
      // Later pairs overwrite earlier ones with the same name; an odd-length list throws on the
      // last name.
      Map<String, String> p = new HashMap<String, String>();
      for (int i = 0; i < nv.length; i += 2)
         p.put(nv[i], nv[i + 1]);
      return (HttpServletRequest)Proxy.newProxyInstance(ListsTest.class.getClassLoader(),
         new Class[] {HttpServletRequest.class}, (o, m, a) -> {
            if (m.getName().equals("getParameter"))
               return p.get(a[0]);
            if (m.getName().equals("getParameterValues"))
               return p.containsKey(a[0]) ? new String[] {p.get(a[0])} : null;
            if (m.getName().equals("getRequestURI"))
               return "/reg";
            return null;
         });
   }

   static String page(ByteArrayOutputStream b) throws Exception {
      return b.toString("ISO-8859-1");
   }

   @Before
   public void reset() {
      // The console lists are static, so each test replaces them to start empty.
      console.acls = new Acls();
      console.users = new Users();
      console.filetypes = new Filetypes();
      console.mainserver = new HttpServer();
      console.mainserver.key = "main";
   }

   @Test
   public void newEntriesGetFreshKeys() throws Exception {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      // Both forms send "newacl", yet each creates its own ACL, and the second can be found by its
      // key.
      console.acls.hadmin(req("acl", "newacl", "action", "editdetails", "desc", "One", "loginfile", ""), new vqos(b));
      console.acls.hadmin(req("acl", "newacl", "action", "editdetails", "desc", "Two", "loginfile", ""), new vqos(b));
      Acl one = (Acl)console.acls.first();
      Acl two = (Acl)one.next();
      assertEquals("Two", two.desc);
      assertNotEquals(one.key, two.key);
      assertSame(two, console.acls.get(two.key));

      // The user form, like the ACL form, replaces "newuser" with a new key.
      console.users.hadmin(req("user", "newuser", "action", "edituser", "id", "bob", "pwd", "x"), new vqos(b));
      User bob = console.users.getByID("bob");
      assertNotEquals("newuser", bob.key);
      assertSame(bob, console.users.get(bob.key));
   }

   @Test
   public void duplicateExtensionRefused() throws Exception {
      console.filetypes.add(new Filetype("html", "text/html"));
      console.filetypes.add(new Filetype("css", "text/css"));
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      // Changing css to the existing extension html is refused, and both the html entry and css
      // are left untouched.
      console.filetypes.hadmin(req("mime", "css", "action", "editmimetype", "ext", "html", "mtype", "text/x",
         "filter", "", "interpreter", "", "icon", ""), new vqos(b));
      assertTrue(page(b).contains("already denotes a MIME type"));
      assertEquals("text/html", ((Filetype)console.filetypes.get("html")).mime);
      assertNotNull(console.filetypes.get("css"));
   }
}
