/*
 * Checks a Hits store kept in a temporary file: hits and referers are counted only while it is
 * open, written out on close and read back on open. A reset then moves the file aside and counting
 * starts again.
 */
package vq.server;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class HitsTest {

   @Test
   public void countsSurviveCloseAndOpen() throws Exception {
      // The file is deleted straight away so that Hits starts from no file at all.
      File f = File.createTempFile("hits", ".log");
      f.delete();
      Hits h = new Hits("hits", 0);
      h.fname = f.getPath();
      try {
         h.registerHit("/early");   // closed: not counted
         assertTrue(h.setreferersstatus(true, true));
         h.registerReferer("/a.html", "http://127.0.0.1/x");
         h.registerReferer("/a.html", "http://127.0.0.1/x");
         // An empty referer counts toward the page's hits, but it adds no referer entry, so 3 hits
         // come with a single referer.
         h.registerReferer("/a.html", "");
         h.close();
         // After close the store is empty, so the counts checked next can only come from the file.
         assertNull(h.get("/a.html"));
         h.open();
         Hit a = (Hit)h.get("/a.html");
         assertEquals(3, a.hitcount);
         assertEquals(2, ((Hit)a.referers.get("http://127.0.0.1/x")).hitcount);
         assertEquals(1, a.referers.count());
         assertNull(h.get("/early"));

         // a reset moves the file aside and counting starts again
         h.reset("-old");
         assertNull(h.get("/a.html"));
         assertTrue(new File(console.getname(h.fname) + "-old").exists());
      } finally {
         f.delete();
         new File(console.getname(h.fname) + "-old").delete();
      }
   }
}
