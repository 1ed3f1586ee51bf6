package vq.server;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.Test;

import vq.utils.vqis;
import vq.utils.vqos;

public class ListsTest {

   // a request whose parameters are the given name/value pairs
   static HttpServletRequest req(String... nv) {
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
      console.Acls_2 = new Acls();
      console.Users_2 = new Users();
      console.Filetypes_2 = new Filetypes();
      console.mainserver = new HttpServer();
      console.mainserver.key = "main";
   }

   @Test
   public void savedListsReadBack() throws Exception {
      User u = new User();
      u.id = "jdoe";
      u.password = "secret";
      console.Users_2.add(u);
      Acl a = new Acl();
      a.desc = "Staff";
      a.open = true;
      console.Acls_2.add(a);
      a.members.add(new AclEntry(u));
      console.Filetypes_2.add(new Filetype("pdf", "application/pdf"));

      File f = File.createTempFile("lists", ".cfg");
      try {
         vqos out = new vqos(f);
         console.Filetypes_2.save(out);
         console.Acls_2.save(out);
         console.Users_2.save(out);
         out.close();
         console.Acls_2 = null;
         console.Users_2 = null;
         console.Filetypes_2 = null;
         readcfg(f);
         User ru = console.Users_2.getByID("jdoe");
         assertEquals(u.key, ru.key);
         assertEquals("secret", ru.getPwd());
         Acl ra = (Acl)console.Acls_2.get(a.key);
         assertEquals("Staff", ra.desc);
         assertTrue(ra.open);
         assertTrue(ra.isMember(ru, false));
         assertEquals("application/pdf", ((Filetype)console.Filetypes_2.get("pdf")).mime);

         // the older block form: extension = MIME type
         out = new vqos(f);
         out.openblock("mimetypes");
         out.writefield("txt", "text/plain");
         out.closeblock();
         out.close();
         readcfg(f);
         assertEquals("text/plain", ((Filetype)console.Filetypes_2.get("txt")).mime);
      } finally {
         f.delete();
      }
   }

   static void readcfg(File f) throws Exception {
      vqis in = new vqis(f);
      console.readCfg(in);
      in.close();
   }

   @Test
   public void newEntriesGetFreshKeys() throws Exception {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      console.Acls_2.hadmin(req("acl", "newacl", "action", "editdetails", "desc", "One", "loginfile", ""), new vqos(b));
      console.Acls_2.hadmin(req("acl", "newacl", "action", "editdetails", "desc", "Two", "loginfile", ""), new vqos(b));
      Acl one = (Acl)console.Acls_2.first();
      Acl two = (Acl)one.next();
      assertEquals("Two", two.desc);
      assertNotEquals(one.key, two.key);
      assertSame(two, console.Acls_2.get(two.key));

      console.Users_2.hadmin(req("user", "newuser", "action", "edituser", "id", "bob", "pwd", "x"), new vqos(b));
      User bob = console.Users_2.getByID("bob");
      assertNotEquals("newuser", bob.key);
      assertSame(bob, console.Users_2.get(bob.key));

      console.Users_2.hadmin(req("user", bob.key, "action", "confdeluser", "button", "Delete"), new vqos(b));
      assertNull(console.Users_2.getByID("bob"));
   }

   @Test
   public void fileTypeEditing() throws Exception {
      console.Filetypes_2.add(new Filetype("html", "text/html"));
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      console.Filetypes_2.hadmin(req("mime", "newext", "action", "editmimetype", "ext", "css", "mtype", "text/css",
         "filter", "", "interpreter", "", "icon", ""), new vqos(b));
      assertEquals("text/css", ((Filetype)console.Filetypes_2.get("css")).mime);

      b.reset();
      console.Filetypes_2.hadmin(req("mime", "css", "action", "editmimetype", "ext", "html", "mtype", "text/x",
         "filter", "", "interpreter", "", "icon", ""), new vqos(b));
      assertTrue(page(b).contains("already denotes a MIME type"));
      assertEquals("text/html", ((Filetype)console.Filetypes_2.get("html")).mime);
      assertNotNull(console.Filetypes_2.get("css"));
   }

   @Test
   public void parameterEditing() throws Exception {
      Alias al = new Alias();
      al.key = "/x";
      al.listener = console.mainserver;
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      al.Parameters.hadmin("updateparameter", "newpar", req("name", "colour", "value", "red"), new vqos(b), al);
      assertEquals("red", al.Parameters.getValue("colour"));

      b.reset();
      al.Parameters.hadmin("updateparameter", "newpar", req("name", "Colour", "value", "blue"), new vqos(b), al);
      assertTrue(page(b).contains("already has a parameter with that name"));
      assertEquals(1, al.Parameters.count());

      al.Parameters.hadmin("updateparameter", "colour", req("name", "size", "value", "9"), new vqos(b), al);
      assertNull(al.Parameters.getValue("colour"));
      assertEquals("9", al.Parameters.getValue("size"));
   }
}
