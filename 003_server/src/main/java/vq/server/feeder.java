/*
 * Copies bytes from a stream into a child process's standard input on its own thread, then closes
 * that input and waits for the process to exit.
 */
package vq.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class feeder extends Thread {

   Process proc = null;
   OutputStream os = null;
   InputStream is = null;
   int count = - 1;

   feeder(Process proc, InputStream is, int count) {
      this.proc = proc;
      this.os = proc.getOutputStream();
      this.is = is;
      this.count = count;
   }

   public void run() {
      try {
         byte[] buf = new byte[512];
         int n = -1;
         // A negative count copies until the stream ends. Otherwise at most count bytes are read and
         // written.
         if (this.count < 0) {
            while ((n = is.read(buf)) > 0) {
               os.write(buf, 0, n);
            }
         } else {
            // With count 1300 it reads 512, 512, then min(512, 276) = 276 and stops at zero; an
            // earlier end of stream stops it sooner.
            while (this.count > 0 && (n = is.read(buf, 0, Math.min(buf.length, this.count))) > 0) {
               os.write(buf, 0, n);
               this.count -= n;
            }
         }
      } catch(Exception e) {
         System.out.println("Error feeding process: " + e);
      } finally {
         try { os.flush(); } catch (IOException e) { }
         // Closing the input lets the process see end of input before waitFor blocks.
         try { os.close(); } catch (IOException e) { }
         try { proc.waitFor(); } catch (Exception e2) { }
      }
   }

}
