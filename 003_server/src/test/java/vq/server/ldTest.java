/*
 * Checks that an ld written by toString reads back through its String constructor, with
 * separators, backslashes, line breaks, a negative number and Long.MAX_VALUE in its fields.
 */
package vq.server;

import static org.junit.Assert.*;

import org.junit.Test;

public class ldTest {

   // a licence written by lk.toString() reads back through ld(String) unchanged
   @Test
   public void keyTextReadsBack() {
      ld l = new ld();
      l.lt = "Ann: licensee; a\\b";
      l.lta = "line 1\r\nline 2";
      l.cd = 1234567890123L;
      l.cc = -5;
      l.ad = Long.MAX_VALUE;
      l.d4 = 7;
      ld r = new ld(l.toString());
      assertEquals(l.lt, r.lt);
      assertEquals(l.lta, r.lta);
      assertEquals(l.toString(), r.toString());
   }
}
