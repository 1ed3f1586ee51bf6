package vq.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes text lines, and the name/value format of server.cfg: a block opens with a line "name:"
 * and closes with a line ";", a field is a line "name:value;". Names and values go through
 * encode, so ':' ';' '\' and line breaks never appear raw in them. Nothing is buffered here, so
 * what is written is in the stream at once.
 */
public class vqos {

   OutputStream os;

   public vqos(OutputStream os) {
      this.os = os;
   }

   public vqos(File file) throws IOException {
      this(new FileOutputStream(file));
   }

   public vqos(String filename) throws IOException {
      this(new FileOutputStream(filename));
   }

   public vqos(String filename, boolean append) throws IOException {
      this(new FileOutputStream(filename, append));
   }

   public void write(String s) throws IOException {
      os.write(s.getBytes("ISO-8859-1"));
   }

   public void writeln(String s) throws IOException {
      write(s + "\r\n");
   }

   public void writeln() throws IOException {
      write("\r\n");
   }

   public void openblock(String name) throws IOException {
      writeln(encode(name) + ':');
   }

   public void writefield(String name, String value) throws IOException {
      writeln(encode(name) + ':' + encode(value) + ';');
   }

   public void writebool(String name, boolean value) throws IOException {
      writefield(name, value ? "true" : "false");
   }

   public void closeblock() throws IOException {
      writeln(";");
   }

   public void flush() throws IOException {
      os.flush();
   }

   public void close() throws IOException {
      os.close();
   }

   /**
    * '\' escapes ':' ';' and itself, and "\n" "\r" stand for line breaks. A null value is written
    * as an empty one. Plain words stay as they are: "port" gives "port", "a:b" gives "a\:b".
    */
   public static String encode(String s) {
      if (s == null)
         return "";
      StringBuffer b = new StringBuffer();
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         if (c == '\n')
            b.append("\\n");
         else if (c == '\r')
            b.append("\\r");
         else {
            if (c == ':' || c == ';' || c == '\\')
               b.append('\\');
            b.append(c);
         }
      }
      return b.toString();
   }

   // reverses encode
   static String decode(String s) {
      StringBuffer b = new StringBuffer();
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         if (c == '\\' && i + 1 < s.length()) {
            c = s.charAt(++i);
            if (c == 'n')
               c = '\n';
            else if (c == 'r')
               c = '\r';
         }
         b.append(c);
      }
      return b.toString();
   }

   // index of the first c in s not escaped by '\', from index i, or -1
   static int find(String s, char c, int i) {
      for (; i < s.length(); i++) {
         if (s.charAt(i) == '\\')
            i++;
         else if (s.charAt(i) == c)
            return i;
      }
      return -1;
   }
}
