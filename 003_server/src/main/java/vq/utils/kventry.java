package vq.utils;

import java.io.IOException;

/**
 * An entry of a kvlist: a key and a String value.
 */
public class kventry extends klentry {

   public String value;

   public kventry(String key, String value) {
      super(key);
      this.value = value;
   }

   public void save(vqos out) throws IOException {
      out.writefield(key, value);
   }
}
