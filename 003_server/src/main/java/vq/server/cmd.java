/*
 * Reads commands from standard input on its own thread and acts on shared console state. A command
 * can toggle hit display or the window, change the administration port, stop, redraw, or turn an
 * HttpServer on or off by port. Its four messages are static: rc loads them from a settings
 * stream, sc writes them back and vc passes them to a count. run opens sysin, so readln works only
 * after run has started.
 */
package vq.server;

import java.io.IOException;
import java.io.InputStreamReader;

import vq.utils.vqis;
import vq.utils.vqos;

class cmd extends Thread {

   /**
    * The field names used here must match across rc, sc and vc for a saved message to load back.
    */
   private static String portnumprompt     = "Enter new port number for administration server:";
   private static String cantparseportmsg = "Unable to parse port number: ";
   private static String cantparsemsg     = console.appnametext + " can't understand that command: ";
   private static String cantfindservermsg = console.appnametext + " can't find that server."; 

// From disk ----------------------------------------------------------------

   static void rc(vqis vq) throws IOException {
      // An unknown name still has its value read, so the next readname starts at the following
      // pair.
      for (String name = vq.readname(); name != null; name = vq.readname()) {
         if (name.equals("portnumprompt"))     { portnumprompt      = vq.readvalue(); continue; }
         if (name.equals("cantparseportmsg"))  { cantparseportmsg  = vq.readvalue(); continue; }
         if (name.equals("cantparsemsg"))      { cantparsemsg      = vq.readvalue(); continue; }
         if (name.equals("cantfindservermsg")) { cantfindservermsg  = vq.readvalue(); continue; }
         vq.readvalue();
      }
   }

// To disk ------------------------------------------------------------------

   static void sc(vqos vq) throws IOException {
      vq.openblock("commandline");
         vq.writefield("portnumprompt",      portnumprompt);
         vq.writefield("cantparseportmsg",   cantparseportmsg);
         vq.writefield("cantparsemsg",       cantparsemsg);
         vq.writefield("cantfindservermsg",  cantfindservermsg);
      vq.closeblock();
   }

   public void run() {
      sysin = new InputStreamReader(System.in);
      console.displayconsole();
      // This loop sees a change of running only between lines, so a Shutdown from the window is
      // noticed here after the next line arrives.
      while(console.running) {
         String s = readln();
         if (s == null) break;
         // trim also drops the '\r' of CRLF input, and lowercasing makes the commands
         // case-insensitive.
         s = s.trim().toLowerCase();
         if (s.equals("d")) {
            console.consoleshowhits = !console.consoleshowhits;
            console.changed = true;
         } else if (s.equals("g") && console.ld.ed > System.currentTimeMillis()) {
            // Reached only while console.ld.ed is later than the current time; otherwise g falls
            // to the last branch, fails to parse as a number, and cantparsemsg is printed.
            if (console.gui != null) {
               console.gui.dispose();
               // Nulling gui lets the next g build a fresh window.
               console.gui = null;
               console.guion = false;
               console.changed = true;
            } else {
               console.gui = new gui();
               console.guion = true;
               console.changed = true;
            }
         } else if (s.equals("ap")) {
             System.out.print(portnumprompt);
             String answer = readln();
             // End of input during the prompt leaves the loop entirely.
             if (answer == null) break;
             try {
                int port = Integer.parseInt(answer.trim());
                if (port != console.adminserver.port)
                   console.adminserver.setPort(port);
             } catch (Exception e) {
                System.out.println(cantparseportmsg + e);
             }
         } else if (s.equals("x")) {
            console.running = false;
         } else if (s.equals("")) {
            console.displayconsole();
         } else {
            // Any other input is taken as the port of an HTTP server, and that server is stopped
            // if running or started if not. Exceptions thrown by turnoff() or turnon() are also reported with
            // cantparsemsg.
            int n = -1;
            try {
               n = Integer.parseInt(s);
               // Walks the server list to the first HttpServer whose port equals n.
               HttpServer httpserver = (HttpServer)console.servers.first();
               while (httpserver != null && httpserver.port != n) httpserver = (HttpServer)httpserver.next();
               if (httpserver == null)
                  System.out.println(cantfindservermsg);
               else if (httpserver.running)
                  httpserver.turnoff();
               else
                  httpserver.turnon();
            } catch (Exception e) {
               System.out.println(cantparsemsg + e);
            }
         }
         // Settings are written right after a command only when savetime is 0.
         if (console.changed && console.savetime == 0) 
            console.save();
      }
   }

   InputStreamReader sysin;

   /**
    * Reads characters up to '\n' and leaves the newline out. An exception ends the line early and
    * returns what was read so far. At the end of the input it returns null.
    */
   String readln() {
      StringBuffer buffer = new StringBuffer();
      try {
         int c = sysin.read();
         // A final line with no newline is still returned as text; only an end of input before any
         // character gives null.
         if (c == -1) return null;
         while (c != '\n' && c != -1) {
            buffer.append((char)c);
            c = sysin.read();
         }
      } catch (Exception e) {
      }
      return buffer.toString();
   }

   static void vc(count crc) {
      crc.update(portnumprompt);
      crc.update(cantparseportmsg);
      crc.update(cantparsemsg);
      crc.update(cantfindservermsg);
   }

}
