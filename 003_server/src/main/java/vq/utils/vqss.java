package vq.utils;

/**
 * Reads values in vqos's encoding from a String: each value ends at the next unescaped ';'.
 */
public class vqss {

   String s;
   int pos;

   public vqss(String s) {
      this.s = s;
   }

   // moves to just after the next c
   public void readto(char c) {
      int i = s.indexOf(c, pos);
      pos = (i < 0) ? s.length() : i + 1;
   }

   public String readvalue() {
      int i = vqos.find(s, ';', pos);
      if (i < 0)
         i = s.length();
      String v = vqos.decode(s.substring(pos, i));
      pos = Math.min(i + 1, s.length());
      return v;
   }
}
