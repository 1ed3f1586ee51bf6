package vq.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads what vqos writes. readname gives the next name, or null at the ";" that closes the
 * current block and at the end of the file. After a field name, readvalue gives its decoded
 * value; after a block name, it skips the whole block and gives null, so a reader skips any name
 * it does not know with readvalue. Blank lines and indentation are ignored.
 */
public class vqis {

   BufferedReader in;
   String value;   // raw value of the field just named; null after a block name

   public vqis(File file) throws IOException {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"));
   }

   // Both kinds in use ("File" and "") name a file.
   public vqis(String kind, String path) throws IOException {
      this(new File(path));
   }

   public String readname() throws IOException {
      String l = nextline();
      value = null;
      if (l == null || l.equals(";"))
         return null;
      int i = vqos.find(l, ':', 0);
      if (i < l.length() - 1)
         value = l.substring(i + 1, l.length() - 1);
      return vqos.decode(l.substring(0, i));
   }

   public String readvalue() throws IOException {
      if (value != null) {
         String v = vqos.decode(value);
         value = null;
         return v;
      }
      for (int depth = 1; depth > 0; ) {
         String l = nextline();
         if (l == null)
            break;
         if (l.equals(";"))
            depth--;
         else if (l.endsWith(":"))
            depth++;
      }
      return null;
   }

   public boolean readbool() throws IOException {
      return "true".equals(readvalue());
   }

   // dates are written as milliseconds
   public long readdate() throws IOException {
      return Long.parseLong(readvalue());
   }

   public String readln() throws IOException {
      return in.readLine();
   }

   public String readtrimln() throws IOException {
      String l = in.readLine();
      return (l == null) ? null : l.trim();
   }

   public void close() throws IOException {
      in.close();
   }

   // next line that is not blank, trimmed; null at the end of the file
   String nextline() throws IOException {
      String l;
      do {
         l = in.readLine();
      } while (l != null && (l = l.trim()).length() == 0);
      return l;
   }
}
