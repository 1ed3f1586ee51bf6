/*
 * Response type that can also take an InputStream through setrepis.
 */
package vq.server;

import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;

interface vqrep extends HttpServletResponse { 
  public void setrepis(InputStream rep);
  }
