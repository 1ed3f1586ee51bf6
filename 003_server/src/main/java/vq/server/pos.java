package vq.server;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

/**
 * A servlet output stream that passes every byte on to another stream, e.g. the buffer a pipe or
 * an embedded page collects its output in.
 */
class pos extends ServletOutputStream{
private OutputStream os;
public pos(OutputStream os){
  this.os=os;
  }
public void write(int b) throws IOException {
  os.write(b);
  }
}
