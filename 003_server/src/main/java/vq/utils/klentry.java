package vq.utils;

import java.io.IOException;

/**
 * An entry of a kllist: a key and the links to its neighbours.
 */
public class klentry {

   public String key;
   klentry nx, pv;

   public klentry() { }

   public klentry(String key) {
      this.key = key;
   }

   public klentry next() {
      return nx;
   }

   public klentry prev() {
      return pv;
   }

   // Entries that hold configuration write themselves here; kllist.save calls it for each entry.
   public void save(vqos out) throws IOException { }

   public void kill() {
      key = null;
      nx = null;
      pv = null;
   }
}
