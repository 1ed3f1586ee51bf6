package vq.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * String helpers for cookies and query strings.
 */
public class utils {

   public static String b64Encode(String s) {
      return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.ISO_8859_1));
   }

   public static String qsEncode(String s) {
      return URLEncoder.encode(s, StandardCharsets.ISO_8859_1);
   }

   // null stays null
   public static String qsDecode(String s) {
      return (s == null) ? null : URLDecoder.decode(s, StandardCharsets.ISO_8859_1);
   }

   // value of the cookie name in a Cookie header ("a=1; b=2"), or null
   public static String getCookieAttr(String header, String name) {
      if (header == null)
         return null;
      String[] parts = header.split(";");
      for (int i = 0; i < parts.length; i++) {
         String p = parts[i].trim();
         if (p.startsWith(name + "="))
            return p.substring(name.length() + 1);
      }
      return null;
   }
}
