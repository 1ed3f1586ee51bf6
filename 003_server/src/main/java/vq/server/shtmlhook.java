/*
 * Lets a servlet run against a wrapped request and response while its body output is captured in
 * memory. Most request and response methods forward to req and rep. Parameters are read from the
 * supplied kvlist, the servlet path is sname, and path info, query string, body input, request
 * attributes and content length appear absent or empty. Headers, cookies, status, redirects and
 * errors still go to the real response. The first getOutputStream or getWriter call creates
 * buffer, which, like writer, is a package field left for the caller to read.
 */
package vq.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import vq.utils.klentry;
import vq.utils.kllist;
import vq.utils.kventry;
import vq.utils.kvlist;

class shtmlhook implements ServletRequest,ServletResponse,HttpServletRequest,HttpServletResponse{
/**
 * Returned as the servlet path by getServletPath.
 */
String sname;
HttpServletRequest            req;
HttpServletResponse rep;
/**
 * Parameter source for getParameter, getParameterNames and getParameterValues; the wrapped
 * request's own parameters are never consulted.
 */
kvlist reqpars;
/**
 * Null until a stream or writer is handed out; reset sets it back to null, so the next
 * getOutputStream or getWriter call creates a new buffer.
 */
ByteArrayOutputStream buffer;
/**
 * Set only by getWriter; stays null when the servlet took the output stream instead.
 */
PrintWriter writer;
/**
 * Standard HTTP status codes, with the same values as those in HttpServletResponse; setStatus and
 * sendError pass any code unchanged to rep.
 */
public static final int SC_OK = 200;
public static final int SC_CREATED = 201;
public static final int SC_ACCEPTED = 202;
public static final int SC_NO_CONTENT = 204;
public static final int SC_MOVED_PERMANENTLY = 301;
public static final int SC_MOVED_TEMPORARILY = 302;
public static final int SC_NOT_MODIFIED = 304;
public static final int SC_BAD_REQUEST = 400;
public static final int SC_UNAUTHORIZED = 401;
public static final int SC_FORBIDDEN = 403;
public static final int SC_NOT_FOUND = 404;
public static final int SC_INTERNAL_SERVER_ERROR = 500;
public static final int SC_NOT_IMPLEMENTED = 501;
public static final int SC_BAD_GATEWAY = 502;
public static final int SC_SERVICE_UNAVAILABLE = 503;
public ServletOutputStream getOutputStream() throws IOException{
  // only the first call gets a stream; output is collected in buffer
  if (buffer==null) {
    buffer=new ByteArrayOutputStream();
    return new pos(buffer);
    }
  // A second call, or a call after getWriter, gets null rather than the existing stream.
  return null;
  }
public java.io.PrintWriter getWriter() throws IOException{
  if (buffer==null) {
    buffer=new ByteArrayOutputStream();
    // This PrintWriter does not flush on its own; ShtmlParser flushes it once the servlet returns.
    return writer=new PrintWriter(buffer);
    }
  // A second call, or a call after getOutputStream, gets null, so only one of the two can be
  // obtained, and only once.
  return null;
  }
public Cookie[] getCookies()                  {return req.getCookies();}
public String getAuthType()                   {return req.getAuthType();}              
public boolean isRequestedSessionIdFromUrl()  {return req.isRequestedSessionIdFromUrl();}
public String encodeUrl(String url)           {return rep.encodeUrl(url);}
public String getMethod()                     {return req.getMethod();}
public String encodeRedirectUrl(String url)   {return rep.encodeRedirectUrl(url);}
public Enumeration getHeaderNames()           {return req.getHeaderNames();}
public void sendRedirect(String url) throws IOException         {rep.sendRedirect(url);}
public String getRemoteAddr()                 {return req.getRemoteAddr();}
public String getRequestURI()                 {return req.getRequestURI();}
/**
 * No extra path is reported: getPathInfo and getPathTranslated are always null.
 */
public String getPathInfo()                   {return null;}
public boolean containsHeader(String headerName){return rep.containsHeader(headerName);}
public String getPathTranslated()             {return null;}
public String getRealPath(String path)        {return req.getRealPath(path);}
public void sendError(int status, String message) throws IOException{rep.sendError(status,message);}   
public void sendError(int status) throws IOException                 {rep.sendError(status);}   
public int getIntHeader(String name)            {return req.getIntHeader(name);}
public Enumeration getParameterNames()          {return reqpars.enumKeys();}
/**
 * The request body is not available to the wrapped servlet: getInputStream, like getReader,
 * returns null and getContentLength reports 0.
 */
public ServletInputStream getInputStream() throws IOException {return null;}
public String getRemoteHost()                   {return req.getRemoteHost();}
public String[] getParameterValues(String name) {
  // Each value is stored as the key of a list entry.
  kllist values=new kllist();
  kventry en=(kventry)reqpars.first();
  // Both sides are lowercased, so a request for "ID" also collects entries stored as "id" or "Id";
  // every matching entry contributes its value.
  String lcname=name.toLowerCase();
  while (en!=null) {
    if (en.key.toLowerCase().equals(lcname)) values.addData(en.value,null);
    en=(kventry)en.next();
    }
  // With no match the result is null, not an empty array.
  if (values.count()>0) {
    String[] ret=new String[values.count()]; int i=0;
    klentry lent=values.first();
    while (lent!=null) {
      ret[i++]=lent.key;
      lent=lent.next();
      }
    return ret;
    }
  return null; 
  }
public long getDateHeader(String name)          {return req.getDateHeader(name);}
public boolean isRequestedSessionIdFromURL()    {return req.isRequestedSessionIdFromURL();}
public String encodeURL(String url)             {return rep.encodeURL(url);}
public HttpSession getSession(boolean create)   {return req.getSession(create);}
public HttpSession getSession()                 {return req.getSession();}
public BufferedReader getReader() throws IOException {return null;}
public void setIntHeader(String name, int value){rep.setIntHeader(name,value);}
public void setDateHeader(String name, long date){rep.setDateHeader(name,date);}
/**
 * Content type and content length set by the wrapped servlet are dropped, so they never reach the
 * real response's headers.
 */
public void setContentType(String s){}
public String encodeRedirectURL(String url)     {return rep.encodeRedirectURL(url);}

public String getRequestedSessionId()           {return req.getRequestedSessionId();}

public boolean isRequestedSessionIdValid()      {return req.isRequestedSessionIdValid();}

public void setStatus(int sc, String sm)        {rep.setStatus(sc,sm);}
public void setStatus(int sc)                   {rep.setStatus(sc); } 
                                                
public String getRemoteUser()                   {return req.getRemoteUser();}           
public String getContentType()                  {return req.getContentType();}
public boolean isRequestedSessionIdFromCookie() {return req.isRequestedSessionIdFromCookie();}
/**
 * Scheme, server name and character encoding are fixed values here rather than taken from the
 * request: always "http", console.domain and "ISO-8859-1".
 */
public String getScheme()                       {return "http";}
/**
 * Request attributes are not kept: getAttribute returns null, setAttribute and removeAttribute do
 * nothing, and getAttributeNames yields an empty enumeration.
 */
public Object getAttribute(String name)         {return null;}    
public String getServerName()                   {return console.domain;}
public String getProtocol()                     {return req.getProtocol();}
public String getParameter(String name)         {return reqpars.getValue(name);}
public String getCharacterEncoding()            {return "ISO-8859-1";}
public void setContentLength(int len)           {}
public int getContentLength()                   {return 0;}
public String getQueryString()                  {return null;}
public int getServerPort()                      {return req.getServerPort();}       

public String getHeader(String name)            {return req.getHeader(name);}

                                                                      
public void setHeader(String name, String value){rep.setHeader(name,value);}
public void addCookie(Cookie cookie)            {rep.addCookie(cookie);}

public String getServletPath(){return sname;}
public Enumeration getAttributeNames()          {return new Vector().elements();}
public void setAttribute(String name, Object o) {}
public void removeAttribute(String name)        {}
public Locale getLocale()                       {return req.getLocale();}
public Enumeration getLocales()                 {return req.getLocales();}
public RequestDispatcher getRequestDispatcher(String path) {return req.getRequestDispatcher(path);}
public boolean isSecure()                       {return req.isSecure();}
public String getContextPath()                  {return req.getContextPath();}
public Enumeration getHeaders(String name)      {return req.getHeaders(name);}
public Principal getUserPrincipal()             {return req.getUserPrincipal();}
public boolean isUserInRole(String role)        {return req.isUserInRole(role);}
/**
 * The output is captured in buffer, so there is nothing to flush or commit; reset drops it.
 */
public void flushBuffer() throws IOException    {}
/**
 * Reports no buffer and never committed, since the captured output does not go to rep through this
 * object.
 */
public int getBufferSize()                      {return 0;}
public void setBufferSize(int size)             {}
public boolean isCommitted()                    {return false;}
public void reset()                             {buffer=null;}
public void setLocale(Locale loc)               {rep.setLocale(loc);}
public void addHeader(String name, String value) {rep.addHeader(name,value);}
public void addIntHeader(String name, int value) {rep.addIntHeader(name,value);}
public void addDateHeader(String name, long date) {rep.addDateHeader(name,date);}

/**
 * Stores the given references as they are; req and rep are shared with the caller and every
 * forwarding method uses them.
 */
shtmlhook(String sname,HttpServletRequest req,HttpServletResponse rep,kvlist reqpars){
  this.sname=sname;
  this.req=req;this.rep=rep;
  this.reqpars=reqpars;
  }
}
