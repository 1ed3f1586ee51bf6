/*
 * Tests user registration and password change by posting form fields to the servlets and checking
 * both the page text and the shared user and ACL lists. Before each test, lists() replaces
 * console.acls and console.users with fresh ones holding only one ACL, "Members", so no test sees
 * users left by another. post builds a request from ListsTest.req and a proxy response whose
 * writer fills a string, then calls doPost directly.
 */
package vq.server;

import static org.junit.Assert.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;

public class UserServletsTest {

   Acl acl;

   @Before
   public void lists() {
      // console.acls and console.users are static state shared by the servlets, so they are reset
      // here rather than in each test.
      console.acls = new Acls();
      console.users = new Users();
      acl = new Acl();
      acl.desc = "Members";
      console.acls.add(acl);
   }

   // posts the name/value pairs to the servlet and returns the page
   static String post(HttpServlet s, String... nv) throws Exception {
      StringWriter page = new StringWriter();
      PrintWriter w = new PrintWriter(page);
      // The proxy gives w for getWriter and null for every other method, so calls such as
      // setContentType have no effect.
      HttpServletResponse res = (HttpServletResponse)Proxy.newProxyInstance(UserServletsTest.class.getClassLoader(),
         new Class[] {HttpServletResponse.class}, (o, m, a) -> m.getName().equals("getWriter") ? w : null);
      HttpServletRequest req = ListsTest.req(nv);
      // Only UserReg and UserPwd are handled; any other servlet fails the cast.
      if (s instanceof UserReg) ((UserReg)s).doPost(req, res); else ((UserPwd)s).doPost(req, res);
      return page.toString();
   }

   @Test
   public void registration() throws Exception {
      // acl.open is only set at the next step, so this post must be refused and leave no user.
      String page = post(new UserReg(), "acl", acl.key, "id", "ann", "pwd", "p1", "pwd2", "p1");
      assertTrue(page.contains("not open"));
      assertNull(console.users.getByID("ann"));

      acl.open = true;
      assertTrue(post(new UserReg(), "acl", acl.key, "id", "ann", "pwd", "p1", "pwd2", "p2").contains("differ"));
      // An ID of a single space is refused like an empty one.
      assertTrue(post(new UserReg(), "acl", acl.key, "id", " ", "pwd", "p1", "pwd2", "p1").contains("enter an ID"));
      assertTrue(post(new UserReg(), "acl", acl.key, "id", "ann", "pwd", "", "pwd2", "").contains("enter a password"));
      assertNull(console.users.getByID("ann"));

      post(new UserReg(), "acl", acl.key, "id", "ann", "pwd", "p1", "pwd2", "p1");
      User ann = console.users.getByID("ann");
      assertEquals("p1", ann.getPwd());
      assertTrue(acl.isMember(ann, false));
      // A second registration under a taken ID is refused and keeps the first password, p1.
      assertTrue(post(new UserReg(), "acl", acl.key, "id", "ann", "pwd", "p3", "pwd2", "p3").contains("already in use"));
      assertEquals("p1", ann.getPwd());
   }

   @Test
   public void passwordChange() throws Exception {
      User u = new User();
      u.id = "ann";
      u.password = "old";
      console.users.add(u);
      // A wrong password and an unknown ID give the same "Access denied" page.
      assertTrue(post(new UserPwd(), "id", "ann", "pwd", "wrong", "newpwd", "n", "newpwd2", "n").contains("Access denied"));
      assertTrue(post(new UserPwd(), "id", "nobody", "pwd", "old", "newpwd", "n", "newpwd2", "n").contains("Access denied"));
      assertTrue(post(new UserPwd(), "id", "ann", "pwd", "old", "newpwd", "", "newpwd2", "").contains("enter a new password"));
      assertTrue(post(new UserPwd(), "id", "ann", "pwd", "old", "newpwd", "n", "newpwd2", "m").contains("differ"));
      // None of the refused posts changed the stored password.
      assertEquals("old", u.getPwd());
      post(new UserPwd(), "id", "ann", "pwd", "old", "newpwd", "new", "newpwd2", "new");
      assertEquals("new", u.getPwd());
   }
}
