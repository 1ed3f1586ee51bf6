/*
 * Holds objects under String keys in kllist order: addData wraps each pair in a koentry, and
 * enumObj copies the objects out under the list's lock.
 */
package vq.utils;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An ordered list of koentry: objects under String keys.
 */
public class kolist extends kllist {

   public void addData(String key, Object object) {
      add(new koentry(key, object));
   }

   public void addData(String key, Object object, koentry after) {
      add(new koentry(key, object), after);
   }

   public synchronized Enumeration enumObj() {
      Vector v = new Vector();
      for (klentry e = head; e != null; e = e.nx)
         v.addElement(((koentry)e).object);
      return v.elements();
   }
}
