/*
 * Reads at most datalength bytes from the wrapped stream, counting them and remembering the last
 * two bytes read.
 */
package vq.server;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

class sis extends ServletInputStream{
private InputStream is;
int count=0,datalength;
int lastByte=0,prevByte=0; // last and previous read byte

public sis(InputStream is,int length) throws IOException {
  this.is=is; 
  datalength=length;
  }
public int read() throws IOException {
  if (count<datalength) { count++; prevByte=lastByte; return (lastByte=is.read()); } 
  return -1;
  }
public int read(byte[] b, int off, int len) throws IOException {
  if (count<datalength) {
    // Clamping keeps bulk reads within datalength, e.g. count 90, datalength 100, len 50 asks for
    // only 10.
    if (len>(datalength-count)) len=datalength-count;
    int br=is.read(b,off,len);
    if (br>0) count+=br;
    if (br>0) { prevByte=(br>1)?b[off+br-2]:lastByte; lastByte=b[off+br-1]; }  // only the bytes read
    return br;
    }   
  return -1;
  }
}
