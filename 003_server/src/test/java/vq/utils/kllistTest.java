/*
 * Tests kllist ordering and removal on klentry items, and kvlist lookups that ignore the case of
 * header names.
 */
package vq.utils;

import static org.junit.Assert.*;

import org.junit.Test;

public class kllistTest {

   static String keys(kllist l) {
      StringBuffer b = new StringBuffer();
      for (klentry e = l.first(); e != null; e = e.next())
         b.append(e.key);
      return b.toString();
   }

   @Test
   public void positionsMovesAndRemoval() {
      kllist l = new kllist();
      klentry a = new klentry("a"), c = new klentry("c");
      l.add(a);
      l.add(c);
      // add(e, a) inserts after a and add(e, null) at the head, which gives "0abc".
      l.add(new klentry("b"), a);
      l.add(new klentry("0"), null);
      assertEquals("0abc", keys(l));
      // get counts from 0, and an index past the end gives null.
      assertEquals("b", l.get(3).key);
      assertNull(l.get(5));

      // moveUp puts c at the head rather than one place up: "0abc" becomes "c0ab".
      l.moveUp(c);
      assertEquals("c0ab", keys(l));
      assertEquals("b", l.last().key);

      // callers take next() before removing the entry they stand on
      klentry next;
      for (klentry e = l.first(); e != null; e = next) {
         next = e.next();
         if (!e.key.equals("a"))
            l.remove(e);
      }
      assertEquals("a", keys(l));
      assertEquals(1, l.count());
      assertSame(a, l.last());
   }

   @Test
   public void headerNamesMatchWhateverTheirCase() {
      kvlist h = new kvlist();
      h.addData("Content-Length", "10");
      // A name differing only in case replaces the existing value, so two names remain.
      h.setValue("content-length", "12");
      h.setValue("Content-Type", "text/plain");
      assertEquals("12", h.getValue("CONTENT-LENGTH"));
      assertEquals(2, h.count());
      assertNull(h.getValue("Referer"));
   }
}
