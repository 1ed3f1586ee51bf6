/*
 * Builds img and a tags as strings, passing src, alt and href through rquote so each becomes a
 * quoted, escaped attribute value. Link text and the numeric sizes go in exactly as given.
 */
package vq.utils;

/**
 * Small HTML pieces for the admin pages.
 */
public class html {

   public static String rimage(String src, int width, int height, int border) {
      return "<img src=" + rquote(src) + " width=" + width + " height=" + height + " border=" + border + ">";
   }

   public static String rimage(String src, int width, int height, int border, String alt) {
      return "<img src=" + rquote(src) + " width=" + width + " height=" + height + " border=" + border + " alt=" + rquote(alt) + ">";
   }

   public static String rlink(String text, String url) {
      return "<a href=" + rquote(url) + ">" + text + "</a>";
   }

   // the text as a quoted attribute value: "a<b" gives "\"a&lt;b\""; null gives ""
   public static String rquote(String s) {
      // Only the four characters below are replaced, so single quotes and all other characters
      // pass through as they are.
      StringBuffer b = new StringBuffer("\"");
      for (int i = 0; s != null && i < s.length(); i++) {
         char c = s.charAt(i);
         if (c == '&') b.append("&amp;");
         else if (c == '"') b.append("&quot;");
         else if (c == '<') b.append("&lt;");
         else if (c == '>') b.append("&gt;");
         else b.append(c);
      }
      return b.append('"').toString();
   }
}
