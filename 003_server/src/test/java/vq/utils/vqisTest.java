/*
 * Writes a config file with vqos, checks its raw text, then reads it back with vqis, covering
 * escaped values, skipped nested blocks and block ends.
 */
package vq.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class vqisTest {

   @Test
   public void configRoundTrip() throws Exception {
      File f = File.createTempFile("vqis", ".cfg");
      try {
         String odd = "a:b;c\\d\r\nnext line";
         vqos out = new vqos(f);
         out.writefield("odd", odd);
         out.openblock("http");
            out.writebool("on", true);
            out.openblock("unknown");
               out.writefield("x", "1");
               out.openblock("inner");
                  out.writefield("y", "2");
               out.closeblock();
            out.closeblock();
            out.writefield("port", "8080");
         out.closeblock();
         out.writeln();
         out.writebool("off", false);
         out.close();

         // the setup module edits these lines as plain text
         String text = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
         // Blocks are written as "name:" lines and fields as "name:value;" lines, each ending in
         // CRLF.
         assertTrue(text.contains("\nhttp:\r\n") && text.contains("\nport:8080;\r\n"));

         vqis in = new vqis("File", f.getPath());
         assertEquals("odd", in.readname());
         assertEquals(odd, in.readvalue());
         assertEquals("http", in.readname());
         assertEquals("on", in.readname());
         assertTrue(in.readbool());
         assertEquals("unknown", in.readname());
         // readvalue on a block name skips the whole block, nested "inner" included, so the next
         // name is "port".
         in.readvalue();
         assertEquals("port", in.readname());
         assertEquals("8080", in.readvalue());
         // null marks the end of the "http" block; the later null marks the end of the file.
         assertNull(in.readname());
         assertEquals("off", in.readname());
         assertFalse(in.readbool());
         assertNull(in.readname());
         in.close();
      } finally {
         // Deleting in finally removes the temp file even when an assertion fails.
         f.delete();
      }
   }
}
