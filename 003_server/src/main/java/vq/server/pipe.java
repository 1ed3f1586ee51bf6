/*
 * Serves as both the request and the response of a servlet call, so that one servlet's reply can
 * become the input of the next request. Request getters pass through to handler, while the status,
 * headers and body set by the servlet are kept here. Headers go in repheader, and the body goes
 * either in repos, filled through getOutputStream or getWriter, or in a stream given to setrepis.
 * turnaround then makes that body the stream read by getInputStream and copies its length and
 * content type into handler's request headers.
 */
package vq.server;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import vq.utils.kvlist;

class pipe implements ServletRequest,ServletResponse,HttpServletRequest,vqrep{
    handler handler;
    kvlist repheader=new kvlist();
    /**
     * Status of the reply; each setStatus call overwrites both the code and the text.
     */
    int repstatuscode=200;
    String repstatusstr="OK";
    /**
     * Body stream given to setrepis; turnaround uses it only when repos is null.
     */
    InputStream repis=null;
    ByteArrayOutputStream repos=null;
    /**
     * Length of the reply body, taken from setContentLength or from the bytes in repos at
     * turnaround, and the length passed to the stream that getInputStream returns.
     */
    long repcontlen;
    InputStream reqis=null;
    PrintWriter writer=null;
    /**
     * These constants hold the same codes that setStatus(int) gives names to.
     */
    public static final int SC_OK=200;
    public static final int SC_CREATED=201;
    public static final int SC_ACCEPTED=202;
    public static final int SC_NO_CONTENT=204;
    public static final int SC_MOVED_PERMANENTLY=301;
    public static final int SC_MOVED_TEMPORARILY=302;
    public static final int SC_NOT_MODIFIED=304;
    public static final int SC_BAD_REQUEST=400;
    public static final int SC_UNAUTHORIZED=401;
    public static final int SC_FORBIDDEN=403;
    public static final int SC_NOT_FOUND=404;
    public static final int SC_INTERNAL_SERVER_ERROR=500;
    public static final int SC_NOT_IMPLEMENTED=501;
    public static final int SC_BAD_GATEWAY=502;
    public static final int SC_SERVICE_UNAVAILABLE=503;
    /**
     * Wraps repos, so getOutputStream must have run first. The handler flushes the writer into
     * repos once the servlet returns.
     */
    public PrintWriter getWriter()throws IOException{
        return(writer=new PrintWriter(repos));
        }
    public String[] getParameterValues(String na){
        return(handler.getParameterValues(na));
        }
    public boolean isRequestedSessionIdFromURL(){
        return(handler.isRequestedSessionIdFromURL());
        }
    public String encodeURL(String a){
        return(handler.encodeURL(a));
        }
    /**
     * Each call wraps the current reqis with repcontlen cast to int; until turnaround runs, reqis
     * is null.
     */
    public ServletInputStream getInputStream()throws IOException{
        return(new sis(reqis,(int)repcontlen));
        }
    public BufferedReader getReader()throws IOException{
        return(new BufferedReader(new InputStreamReader(getInputStream())));
        }
    /**
     * A header that is present but not a decimal int makes Integer.parseInt throw
     * NumberFormatException; an absent header gives -1.
     */
    public int getIntHeader(String nam){
        String s=handler.reqheader.getValue(nam);
        if(s!=null){
            return(Integer.parseInt(s));
            }
        return(-1);
        }
    public Enumeration getParameterNames(){
        return(handler.getParameterNames());
        }
    public String getRemoteHost(){
        return(handler.getRemoteHost());
        }
    /**
     * Date.parse returns milliseconds since the epoch; an absent or unparseable header gives -1.
     */
    public long getDateHeader(String nam){
        long d;
        String s=handler.reqheader.getValue(nam);
        if(s!=null){
            try{d=Date.parse(s);}
            catch(Exception e){d=-1;}
            return(d);
            }
        return(-1);
        }
    public HttpSession getSession(boolean create){
        return(handler.getSession(create));
        }
    public HttpSession getSession(){
        return(handler.getSession());
        }
    public void setIntHeader(String nam,int v){
        repheader.addData(nam,Integer.toString(v),repheader.last());
        }
    /**
     * The time in milliseconds is written as text by Date.toGMTString.
     */
    public void setDateHeader(String nam,long v){
        repheader.addData(nam,new Date(v).toGMTString(),repheader.last());
        }
    public String encodeRedirectURL(String uri){
        return(handler.encodeRedirectURL(uri));
        }
    public boolean isRequestedSessionIdValid(){
        return(handler.isRequestedSessionIdValid());
        }
    /**
     * Keeps msg as the status text exactly as given, with no lookup by code.
     */
    public void setStatus(int cod,String msg){
        repstatuscode=cod;
        repstatusstr=msg;
        }
    public String getContentType(){
        return(handler.reqheader.getValue("content-type"));
        }
    public String getScheme(){
        return(handler.getScheme());
        }
    public String getServerName(){
        return(handler.getServerName());
        }
    public String getProtocol(){
        return(handler.getProtocol());
        }
    public String getParameter(String nam){
        return(handler.getParameter(nam));
        }
    /**
     * turnaround copies this value into the request headers as the Content-Type for the next
     * stage.
     */
    public void setContentType(String type){
        repheader.addData("Content-Type",type);
        }
    public String getRequestedSessionId(){
        return(handler.getRequestedSessionId());
        }
    public Cookie[] getCookies(){
        return(handler.getCookies());
        }
    /**
     * Picks a fixed text for each known code, so 404 gives Not found, while any other code, such
     * as 418, gets the default text. A code of 200 sets Ok, unlike the starting value OK.
     */
    public void setStatus(int cod){
        repstatuscode=cod;
        switch(repstatuscode){
            case 200:repstatusstr="Ok";break;
            case 201:repstatusstr="Created";break;
            case 202:repstatusstr="Accepted";break;
            case 204:repstatusstr="No content";break;

            case 301:repstatusstr="Moved permanently";break;
            case 302:repstatusstr="Moved temporarily";break;
            case 304:repstatusstr="Not modified";break;

            case 400:repstatusstr="Bad request";break;
            case 401:repstatusstr="Unauthorised";break;
            case 403:repstatusstr="Forbidden";break;

            case 404:repstatusstr="Not found";break;
            case 500:repstatusstr="Internal server error";break;
            case 501:repstatusstr="Not implemented";break;

            case 502:repstatusstr="Bad gateway";break;
            case 503:repstatusstr="Service unavailable";break;
            default:repstatusstr="Udefined Error Code";break;
            }
        }
    public int getContentLength(){
        // A non-numeric value makes Integer.parseInt throw NumberFormatException.
        String s=handler.reqheader.getValue("Content-Length");
        // An absent Content-Length gives -1.
        if(s!=null)return(Integer.parseInt(s));
        return(-1);
        }
    /**
     * Always returns ISO-8859-1; the request headers are not consulted.
     */
    public String getCharacterEncoding(){
        return("ISO-8859-1");
        }
    /**
     * Also sets repcontlen, but turnaround replaces that value with the buffer size whenever repos
     * holds the body.
     */
    public void setContentLength(int len){
        repcontlen=len;
        repheader.addData("Content-Length",String.valueOf(len));
        }
    public String getQueryString(){
        return(handler.getQueryString());
        }
    public int getServerPort(){
        return(handler.getServerPort());
        }
    public String getRemoteUser(){
        return(handler.getRemoteUser());
        }
    public String getHeader(String s){
        return(handler.reqheader.getValue(s));
        }
    public void setHeader(String nam,String value){
        repheader.addData(nam,value,repheader.last());
        }
    public Object getAttribute(String nam){
        return(handler.getAttribute(nam));
        }
    public boolean isRequestedSessionIdFromCookie(){
return(handler.isRequestedSessionIdFromCookie());
}
    public void addCookie(Cookie cookie){
handler.addCookie(cookie);
}
    public String getServletPath(){
return(handler.getServletPath());
}
    /**
     * han answers every request getter and receives the Content-Length and Content-Type that
     * turnaround copies.
     */
    pipe(handler han){
        handler=han;
        }
    /**
     * Runs after the servlet returns and after any writer has been flushed into repos. repos wins
     * over repis: a servlet that wrote 12 bytes gives a reqis over those 12 bytes and a
     * Content-Length of 12. With only repis, repcontlen keeps the value from setContentLength, or
     * 0 if that was never called; with neither, reqis is null.
     */
    void turnaround(){
        byte buf[];
        if(repos!=null){
            buf=repos.toByteArray();
            reqis=new ByteArrayInputStream(buf);
            repcontlen=buf.length;
            }
        else if(repis!=null){
            reqis=repis;
            }
        else reqis=null;
        handler.reqheader.setValue("Content-Length",String.valueOf(repcontlen));
        // The reply's Content-Type becomes the request's, or text/plain when the servlet set none.
        String ct=repheader.getValue("Content-Type");
        if(ct!=null)handler.reqheader.setValue("Content-Type",ct);
        else handler.reqheader.setValue("Content-Type","text/plain");
		}
    /**
     * Each call starts a fresh buffer, so bytes written through an earlier stream or writer are
     * dropped from the reply.
     */
    public ServletOutputStream getOutputStream()throws IOException{
        repos=new ByteArrayOutputStream();
        return(new pos(repos));
        }
    public String getAuthType(){
        return(handler.getAuthType());
        }
    public boolean isRequestedSessionIdFromUrl(){
        return(handler.isRequestedSessionIdFromUrl());
        }
    public String encodeUrl(String url){
        return(handler.encodeUrl(url));
        }
    public String	getMethod(){
        return(handler.getMethod());
        }
    public String encodeRedirectUrl(String url){
        return(handler.encodeRedirectUrl(url));
        }
    public Enumeration getHeaderNames(){
        return(handler.getHeaderNames());
        }
    public void setrepis(InputStream is){
        repis=is;
        }
    /**
     * Location is set in handler.repheader, not in this pipe's repheader, before sendError serves
     * the 302 body.
     */
    public void sendRedirect(String location)throws IOException{
        handler.repheader.setValue("Location",location);
        sendError(302);
        }
    public String getRemoteAddr(){
        return(handler.getRemoteAddr());
        }
    public String getRequestURI(){
        return(handler.getRequestURI());
        }
    /**
     * True when repheader has an entry for nam; the request headers are not checked.
     */
    public boolean containsHeader(String nam){
        if(repheader.get(nam)!=null)return(true);
        else return(false);
        }
    public String getPathTranslated(){
        return(handler.getPathTranslated());
        }
    public String getRealPath(String path){
        return(handler.getRealPath(path));
        }
    /**
     * Keeps any repos already in use and adds a small HTML page holding msg; the flush pushes the
     * writer's text into repos.
     */
    public void sendError(int sc,String msg)throws IOException{
        setStatus(sc,msg);
        if(repos==null)getOutputStream();
        PrintWriter pw=getWriter();
        pw.println("<html>");
        pw.println("<body>");
        pw.println(msg);
        pw.println("</body>");
        pw.println("</html>");
        pw.flush();
        }
    /**
     * Always replaces repos with a fresh buffer, dropping any earlier body, and then serves the
     * cache entry named by console.errormsg into it.
     */
    public void sendError(int sc)throws IOException{
        setStatus(sc);
        ServletOutputStream sos=getOutputStream();
        console.servefile((CacheEntry)console.cache.get(console.errormsg),sos);
        }
    public String getPathInfo(){
        return(handler.getPathInfo());
        }
    public Enumeration getAttributeNames(){
        return(handler.getAttributeNames());
        }
    public void setAttribute(String nam,Object o){
        handler.setAttribute(nam,o);
        }
    public void removeAttribute(String nam){
        handler.removeAttribute(nam);
        }
    public Locale getLocale(){
        return(handler.getLocale());
        }
    public Enumeration getLocales(){
        return(handler.getLocales());
        }
    public RequestDispatcher getRequestDispatcher(String path){
        return(null);
        }
    public boolean isSecure(){
        return(false);
        }
    public String getContextPath(){
        return(handler.getContextPath());
        }
    public Enumeration getHeaders(String nam){
        return(handler.getHeaders(nam));
        }
    public Principal getUserPrincipal(){
        return(handler.getUserPrincipal());
        }
    public boolean isUserInRole(String role){
        return(handler.isUserInRole(role));
        }
    /**
     * The whole reply stays in repos until turnaround, so there is no buffer to size or flush.
     */
    public void flushBuffer()throws IOException{
        }
    /**
     * There is no buffer, so the size is 0 and isCommitted is always false; setBufferSize is
     * ignored.
     */
    public int getBufferSize(){
        return(0);
        }
    public void setBufferSize(int size){
        }
    public boolean isCommitted(){
        return(false);
        }
    /**
     * Clears only the headers and the body; status, repis and repcontlen keep their values.
     */
    public void reset(){
        repheader=new kvlist();
        repos=null;
        }
    /**
     * The locale is ignored.
     */
    public void setLocale(Locale loc){
        }
    public void addHeader(String nam,String value){
        repheader.addData(nam,value,repheader.last());
        }
    /**
     * Same as setIntHeader; addDateHeader likewise calls setDateHeader.
     */
    public void addIntHeader(String nam,int v){
        setIntHeader(nam,v);
        }
    public void addDateHeader(String nam,long v){
        setDateHeader(nam,v);
        }
}
