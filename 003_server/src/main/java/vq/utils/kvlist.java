package vq.utils;

/**
 * An ordered list of key/value pairs. Keys match whatever their case, as header and tag attribute
 * names do.
 */
public class kvlist extends kllist {

   public synchronized klentry get(String key) {
      klentry e = head;
      while (e != null && !key.equalsIgnoreCase(e.key))
         e = e.nx;
      return e;
   }

   public String getValue(String key) {
      kventry e = (kventry)get(key);
      return (e == null) ? null : e.value;
   }

   // replaces the value of the first entry with this key, or adds one at the end
   public synchronized void setValue(String key, String value) {
      kventry e = (kventry)get(key);
      if (e == null)
         addData(key, value);
      else
         e.value = value;
   }

   public void addData(String key, String value) {
      add(new kventry(key, value));
   }

   public void addData(String key, String value, klentry after) {
      add(new kventry(key, value), after);
   }
}
