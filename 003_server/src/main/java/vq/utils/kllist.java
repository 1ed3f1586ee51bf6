package vq.utils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An ordered, doubly linked list of klentry. Positions for get(int) count from 1.
 */
public class kllist {

   klentry head, tail;
   int n;

   public klentry first() {
      return head;
   }

   public klentry last() {
      return tail;
   }

   public int count() {
      return n;
   }

   public void add(klentry e) {
      add(e, tail);
   }

   // after null puts e at the head
   public void add(klentry e, klentry after) {
      link(e, after);
   }

   public void addData(String key) {
      add(new klentry(key));
   }

   // A plain list keeps only the key; lists whose entries hold data override this.
   public void addData(String key, Object data) {
      addData(key);
   }

   public synchronized klentry get(String key) {
      klentry e = head;
      while (e != null && !(key == null ? e.key == null : key.equals(e.key)))
         e = e.nx;
      return e;
   }

   public synchronized klentry get(int pos) {
      klentry e = head;
      for (int i = 1; e != null && i < pos; i++)
         e = e.nx;
      return e;
   }

   // e loses its links; a caller walking the list takes next() before removing.
   public void remove(klentry e) {
      unlink(e);
   }

   public void moveUp(klentry e) {
      moveTo(e, null);
   }

   public synchronized void moveTo(klentry e, klentry after) {
      unlink(e);
      link(e, after);
   }

   public synchronized Enumeration enumKeys() {
      Vector v = new Vector();
      for (klentry e = head; e != null; e = e.nx)
         v.addElement(e.key);
      return v.elements();
   }

   public void save(vqos out) throws IOException {
      for (klentry e = head; e != null; e = e.nx)
         e.save(out);
   }

   // kills every entry and empties the list
   public synchronized void kill() {
      klentry e = head;
      while (e != null) {
         klentry next = e.nx;
         e.kill();
         e = next;
      }
      head = tail = null;
      n = 0;
   }

   synchronized void link(klentry e, klentry after) {
      e.pv = after;
      e.nx = (after == null) ? head : after.nx;
      if (e.pv == null) head = e; else e.pv.nx = e;
      if (e.nx == null) tail = e; else e.nx.pv = e;
      n++;
   }

   synchronized void unlink(klentry e) {
      if (e.pv == null ? head != e : e.pv.nx != e)
         return;
      if (e.pv == null) head = e.nx; else e.pv.nx = e.nx;
      if (e.nx == null) tail = e.pv; else e.nx.pv = e.pv;
      e.nx = e.pv = null;
      n--;
   }
}
