/*
 * Each test starts from a fresh in-memory site with one user and one ACL, both keyed "admin", and
 * points the working directory at a temporary folder. admin() passes name/value pairs to
 * Admin.dostuff through a proxied request and response, and returns the page written. restart()
 * discards the in-memory lists and reads them back from the saved configuration, so checks made
 * after it show what reached the file. Tests alternate form calls, page checks and restarts, and
 * back() restores the static console settings that other test classes read.
 */
package vq.server;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The control centre's users, ACLs, file types, sessions, system settings and other pages, driven
 * through the Admin servlet with the pages' own form fields; with autosave 0 each change is written
 * to vq/server/cfg/server.cfg in a temporary folder, and read back from there.
 */
public class AdminTest {

   /**
    * Each test gets its own root, which is removed afterwards, so a configuration saved by one
    * test is never read by another.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * The same objects that site() builds; tests use them for identity and membership checks.
    */
   User admin;
   Acl admins;

   @Before
   public void site() throws Exception {
      // The trailing slash lets the relative path vq/server/cfg/server.cfg resolve inside the
      // temporary root.
      console.cliwd = tmp.getRoot().getPath() + "/";
      // The configuration directory has to exist before the first change is saved into it.
      new File(tmp.getRoot(), "vq/server/cfg").mkdirs();
      console.savetime = 0;
      // New lists for every test keep keys and members from carrying over between tests.
      console.acls = new Acls();
      console.users = new Users();
      console.filetypes = new Filetypes();
      console.mainserver = new HttpServer();
      console.mainserver.key = "main";
      admin = new User();
      // Key, id and password are all "admin", so this user shares its key with the ACL below;
      // several tests depend on that shared key.
      admin.key = admin.id = admin.password = "admin";
      console.users.add(admin);
      admins = new Acl();
      admins.key = "admin";
      admins.desc = "Administrators";
      console.acls.add(admins);
      // Makes the user a direct member of the ACL by wrapping it in an entry.
      admins.members.add(new AclEntry(admin));
   }

   @After
   public void back() {
      // console holds static state, so the working directory and the usual autosave interval of
      // 300 are put back for any code that runs later.
      console.cliwd = "";
      console.savetime = 300;
   }

   // the page the control centre answers to the given form fields
   static String admin(String... nv) throws Exception {
      // Collects every byte the page writes, so the whole page can be searched as one string.
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      ServletOutputStream os = new ServletOutputStream() {
         public void write(int c) { b.write(c); }
      };
      // The proxy returns os for getOutputStream and null for every other call, so void calls such
      // as setting the content type do nothing.
      HttpServletResponse res = (HttpServletResponse)Proxy.newProxyInstance(AdminTest.class.getClassLoader(),
         new Class[] {HttpServletResponse.class}, (o, m, a) -> m.getName().equals("getOutputStream") ? os : null);
      new Admin().dostuff(ListsTest.req(nv), res);
      // ISO-8859-1 turns each byte into exactly one character, so the text matches the bytes
      // written.
      return b.toString("ISO-8859-1");
   }

   // reads the saved configuration into fresh lists, as a restart does
   static void restart() {
      // With the lists dropped, any user, ACL or file type found after readCfg can only have come
      // from the file.
      console.acls = null;
      console.users = null;
      console.filetypes = null;
      // The main server object is kept aside and put back, so whatever readCfg sets there does not
      // replace the one the tests built.
      HttpServer main = console.mainserver;
      console.readCfg();
      console.mainserver = main;
   }

   @Test
   public void users() throws Exception {
      // Three forms are refused in turn: an empty id, an id that the user admin already holds, and
      // an empty password.
      assertTrue(admin("action", "edituser", "user", "newuser", "id", "", "pwd", "p").contains("ID you entered was invalid"));
      assertTrue(admin("action", "edituser", "user", "newuser", "id", "admin", "pwd", "p").contains("already in use"));
      assertTrue(admin("action", "edituser", "user", "newuser", "id", "bob", "pwd", "").contains("must enter a password"));
      // The count is still 1, which shows that none of the refused forms added a user.
      assertEquals(1, console.users.count());

      // With gotoacls on, the answer is the new user's ACL page rather than the user list; it
      // offers a checkbox named after the ACL key "admin".
      String page = admin("action", "edituser", "user", "newuser", "id", "bob", "name", "Bob", "pwd", "b",
         "email", "bob@example.org", "gotoacls", "on");
      // The new user gets a key of its own rather than "newuser", so it is found by id.
      User bob = console.users.getByID("bob");
      assertTrue(page, page.contains("Bob: ACLs") && page.contains("name=admin type=CHECKBOX align=left>"));
      admin("action", "editacls", "user", bob.key, "admin", "on");
      assertTrue(admins.isMember(bob, false));
      // Changing the id to rob keeps the same object and key, which the assertSame below confirms.
      admin("action", "edituser", "user", bob.key, "id", "rob", "name", "Rob", "pwd", "r");
      assertTrue(admin("action", "users").contains(">rob</a>"));

      // a user and an ACL may share a key: the user's ACL page and form touch only the user
      Acl staff = new Acl();
      // No key is set here; the list assigns one on add.
      staff.desc = "Staff";
      console.acls.add(staff);
      staff.members.add(new AclEntry(admins));
      assertTrue(admin("action", "showacls", "user", "admin").contains("name=" + staff.key + " type=CHECKBOX align=left>"));
      admin("action", "editacls", "user", "admin", "admin", "on");
      // The form has no field for staff, yet staff's entry for the ACL admins remains.
      assertTrue(staff.isMember(admins, false));

      assertTrue(admin("action", "reqdeluser", "user", bob.key).contains("delete Rob from your user list"));
      admin("action", "confdeluser", "user", bob.key, "button", "Cancel");
      assertSame(bob, console.users.getByID("rob"));
      // Because autosave is 0, the rename has already been written, and the reread finds rob with
      // the password and email that were first entered.
      restart();
      User r = console.users.getByID("rob");
      assertEquals("r", r.password);
      assertEquals("bob@example.org", r.email);
      // Only the Delete button removes the user; the Cancel above left it in place.
      admin("action", "confdeluser", "user", r.key, "button", "Delete");
      restart();
      assertNull(console.users.getByID("rob"));
   }

   @Test
   public void acls() throws Exception {
      // Bob is added in memory only; he reaches the file when a later form saves the whole
      // configuration, which is why the restart below still finds him.
      User bob = new User();
      bob.id = "bob";
      console.users.add(bob);
      // "in.html" is stored as "/in.html"; usecustom and open are checkboxes, so "on" sets them.
      String page = admin("action", "editdetails", "acl", "newacl", "desc", "Staff", "loginfile", "in.html",
         "usecustom", "on", "open", "on", "gotomembers", "on");
      // A new ACL is appended, so the last entry is the one the form created.
      Acl staff = (Acl)console.acls.get(console.acls.last().key);
      assertTrue(page, page.contains("Staff (" + staff.key + "): Members"));
      assertEquals("/in.html", staff.loginfile);
      assertTrue(staff.usecustom && staff.open);

      // adding the user admin leaves the ACL admin, which shares the key, a non-member; adding twice adds once
      admin("action", "editmembers", "acl", staff.key, "button", "<<Add", "nonmembers", "uadmin");
      page = admin("action", "editmembers", "acl", staff.key, "button", "<<Add", "nonmembers", "uadmin");
      // In the member lists, values start with "a" for an ACL and "u" for a user followed by the
      // key; the ACL admin is still offered as a non-member.
      assertTrue(page, page.contains("<option value=aadmin>Administrators"));
      assertEquals(1, staff.members.count());
      admin("action", "editmembers", "acl", staff.key, "button", "<<Add", "nonmembers", "a" + admins.key);
      admin("action", "editmembers", "acl", staff.key, "button", "<<Add", "nonmembers", "u" + bob.key);
      admin("action", "editmembers", "acl", staff.key, "button", "Remove>>", "members", "uadmin");
      assertFalse(staff.isMember(admin, false));
      // With false only direct entries count; with true, membership through member ACLs counts as
      // well, so admin is still found through the ACL admins.
      assertTrue(staff.isMember(admin, true) && staff.isMember(bob, false));
      assertTrue(admin("action", "editmembers", "acl", staff.key, "button", "Show member", "members", "u" + bob.key).contains("User bob"));
      assertTrue(admin("action", "editmembers", "acl", staff.key, "button", "Show non-member", "nonmembers", "uadmin").contains("User admin"));

      // two ACLs that hold each other, within a third: a search for a user in none of them ends
      Acl one = new Acl(), two = new Acl();
      console.acls.add(one);
      console.acls.add(two);
      one.members.add(new AclEntry(two));
      two.members.add(new AclEntry(one));
      staff.members.add(new AclEntry(one));
      // The user belongs to none of the ACLs, and the search returns false instead of circling
      // between one and two.
      assertFalse(staff.isMember(new User(), true));

      // Omitting usecustom clears it, and an empty loginfile is accepted.
      admin("action", "editdetails", "acl", staff.key, "desc", "Authors", "loginfile", "", "open", "on");
      restart();
      Acl a = (Acl)console.acls.get(staff.key);
      assertEquals("Authors", a.desc);
      assertFalse(a.usecustom);
      assertTrue(a.open);
      // A member ACL is still resolved after the reread: admin is found through getmember with
      // true.
      assertTrue(a.isMember(console.users.getByID("bob"), false) && a.getmember("admin", true) != null);

      // Ticking del in the details form answers with the delete confirmation instead of saving.
      assertTrue(admin("action", "editdetails", "acl", a.key, "desc", "Authors", "loginfile", "", "del", "on").contains("access control list <i>Authors"));
      admin("action", "confdelacl", "acl", a.key, "button", "Cancel", "frdetail", "");
      assertNotNull(console.acls.get(a.key));
      admin("action", "confdelacl", "acl", a.key, "button", "Delete");
      restart();
      assertNull(console.acls.get(a.key));
   }

   @Test
   public void storedTextShownAsText() throws Exception {
      // Values with markup characters are stored as they are: the lookup below uses the raw id.
      admin("action", "edituser", "user", "newuser", "id", "<i>b</i>", "name", "B&B", "pwd", "b",
         "address", "</textarea><b>", "note1", "a<b");
      User b = console.users.getByID("<i>b</i>");
      admins.desc = "<b>Admins</b>";
      String page = admin("user", b.key);
      // Every page escapes <, > and &, so a stored closing textarea tag shows up as text and
      // cannot end the form field early.
      assertTrue(page, page.contains("<h1>User &lt;i&gt;b&lt;/i&gt;: B&amp;B</h1>")
         && page.contains(">&lt;/textarea&gt;&lt;b&gt;</textarea>") && page.contains(">a&lt;b</textarea>"));
      page = admin("action", "showacls", "user", b.key);
      assertTrue(page, page.contains("<h1>B&amp;B: ACLs</h1>") && page.contains("<td>&lt;b&gt;Admins&lt;/b&gt;</td>"));
      assertTrue(admin("action", "reqdeluser", "user", b.key).contains("delete B&amp;B from"));
      page = admin("action", "users") + admin("action", "acls");
      assertTrue(page, page.contains("&lt;i&gt;b&lt;/i&gt;</a>") && page.contains("<td>B&amp;B</td>")
         && page.contains("&lt;b&gt;Admins&lt;/b&gt;</a>"));
      page = admin("action", "showmembers", "acl", "admin");
      assertTrue(page, page.contains("<h1>&lt;b&gt;Admins&lt;/b&gt; (admin): Members</h1>")
         && page.contains(">&lt;i&gt;b&lt;/i&gt;: B&amp;B"));
      assertTrue(admin("acl", "admin").contains("<h1>&lt;b&gt;Admins&lt;/b&gt; (admin): Settings</h1>"));
      // The <i> tags belong to the page; only the description inside them is escaped.
      assertTrue(admin("action", "reqdelacl", "acl", "admin").contains("<i>&lt;b&gt;Admins&lt;/b&gt;</i>"));
   }

   @Test
   public void fileTypes() throws Exception {
      // Empty filter, interpreter and icon fields are sent because the form always posts them.
      admin("action", "editmimetype", "mime", "newext", "ext", "md", "mtype", "text/markdown", "filter", "",
         "interpreter", "", "icon", "");
      assertTrue(admin("action", "mimetypes").contains("<td>text/markdown</td>"));
      // "newext" is refused as an extension.
      assertTrue(admin("action", "editmimetype", "mime", "md", "ext", "newext", "mtype", "text/x", "filter", "",
         "interpreter", "", "icon", "").contains("You can't use the file extension <i>newext</i>"));
      // Changing the extension moves the entry to the key "markdown" and removes "md", as the
      // checks after the restart show.
      admin("action", "editmimetype", "mime", "md", "ext", "markdown", "mtype", "text/plain", "filter", "",
         "interpreter", "", "icon", "/i.gif");
      restart();
      Filetype ft = (Filetype)console.filetypes.get("markdown");
      assertEquals("text/plain", ft.mime);
      assertEquals("/i.gif", ft.icon);
      assertNull(console.filetypes.get("md"));

      assertTrue(admin("action", "reqdelmimetype", "mime", "markdown").contains("delete the <i>markdown</i> file type"));
      admin("action", "confdelmimetype", "mime", "markdown", "button", "Delete");
      restart();
      assertNull(console.filetypes.get("markdown"));
   }

   @Test
   public void sessionsAndSystemSettings() throws Exception {
      // The preset 30 lets the check below show that both refused forms left the timeout
      // unchanged.
      console.sessiontimeout = 30;
      assertTrue(admin("action", "editst", "sessiontimeout", "x", "sessioncache", "5").contains("could not be interpreted"));
      assertTrue(admin("action", "editst", "sessiontimeout", "-1", "sessioncache", "5").contains("was negative"));
      assertEquals(30, console.sessiontimeout);
      console.sessions.newsession();
      // sessionkill empties the session list; sessionon is left out of the form, so it turns off
      // and is saved that way.
      admin("action", "editst", "sessionpersist", "on", "sessiontimeout", "45", "sessioncache", "7", "sessionkill", "on");
      assertEquals(0, console.sessions.count());
      assertFalse(console.sessionon);

      // The values sit at odd indices: 3 is domain, 5 ipaddr, 7 maxcachesize, 9 maxfilesize and 19
      // savetime.
      String[] form = {"action", "editsettings", "domain", "localhost", "ipaddr", "127.0.0.1", "maxcachesize", "2000",
         "maxfilesize", "8", "ccint", "5", "maxservlets", "20", "disconnecttime", "100", "keeptime", "50", "savetime", "0"};
      form[7] = "x";
      assertTrue(admin(form).contains("maximum cache size could not be interpreted"));
      form[7] = "2000";
      form[9] = "-1";
      assertTrue(admin(form).contains("negative value for the maximum file size"));
      form[9] = "8";
      admin(form);
      // These memory values are overwritten so that the checks after the restart can only pass on
      // values read from the file.
      console.sessionon = true;
      console.sessiontimeout = console.maxfilesize = console.ccint = console.maxservlets = 1;
      restart();
      assertFalse(console.sessionon);
      assertEquals(45, console.sessiontimeout);
      assertEquals(7, console.sessioncache);
      assertEquals(2000, console.maxcachesize);
      assertEquals(8, console.maxfilesize);
      assertEquals(5, console.ccint);
      assertEquals(20, console.maxservlets);
      assertEquals(50, console.keeptime);

      // The copy has two extra slots, 20 and 21, for chkipnow=on; the address changed at index 5
      // is not taken, and the check-now page is shown instead.
      String[] now = Arrays.copyOf(form, 22);
      now[5] = "127.0.0.9";
      now[20] = "chkipnow";
      now[21] = "on";
      assertTrue(admin(now).contains("Check name and IP address now"));
      assertNotEquals("127.0.0.9", console.ipaddr);

      // with an autosave interval, a change is written once the interval has passed
      form[19] = "5";
      form[3] = "example";
      admin(form);
      // With a 5 interval and a save just done, the new domain is held in memory and not yet in
      // the file.
      assertFalse(cfg().contains("domain:example;"));
      // Moving lastsaved back 5000 ms makes the interval look past, so the periodic call writes
      // the pending change.
      console.lastsaved -= 5000;
      console.periodic(System.currentTimeMillis());
      assertTrue(cfg().contains("domain:example;"));
   }

   /**
    * The saved file read as raw text, for checks made without a restart.
    */
   String cfg() throws Exception {
      return new String(Files.readAllBytes(new File(tmp.getRoot(), "vq/server/cfg/server.cfg").toPath()), "ISO-8859-1");
   }

   @Test
   public void other() throws Exception {
      assertTrue(admin("action", "other").contains("Flush cache"));
      assertTrue(admin("action", "showreg").contains("Product information"));
      // The object held before the refused keys; assertSame shows that neither key replaced it.
      ld before = console.ld;
      assertTrue(admin("action", "updatereg", "regkey", "hello").contains("Invalid registration"));
      ld wrong = new ld();
      wrong.lt = "someone";
      // A key made from an ld whose lt field is set is refused as well.
      assertTrue(admin("action", "updatereg", "regkey", wrong.toString()).contains("Invalid registration"));
      assertSame(before, console.ld);

      // The file type is added in memory only, so it can reach the file only through Save
      // settings.
      console.filetypes.add(new Filetype("txt", "text/plain"));
      // A directory named server.new makes the save fail; once it is deleted, the same save
      // succeeds.
      File block = new File(tmp.getRoot(), "vq/server/cfg/server.new");
      block.mkdir();
      assertTrue(admin("action", "savecfg").contains("could not be saved"));
      block.delete();
      assertTrue(admin("action", "savecfg").contains("Configuration saved"));
      restart();
      assertNotNull(console.filetypes.get("txt"));

      // Reset logs raises the count and saves it; zeroing it in memory shows that the restart
      // reads logs + 1 from the file.
      int logs = console.logcount;
      assertTrue(admin("action", "resetlogs").contains("Log files reset"));
      console.logcount = 0;
      restart();
      assertEquals(logs + 1, console.logcount);

      // Reading a file through the cache gives the flush something to remove; both the count and
      // the size drop to 0.
      console.cache.get(new File(tmp.getRoot(), "vq/server/cfg/server.cfg").getPath());
      assertTrue(admin("action", "flushcache").contains("Cache flushed"));
      assertEquals(0, console.cache.count());
      assertEquals(0, console.cache.size);
      boolean[] destroyed = {false};
      ServletInstance si = new ServletInstance();
      si.key = "9999:/s:/S";
      si.dname = "";
      // Only destroy is overridden, to record that flushservlets called it before emptying the
      // list.
      si.tservlet = new HttpServlet() {
         public void destroy() { destroyed[0] = true; }
      };
      console.Servlets.add(si);
      assertTrue(admin("action", "flushservlets").contains("All servlets have been stopped"));
      assertTrue(destroyed[0]);
      assertEquals(0, console.Servlets.count());
   }
}
