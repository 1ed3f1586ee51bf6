/*
 * Sends response body bytes to thandler.bos, making the handler write its header before the first
 * byte. With a known content length at most that many bytes are written and the rest dropped;
 * otherwise every byte passes and repcontlen counts them.
 */
package vq.server;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

class sos extends ServletOutputStream{
private handler thandler;
private long count;
private boolean countknown;
private void checkheader(){
  if (thandler.repheaderwritten==false){
    try{thandler.writerepheader();}catch(Exception e){;}
    count=thandler.repcontlen;
    // An unknown length is -1; repcontlen restarts at 0 to count the bytes actually sent.
    if (count==-1) {countknown=false; thandler.repcontlen=0L;}
    else countknown=true;   
    }
  }
public void close() throws IOException {;}
public sos(handler thandler){
  this.thandler=thandler;
  }
public void write(int b) throws IOException { // to send to socket
  checkheader();
  if (countknown) {
    if (count>0)  {
      thandler.bos.write(b); count--;
      }
    }
  else {
    thandler.bos.write(b); thandler.repcontlen++;
    }
  }
public void write(byte[] b,int off,int len) throws IOException {
  checkheader();
  if (count==-1){
    thandler.bos.write(b,off,len);
    thandler.repcontlen+=len;
    }
  else {  
    // output beyond the known content length is cut off
    if (len>count) len=(int)count;
    if (count>=len) { 
      thandler.bos.write(b,off,len); 
      count-=len; 
      }  // others are cut off
    }
  }
public void flush() throws IOException{
  thandler.bos.flush();
  }
}
