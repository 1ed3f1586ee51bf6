/*
 * Runs one HTTP listener: it holds the port, the handler thread bounds, four logs, the hit table
 * and the alias list, and it switches a listening thread on and off. It also renders and handles
 * the admin pages for this server, and serves as the ServletContext for servlets loaded on its
 * port. startServer opens the logs, preloads servlets, binds the socket, creates minthreads
 * handlers and starts run(). run() accepts each connection and hands it to the first idle handler,
 * or to a new one. periodic tops the idle pool back up and flushes the logs. stopServer unblocks
 * accept with a local connection, kills every handler, destroys this port's servlets and closes
 * the logs. The running flag, the handlers list and the idlec/busyc counters are shared between
 * these paths. The static icons, messages and help links are shared by all instances, and
 * readConfig can replace them.
 */
package vq.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import vq.utils.html;
import vq.utils.klentry;
import vq.utils.kllist;
import vq.utils.koentry;
import vq.utils.kolist;
import vq.utils.vqis;
import vq.utils.vqos;

public class HttpServer
    extends Server
    implements Runnable, ServletContext
    {
    /**
     * Icon paths are static, so every HttpServer renders with the same images; they are passed to
     * html.rimage and Admin.gbutton when the admin pages are built.
     */
    private static String serverexpandedicon="/vq/server/icons/minus.gif";
    private static String stopicon="/vq/server/icons/stop.gif";
    private static String starticon="/vq/server/icons/start.gif";
    private static String settingsicon="/vq/server/icons/settings.gif";
    private static String filesicon="/vq/server/icons/files.gif";
    private static String aliasesicon="/vq/server/icons/folders.gif";
    private static String logsicon="/vq/server/icons/logs.gif";
    private static String hitsicon="/vq/server/icons/hits.gif";
    private static String spaceicon="/vq/server/icons/blank.gif";
    private static String diricon="vq/server/icons/open.gif";
    private static String fileicon="/vq/server/icons/new.gif";

    /**
     * Texts shown through Admin.gerror on the admin pages; some of them contain HTML markup that
     * is written out as is.
     */
    private static String hitsnotcountedmsg="Hit counts are not enabled for ";
    private static String hitnotfoundmsg="The hit you selected could not be found.";
    private static String maxthreadsmsg="Setting the maximum number of threads to zero doesn't make sense and isn't allowed. Switch the server off instead! Use the <b>BACK</b> button on your browser to try again.";
    private static String minmaxthreadsmsg="The maximum number of threads must be greater than or equal to the minimum number of threads. Use the <b>BACK</b> button on your browser to try again!";
    private static String settingsmsg="One of the entries you made for port number, minimum number of threads or maximum number of threads were not valid numbers. Use the <b>BACK</b> button on your browser to try again!";
    private static String confdeltitle="Confirm delete server";
    private static String confdelmsg1="<p>Press the delete button below if you want to delete the server ";
    private static String confdelmsg2=".";
    private static String parameternotselectedmsg="You did not select a parameter to edit or delete (<i>or</i> unrecognised action at listener.haliases). Use the <b>Back</b> button on your browser to try again.";

    /**
     * Help anchors passed to Admin.ghelpbutton by gadmin, gsettings, gdir and glogsettings.
     */
    private static String helplink="/vq/server/docs/other/control.html#ccmenu";
    private static String settingshelplink="/vq/server/docs/other/servers.html#serversettings";
    private static String fileshelplink="/vq/server/docs/other/aliases.html#listfiles";
    private static String logshelplink="/vq/server/docs/other/logs.html#logfilesform";

    /**
     * startServer creates this many handlers, and periodic creates minthreads-idlec more whenever
     * fewer than this many are idle.
     */
    int minthreads=10;
        // minimum no of threads

    int maxthreads=100;
        // maximum no. of threads

    Aliases aliases=new Aliases(this);
        // list of service aliases

    kllist handlers=new kllist();
        // list of handler threads owned by http listener

    int idlec=0;
    /**
     * run() stops accepting while busyc reaches maxthreads, unless maxthreads is zero or negative;
     * hsettings rejects zero and any maximum below the minimum, but setMaxThreads checks nothing.
     */
    int busyc=0;
        // number of handlers that are idle/busy

     String owner="admin";
        // user who owns the server

     log accesslog=new log("access",0);
     /**
      * Every log takes the server's port through renamelogs and the constructor from vqis, so each
      * server writes its own files.
      */
     log errorlog=new log("error",0);
     /**
      * The servlet log receives only messages that logservlet is given with status
      * console.vqlservlet.
      */
     log servletlog=new log("servlet",0);
     /**
      * hits keeps the per-path hit counts and referers that logaccess registers, and gdir and
      * hadmin read them back.
      */
     Hits hits=new Hits("hits",0);
        // members for http server and admin server

     ServerSocket ssocket=null;
        // server socket listening for HTTP requests

     Thread lthread=null;
        // Thread listening for HTTP requests

     kolist attr=new kolist();
        // storage for servlet attributes

     public HttpServer()
     // construct with default settings
        {
        // renamelogs runs after super() so that the four logs start out with whatever port the
        // superclass left in place.
        super();
        renamelogs();
        }
        
   
     
     /**
      * Writes each static string as a named field inside an "httpserver" block. readConfig matches
      * the same names when it reads the block back.
      */
     static void writeConfig(vqos out) throws IOException
     // write configuration
        {
        out.openblock("httpserver");
        out.writefield("serverexpandedicon",serverexpandedicon);
        out.writefield("stopicon",stopicon);
        out.writefield("starticon",starticon);
        out.writefield("settingsicon",settingsicon);
        out.writefield("filesicon",filesicon);
        out.writefield("logsicon",logsicon);
        out.writefield("hitsicon",hitsicon);
        out.writefield("spaceicon",spaceicon);
        out.writefield("diricon",diricon);
        out.writefield("fileicon",fileicon);
        out.writefield("hitsnotcountedmsg",hitsnotcountedmsg);
        out.writefield("hitnotfoundmsg",hitnotfoundmsg);
        out.writefield("maxthreadsmsg",maxthreadsmsg);
        out.writefield("minmaxthreadsmsg",minmaxthreadsmsg);
        out.writefield("settingsmsg",settingsmsg);
        out.writefield("confdeltitle",confdeltitle);
        out.writefield("confdelmsg1",confdelmsg1);
        out.writefield("confdelmsg2",confdelmsg2);
        out.writefield("parameternotselectedmsg",parameternotselectedmsg);
        out.writefield("helplink",helplink);
        out.writefield("settingshelplink",settingshelplink);
        out.writefield("fileshelplink",fileshelplink);
        out.writefield("logshelplink",logshelplink);
        out.closeblock();
        }

     /**
      * Reads name/value pairs until readname returns null. Each known name sets a field, and a
      * malformed number throws NumberFormatException out of the constructor. The aliases are added
      * in the order they appear in the stream.
      */
     HttpServer(vqis in)
     // construct from vqis
        throws IOException
        {
        for (String n=in.readname();n!=null;n=in.readname())
            {
            if (n.equals("key")) 
                {key=in.readvalue(); continue;}
            if (n.equals("desc")) 
                {desc=in.readvalue(); continue;}
            if (n.equals("port")) 
                {port=Integer.parseInt(in.readvalue());
                 // Only the three logs get the port here; the hit table gets it only through
                 // renamelogs.
                 accesslog.port=port; errorlog.port=port; servletlog.port=port;
                 continue;}
            if (n.equals("fbp")) 
                {fbp=Integer.parseInt(in.readvalue()); continue;}
            if (n.equals("minthreads")) 
                {minthreads=Integer.parseInt(in.readvalue()); continue;}
            if (n.equals("maxthreads")) 
                {maxthreads=Integer.parseInt(in.readvalue()); continue;}
            if (n.equals("on")) 
                {savedstat=in.readbool(); continue;}
            if (n.equals("owner")) 
                {owner=in.readvalue(); continue;}
            if (n.equals("logaccess")) 
                {accesslog.on=in.readbool(); continue;}
            if (n.equals("accesslogfile")) 
                {accesslog.fname=in.readvalue(); continue;}
            if (n.equals("logerrors")) 
                {errorlog.on=in.readbool(); continue;}
            if (n.equals("errorlogfile")) 
                {errorlog.fname=in.readvalue(); continue;}
            if (n.equals("logservlet")) 
                {servletlog.on=in.readbool(); continue;}
            if (n.equals("servletlogfile")) 
                {servletlog.fname=in.readvalue(); continue;}
            if (n.equals("logcounts"))
                {hits.loghits=in.readbool(); continue;}
            if (n.equals("logreferers"))
                {hits.logreferers=in.readbool(); continue;}
            if (n.equals("hitfile"))
                {hits.fname=in.readvalue(); continue;}
            // "services" and "aliases" are both accepted. Each name inside that block is an alias
            // key, and Alias(s,in) consumes that alias's own fields from the stream.
            if (n.equals("services") || n.equals("aliases"))
                {for (String s=in.readname();s!=null;s=in.readname())
                    {aliases.add(new Alias(s,in));}
                continue;}
            // The value of an unrecognised name is still read and thrown away, so the next
            // readname stays aligned with the stream.
            in.readvalue();
            }
        }

     /**
      * Replaces the static strings from a stream of name/value pairs. Any name that is not matched
      * has its value consumed so that parsing stays in step.
      */
     static void readConfig(vqis in)
     // read configuration information from vqis
        throws IOException
        {
        for (String s=in.readname();s!=null;s=in.readname())
            {
            if (s.equals("serverexpandedicon"))
                serverexpandedicon=in.readvalue();
            else if (s.equals("stopicon"))
                stopicon=in.readvalue();
            else if (s.equals("starticon"))
                starticon=in.readvalue();
            else if (s.equals("settingsicon"))
                settingsicon=in.readvalue();
            else if (s.equals("filesicon"))
                filesicon=in.readvalue();
            else if (s.equals("aliasesicon"))
                aliasesicon=in.readvalue();
            else if (s.equals("aliasesicon"))
                aliasesicon=in.readvalue();
            else if (s.equals("logsicon"))
                logsicon=in.readvalue();
            else if (s.equals("hitsicon"))
                hitsicon=in.readvalue();
            else if (s.equals("spaceicon"))
                spaceicon=in.readvalue();
            else if (s.equals("diricon"))
                diricon=in.readvalue();
            else if (s.equals("fileicon"))
                fileicon=in.readvalue();
            else if (s.equals("hitsnotcountedmsg"))
                hitsnotcountedmsg=in.readvalue();
            else if (s.equals("hitnotfoundmsg"))
                hitnotfoundmsg=in.readvalue();
            else if (s.equals("maxthreadsmsg"))
                maxthreadsmsg=in.readvalue();
            else if (s.equals("minmaxthreadsmsg"))
                minmaxthreadsmsg=in.readvalue();
            else if (s.equals("settingsmsg"))
                settingsmsg=in.readvalue();
            else if (s.equals("confdeltitle"))
                confdeltitle=in.readvalue();
            else if (s.equals("confdelmsg1"))
                confdelmsg1=in.readvalue();
            else if (s.equals("parameternotselectedmsg"))
                parameternotselectedmsg=in.readvalue();
            else if (s.equals("helplink"))
                helplink=in.readvalue();
            else if (s.equals("settingshelplink"))
                settingshelplink=in.readvalue();
            else if (s.equals("fileshelplink"))
                fileshelplink=in.readvalue();
            else if (s.equals("logshelplink"))
                logshelplink=in.readvalue();
            else
                in.readvalue();
            }
        }

     /**
      * Feeds each configurable string to the counter in turn. The strings are not changed here.
      */
     static void addStrings(count c)
     // pass the configurable strings to the counter
        {
        c.update(serverexpandedicon);
        c.update(stopicon);
        c.update(starticon);
        c.update(settingsicon);
        c.update(filesicon);
        c.update(aliasesicon);
        c.update(logsicon);
        c.update(hitsicon);
        c.update(spaceicon);
        c.update(diricon);
        c.update(fileicon);
        c.update(hitsnotcountedmsg);
        c.update(hitnotfoundmsg);
        c.update(maxthreadsmsg);
        c.update(minmaxthreadsmsg);
        c.update(settingsmsg);
        c.update(confdeltitle);
        c.update(confdelmsg1);
        c.update(confdelmsg2);
        c.update(parameternotselectedmsg);
        c.update(helplink);
        c.update(settingshelplink);
        c.update(fileshelplink);
        c.update(logshelplink);
        }

     /**
      * Turns each alias's aclread and aclwrite names into Acl objects taken from console.acls, so
      * it must run after the ACL table has been loaded. A null Acl means that anyone may access.
      * "newacl" maps to the admin ACL. A name that is not in the table also falls back to admin,
      * and the stored name is overwritten with "admin", so the next save records the fallback.
      */
     public void init()
     // resolve the read and write ACLs of all aliases
        {
        Acl acl;
        for (Alias al=(Alias)aliases.first();
             al!=null;
             al=(Alias)al.next())
            {
            // "anyone" leaves racl null; gdir and galiases show a null read ACL as "Anyone".
            if (al.aclread.equals("anyone"))
                al.racl=null;
            else if (al.aclread.equals("newacl"))
                al.racl=(Acl)console.acls.get("admin");
            else
                {
                // The lookup uses the stored name. If nothing is found, the admin ACL is used and
                // the stored name is rewritten, so the alias never keeps a dangling ACL name.
                acl=(Acl)console.acls.get(al.aclread);
                if (acl==null)
                    {
                    al.racl=(Acl)console.acls.get("admin");
                    al.aclread="admin";
                    }
                else
                    al.racl=acl;
                }
            // Resolves the write ACL by the same rules as the read ACL above, using the "anyone",
            // "newacl", known-name and fallback cases.
            if (al.aclwrite.equals("anyone"))
                al.wacl=null;
            else if (al.aclwrite.equals("newacl"))
                al.wacl=(Acl)console.acls.get("admin");
            else
                {
                acl=(Acl)console.acls.get(al.aclwrite);
                if (acl==null)
                    {
                    al.wacl=(Acl)console.acls.get("admin");
                    al.aclwrite="admin";
                    }
                else
                    al.wacl=acl;
                }
            }
        }

     /**
      * Writes an "http" block whose field names match those that the vqis constructor reads. fbp
      * is written only when it is not -1, so a server without it reloads with whatever default the
      * superclass gives.
      */
     public void save(vqos out) 
         throws IOException
     // record configuration information in vqos
        {
        out.writeln();
        out.openblock("http");
        out.writefield("key",key);
        out.writefield("desc",desc);
        out.writefield("port",String.valueOf(port));
        if (fbp!=-1)
            out.writefield("fbp",String.valueOf(fbp));
        out.writefield("minthreads",String.valueOf(minthreads));
        out.writefield("maxthreads",String.valueOf(maxthreads));
        out.writebool("on",savedstat);
        out.writefield("owner",owner);
        out.writebool("logaccess",accesslog.on);
        out.writefield("accesslogfile",accesslog.fname);
        out.writebool("logerrors",errorlog.on);
        out.writefield("errorlogfile",errorlog.fname);
        out.writebool("logservlet",servletlog.on);
        out.writefield("servletlogfile",servletlog.fname);
        out.writebool("logcounts",hits.loghits);
        out.writebool("logreferers",hits.logreferers);
        out.writefield("hitfile",hits.fname);
        
            // write aliases

        out.openblock("aliases");
        // Aliases whose path starts with "**embedded/" are left out of the saved file; only the
        // other aliases are persisted.
        for (Alias al=(Alias)aliases.first();al!=null;al=(Alias)al.next())
            if (! al.path.startsWith("**embedded/"))
                al.save(out);
        out.closeblock();
        out.closeblock();
        }

     /**
      * Does nothing if the server is already running. It is synchronized, as stopServer is, so a
      * start and a stop on the same server cannot interleave. If servlet preloads fail, each
      * failure is only reported. Any other exception, such as the port already being in use, is
      * caught below and returns the server to the stopped state.
      */
     synchronized void startServer()
     // turn on the server
        {
        if (running) return;
        try
            {
            // running must be true before the listener thread starts, because run() loops only
            // while it is true.
            running=true;

                // open logs

            openlogs();

                // pre-load servlets

            for (Alias al=(Alias)aliases.first();
                 al!=null;
                 al=(Alias)al.next())
                if (al.type==Alias.RUNSERVLET &&
                    !al.path.endsWith("/") &&
                    al.preload)
                    if (! al.path.endsWith("**embedded"))
                        try
                            {console.Servlets.getServlet(al.key,al.path,al);}
                        catch (Exception e)
                            {console.display("Error preloading servlet "+
                                             al.key+": "+e);}

                // initialise server socket, before any handler thread exists

            ssocket=new ServerSocket(port);

                // create initial complement of handler threads
         
            for (int i=0;i<minthreads;i++)
                new handler(this);

            // The listening thread runs run() on this object, at the highest priority, so that
            // accepting keeps up with the handler threads.
            lthread=new Thread(this);
            lthread.setPriority(Thread.MAX_PRIORITY);
            lthread.start();

                // update GUI

            if (menuitem!=null)
                menuitem.setState(true);
            // Reports the start on the console only after the socket is bound and the threads are
            // started.
            console.display(port+": started.");
            }
        catch (Exception e)
            {
            // On failure the logs opened above are closed again and running is reset, so a later
            // startServer can try again.
            console.display(port+": Unable to listen: "+e);
            closelogs();
            running=false;
            }
        }

     /**
      * Does nothing if the server is not running. running is cleared first, so that when accept()
      * returns for the local connection made below, run() closes that socket and leaves its loop.
      */
     synchronized void stopServer()
     // turn off the server
        {
        if (!running) return;
        try
            {
            running=false;

                // unblock accept by connecting to port, and wait until the
                // listening thread has closed the socket, before a restart

            try
                {InetAddress fa=InetAddress.getByName("127.0.0.1");
                 (new Socket(fa,port)).close();
                 // The listener thread closes the server socket when run() ends. Waiting for it up
                 // to 5000 ms lets a restart bind the same port. The wait is skipped when run()
                 // itself calls stopServer, because a thread joining itself would only sit out the
                 // whole timeout.
                 if (lthread!=Thread.currentThread()) lthread.join(5000);}
            catch (Exception e)
                {console.display("fake hit: "+e);}

                // update GUI

            if (console.gui!=null && menuitem!=null)
                menuitem.setState(false);

                // stop handler threads

            handler rs;
            // Each handler is removed from the list before it is killed. Without the removal,
            // first() would return the same handler forever.
            while ((rs=(handler)handlers.first())!=null)
                {
                handlers.remove(rs);
                rs.kill();
                }

                // stop servlets

            ServletInstance sti=(ServletInstance)console.Servlets.first();
            // nsti is read before sti may be removed, so the walk continues to the next instance.
            // Only servlet instances registered under this server's port are destroyed.
            ServletInstance nsti;
            while (sti!=null)
                {
                nsti=(ServletInstance)sti.next();
                if (sti.port==port)
                    {
                    sti.destroy();
                    console.Servlets.remove(sti);
                    }
                sti=nsti;
                }
            }
        catch (Exception e)
            {
            console.display(port+": Error stopping server: "+e);
            }
        finally
            {
            // The logs are closed and the shutdown is reported even if stopping the handlers or
            // the servlets threw.
            closelogs();
            console.display(port+": shut down.");
            }
        }

     /**
      * Public start: it calls startServer and then, if console.atime is still zero, it compares
      * console.ld.ad with the current time and console.lc^console.ml with console.ld.lc. If either
      * check fails, atime is set to now plus 180000 ms, that is three minutes. run() checks this
      * deadline after each accepted connection.
      */
     public void start()
     // start the http server
        {
        startServer();
        long now=System.currentTimeMillis();
        if (console.atime==0 &&
            (console.ld.ad<now ||
             (console.lc^console.ml)!=console.ld.lc))
            console.atime=now+180000;
        }

     /**
      * Public stop only acts while console.ld.ad is later than the current time; otherwise the
      * call does nothing. turnoff always reaches stopServer.
      */
     public void stop()
     // stop the http server
        {
        if (console.ld.ad>System.currentTimeMillis())
            stopServer();
        }

     /**
      * The same startServer as in start, but without the time bookkeeping.
      */
     void turnon()
     // start hook of the console, command line, GUI and control centre
        {startServer();}

     /**
      * Unlike stop, this stops the server regardless of console.ld.ad.
      */
     void turnoff()
     // stop hook of the console, command line, GUI and control centre
        {stopServer();}

     /**
      * The given suffix gets a dot in front before it is passed on; for example "old" becomes
      * ".old" for all three logs and the hit table.
      */
     public void resetLogs(String suffix)
     // reset all logs using the given suffix
        {
        suffix="."+suffix;
        accesslog.reset(suffix);
        errorlog.reset(suffix);
        servletlog.reset(suffix);
        hits.reset(suffix);
        }

     /**
      * Called with the current time in milliseconds. Busy handlers are pruned only when an HTTP
      * timeout is set. Then the idle pool is topped up to minthreads: with minthreads 10 and idlec
      * 7, nh is 3 and three handlers are created. If nh is zero or less, none are created. The
      * three logs are flushed, but the hit table is not.
      */
     public void periodic(long now)
     // periodic housekeeping
        {
        if (console.disconnecttime>0)
            disconnectbusy(now);
        int nh=minthreads-idlec; 
        if (nh>0)
            for (int i=0;i<nh;i++)
                new handler(this);
        accesslog.flush();
        errorlog.flush();
        servletlog.flush();
        }



     /**
      * Returns the absolute path with forward slashes. A trailing "/." is cut down to "/", and a
      * directory always ends in "/". For example, on Unix new File(".") in /home/x gives
      * "/home/x/.", which becomes "/home/x/" and then gets no further slash. gdir relies on these
      * trailing slashes when it compares and joins paths.
      */
     static String getffname(File f) 
         throws IOException
     // get full filename for file or directory
        {
        String s=f.getAbsolutePath().replace(File.separatorChar,'/');
        if (s.endsWith("/."))
            s=s.substring(0,s.length()-1);
        if (f.isDirectory() && !s.endsWith("/"))
            s+='/';
        return s;
        }

     /**
      * Wraps the name in a File; relative names are resolved against the process's working
      * directory.
      */
     static String getffname(String fname) throws IOException
        {return HttpServer.getffname(new File(fname));}

     /**
      * Body of the listener thread started by startServer. It loops while running: it waits for
      * free capacity, blocks in accept(), and passes the socket on. When running goes false, the
      * next accepted socket, normally the one stopServer opens locally, is closed, and the loop
      * ends and closes the server socket.
      */
     public void run()
     // thread listens for socket connections and grants them to
     // individual handler threads
        {
        handler rs;
        Socket rastream;

        while (running)
            {
            // Back-pressure: while busyc is at or above maxthreads, the loop calls dispthreads and
            // sleeps 100 ms instead of accepting. Connections queue in the socket's backlog
            // meanwhile. Interruptions and other exceptions are ignored.
            while (maxthreads>0 && busyc>=maxthreads)
                try
                    {dispthreads(); Thread.sleep(100);}
                catch (Exception e)
                   {}
            rastream=null;

                // wait for next connection

             try 
                {
                // accept() blocks until a client connects, or until the socket fails.
                rastream=ssocket.accept();
                if (running)
                    {
                    // Finds the first handler whose status is idlest. If none is idle, a new
                    // handler is created with the socket, so the pool can grow past minthreads,
                    // limited only by the busyc check above.
                    rs=(handler)handlers.first();
                    while (rs!=null)
                        {
                        if (rs.getstatus()==handler.idlest)
                            break;
                        rs=(handler)rs.next();
                        }
                    if (rs==null)
                        new handler(this,rastream);
                    else
                        rs.setsocket(rastream);
                    }
                else
                    rastream.close();
                // Once console.atime is set and has passed, and console.mainthread is null, the
                // first accepted connection causes the message to be shown and the server to be
                // stopped from this thread. This is why stopServer skips its join when called on
                // the listener thread.
                if (console.mainthread==null && console.atime!=0 && System.currentTimeMillis()>console.atime)
                    {
                    console.display("HttpServer.run(): license violation");
                    stopServer();
                    }
                }
            catch (IOException e)
                {
                // Accept failures are reported only while running, so the close that follows a
                // stop makes no noise.
                if (running)
                    console.display(port+": Accept failed: "+e);
                }
            }
        try
            {
            // The listener thread owns the socket's close; stopServer waits on this thread so that
            // the port is free before any restart.
            ssocket.close();
            }
        catch (Exception e)
            {
            }
        }

     /**
      * Called per request with its handler. It registers the request path in the hit table, and
      * also records the Referer header, or "" when there is none, if referer logging is on. Host
      * and address are looked up only when the console display or a log will use them; a lookup
      * that fails or returns null becomes "Unknown". An access line looks like
      * "host/addr-user-[date] GET /index.html HTTP/1.0 200 512", where the last field is the reply
      * length. Error lines end with the reply message instead.
      */
     void logaccess(handler rs)
     // record a request in the hit counts, on screen and in the logs
        {
        if (hits.logreferers)
            {
            String ref=rs.reqheader.getValue("Referer");
            if (ref==null)
                ref="";
            hits.registerReferer(rs.reqfile,ref);
            }
        else if (hits.loghits)
            hits.registerHit(rs.reqfile);
        // && binds tighter than ||, so a hit is shown when the text console is on and shows hits,
        // or when a GUI exists and shows hits.
        boolean showhit=console.consoleon && console.consoleshowhits ||
                        console.gui!=null && console.guishowhits;
        // Only requests whose logcode equals console.vqlerror go to the error log, and only while
        // that log is on.
        boolean logerror=errorlog.on && rs.logcode==console.vqlerror;
        if (showhit || logerror || accesslog.on)
            {
            String host;
            try
                {host=rs.getRemoteHost();}
            catch (Exception e)
                {host=null;}
            if (host==null)
                host="Unknown";
            String addr;
            try
                {addr=rs.getRemoteAddr();}
            catch (Exception e)
                {addr=null;}
            if (addr==null)
                addr="Unknown";
            String user="";
            if (rs.tuser!=null)
                user=rs.tuser.id;
            if (showhit)
                console.displayhit(host,addr,user,rs);

                // errors go to the error log only

            if (logerror)
                {
                errorlog.append(host+'/'+addr+"-"+user+"-["+
                                console.getdate()+"] "+rs.reqtype+" "+
                                rs.requri+" "+rs.reqprotocol+" "+
                                rs.repstatuscode+" "+rs.repmsg);
                return;
                }
            if (accesslog.on)
                accesslog.append(host+'/'+addr+"-"+user+"-["+
                                 console.getdate()+"] "+rs.reqtype+" "+
                                 rs.requri+" "+rs.reqprotocol+" "+
                                 rs.repstatuscode+" "+rs.repcontlen);
            }
        }

     /**
      * Builds the servers overview page: the table of all servers from console.servers, then the
      * navigation buttons, with this server's own buttons expanded in the middle of the list.
      */
     void gadmin(vqos out)
         throws IOException
     // generate admin servers view
        {
        Admin.gstart("Servers",out);
        console.servers.gtable(out);
        Admin.gmiddle(out);
        Admin.ghelpbutton(helplink,out);
        out.writeln("<br>");
        Admin.gserversbutton(out);
        gbuttons(out);
        Admin.gusersbutton(out);
        Admin.gaclsbutton(out);
        Admin.gmimetypesbutton(out);
        Admin.gsessionsbutton(out);
        Admin.gsettingsbutton(out);
        Admin.gotherbutton(out);
        out.writeln("<br>");
        Admin.gvqhomebutton(out);
        Admin.gend(out);
        }

     /**
      * Writes this server's row of admin buttons, each preceded by a blank spacer image. Every
      * link carries the server key and a fresh Admin.getserial(). The server keyed "admin" gets no
      * start or stop button, and the Hits button appears only while the server is running.
      */
     void gbuttons(vqos out)
         throws IOException
     // generate admin icons for server
        {
        String s=html.rimage(serverexpandedicon,20,20,0);
        s+=desc+"<br>";
        out.writeln(s);
        if (!key.equals("admin"))
            {
            out.write(html.rimage(spaceicon,20,20,0));
            if (running)
                Admin.gbutton(stopicon,20,20,"Stop",
                  "/admin?server="+key+"&action=stop"+
                      Admin.getserial()+"&view=server",out);
            else
                Admin.gbutton(starticon,20,20,"Start",
                  "/admin?server="+key+"&action=start"+
                      Admin.getserial()+"&view=server",out);
            }
        out.write(html.rimage(spaceicon,20,20,0));
        Admin.gbutton(settingsicon,20,20,"Settings",
                  "/admin?server="+key+"&action=showsettings"+
                       Admin.getserial(),out);
        out.write(html.rimage(spaceicon,20,20,0));
        Admin.gbutton(filesicon,20,20,"Files",
                  "/admin?server="+key+"&action=showdir&dir=."+
                       Admin.getserial(),out);
        out.write(html.rimage(spaceicon,20,20,0));
        Admin.gbutton(aliasesicon,20,20,"Aliases",
                  "/admin?server="+key+"&action=showaliases"+
                       Admin.getserial(),out);
        out.write(html.rimage(spaceicon,20,20,0));
        Admin.gbutton(logsicon,20,20,"Logs",
                  "/admin?server="+key+"&action=showlogsettings"+
                       Admin.getserial(),out);
        if (running)
            {
            out.write(html.rimage(spaceicon,20,20,0));
            Admin.gbutton(hitsicon,20,20,"Hits",
                  "/admin?server="+key+"&action=showhits"+
                       Admin.getserial(),out);
            }
        }


     /**
      * Renders the settings form, which posts action=editsettings to hsettings. For the admin
      * server, the On checkbox is replaced by text, so hsettings never sees "on" from it;
      * hsettings also never stops the admin server.
      */
     void gsettings(vqos out)
         throws IOException
     // generate settings view
        {
        Admin.gstart(desc+": settings",out);
        out.writeln("<form method=post action=admin>");
        out.writeln("<input name=server type=HIDDEN value="+key+">");
        out.writeln("<input name=action type=HIDDEN value=editsettings>");
        out.writeln("<center><table border=2>");
        out.writeln("<tr><td align=right>Port</td>");
        out.writeln("<td><input name=port type=TEXT size=5 align=left value="+
                    port+"></td></tr>");
        out.writeln("<tr><td align=right>Description</td>");
        out.writeln("<td><input name=desc type=TEXT size=60 align=left value="
                    +html.rquote(desc)+"></td></tr>");
        out.writeln("<tr><td align=right>Minimum threads</td>");
        out.writeln("<td><input name=minthreads type=TEXT size=5 align=left value="
                    +minthreads+"></td></tr>");
        out.writeln("<tr><td align=right>Maximum threads</td>");
        out.writeln("<td><input name=maxthreads type=TEXT size=5 align=left value="
                    +maxthreads+"></td></tr>");
        out.writeln("<tr><td align=right>On</td>");
        if (key.equals("admin"))
            out.writeln("<td align=left>Always on!</td></tr>");
        else
            {
            out.write("<td align=left><input name=on type=CHECKBOX align=left");
            if (running) out.write(" checked");
            out.writeln("></td></tr>");
            }
        out.writeln("<tr><td></td></tr>");
        out.writeln("</table></center>");
        out.writeln("<center><table border=2><tr>");
        out.writeln("<td><input name=button type=RESET value=Reset align=middle>");
        out.writeln("<td><input name=button type=SUBMIT value=Ok align=middle>");
        out.writeln("</tr></table></center>");
        out.writeln("</form>");
        Admin.gmiddle(out);
        Admin.ghelpbutton(settingshelplink,out);
        out.writeln("<br>");
        Admin.gvqhomebutton(out);
        Admin.gend(out);
        }

     /**
      * Renders the log settings form, which posts action=editlogsettings to hlogsettings. A
      * checkbox is sent only when it is ticked, which is why hlogsettings tests each one against
      * null.
      */
     void glogsettings(vqos out)
         throws IOException
        {
       
       // generate log file settings view

        Admin.gstart(desc+": log file settings",out);
        out.writeln("<form method=post action=/admin>");
        out.writeln("<input name=action type=HIDDEN value=editlogsettings>");
        out.writeln("<input name=server type=HIDDEN value="+key+">");
        out.writeln("<center><table border=2>");
        out.writeln("<tr><td align=left><b>Log</b></td>"+
                    "<td align=center><b>On</b></td>"+
                    "<td align=center><b>File name</b></td></tr>");
        out.writeln("<tr><td align=left>Accesses</td>");
        out.write("<td><input name=logaccess type=checkbox");
        if (accesslog.on)
            out.writeln(" checked></td>");
        else
            out.writeln("></td>");
        out.writeln("<td><input name=accesslogfile type=text size=50 value="+
                    accesslog.fname+"></td></tr>");
        out.writeln("<tr><td align=left>Errors</td>");
        out.write("<td><input name=logerrors type=checkbox");
        if (errorlog.on)
            out.writeln(" checked></td>");
        else
            out.writeln("></td>");
        out.writeln("<td><input name=errorlogfile type=text size=50 value="+
                    errorlog.fname+"></td></tr>");
        out.writeln("<tr><td align=left>Hits</td>");
        out.write("<td><input name=logcounts type=checkbox");
        if (hits.loghits)
            out.writeln(" checked></td>");
        else
            out.writeln("></td>");
        out.writeln("<td><input name=hitfile type=text size=50 value="+
                    hits.fname+"></td></tr>");
        out.writeln("<tr><td align=left>Referers</td>");
        out.write("<td><input name=logreferers type=checkbox");
        if (hits.logreferers)
            out.writeln(" checked></td>");
        else
            out.writeln("></td>");
        out.writeln("<td align=center>(same as hits)</td></tr>");
        out.writeln("<tr><td align=left>Servlet</td>");
        out.write("<td><input name=logservlets type=checkbox");
        if (servletlog.on)
            out.writeln(" checked></td>");
        else
            out.writeln("></td>");
        out.writeln("<td><input name=servletlogfile type=text size=50 value="+
                    servletlog.fname+"></td></tr>");
        out.writeln("</table></center>");
        out.writeln("<center><table border=2><tr>");
        out.writeln("<td><input name=button type=RESET value=Reset align=middle></td>");
        out.writeln("<td><input name=button type=SUBMIT value=Ok align=middle></td>");
        out.writeln("</tr></table></center>");
        out.writeln("<p></p>");
        out.writeln("</form>");
        Admin.gmiddle(out);
        Admin.ghelpbutton(logshelplink,out);
        Admin.gend(out);
        }

      /**
       * Lists directory fn with, for each entry, the aliases that map onto it, their read ACL and
       * their hit counts. f.list() returning null means the path is not a listable directory, so
       * an error page is shown instead. fns is the full slash-terminated name, and each row's path
       * is built by appending the entry name to it.
       */
      void gdir(String fn,vqos out) throws IOException
     // generate directory listing
        {
        String us,fname,icon;
        String dirn,fn2;
        File f=new File(fn);
        if (f.list()==null)
            {Admin.gerror("The directory you entered cannot be listed. Use the <b>BACK</b> button on your browser to try again.",out); return;}
        String fns=getffname(f);
        Admin.gstart(desc+": "+fns,out);
        out.writeln("<center><table border=0 cellpadding=0 width=100%>");
        out.writeln("<tr><td>"+html.rimage(spaceicon,20,1,0)+
                    "<b>Real name</b><br><hr></td>");
        out.write("<td><b>Aliases</b><br><hr></td>");
        out.writeln("<td><b>Read access</b><br><hr></td>");
        out.writeln("<td><b>Hits</b><br><hr></td></tr>");

            // parent directory

        File parent=CacheEntry.getparent(new File(fns));
        // At a filesystem root, the parent resolves to the same path, so no parent link is
        // written.
        if (!fns.equals(getffname(parent)))
            out.writeln("<tr><td>"+
                   html.rlink(html.rimage(diricon,20,20,0)+"Parent directory",
                          "/admin?server="+key+
                          "&action=showdir&dir="+
                          getffname(parent).replace(' ','+'))+"</td><td></td><td></td></tr>");

            // construct alphabetical list of files

        kllist filel=new kllist();

        // Sorts by insertion using console.collator. The loop stops at the first existing entry
        // that sorts at or after the new name, and p is the entry before it, or null when there is
        // none. For example, when "b" is inserted into [a, c], a compares lower so p becomes a,
        // and c stops the walk. This makes the cost quadratic in the number of entries.
        String[] subdirs=f.list(); 
        for (int i=0;i<subdirs.length;i++)
            {
            klentry entry=new klentry(subdirs[i]);
            klentry p=null;          
            klentry q=filel.first();
            while (q!=null)
                {
                if (console.collator.compare(entry.key,q.key)<=0)
                    break;
                p=q;
                q=q.next();
                }
            filel.add(entry,p);
            }

            // output contents of directory in the alphabetical sequence

        klentry ste=filel.first();
        while (ste!=null)
            {
            // fns already ends with "/" because getffname adds it to directories, so plain
            // concatenation gives the child's full name.
            fname=fns+ste.key;
            f=new File(fname);
            boolean isdir=f.isDirectory();
            if (isdir)
                {
                // Directory rows get a trailing slash, so that the prefix test below and the
                // showdir link both treat them as directories.
                if (!fname.endsWith("/"))
                    fname+='/';
                out.write("<tr><td>"+
                       html.rlink(html.rimage(diricon,20,20,0)+
                              ste.key,
                              "/admin?server="+key+
                              "&action=showdir&dir="+
                              fname.replace(' ','+')));
                }
            else
                {
                // A file's icon comes from its extension's Filetype; fileicon is used when the
                // extension is not known.
                Filetype ft=(Filetype)
                             console.filetypes.get(CacheEntry.getext(f.getName()));
                if (ft==null) 
                    icon=fileicon;
                else
                    icon=ft.icon;
                out.write("<tr><td>"+
                          html.rimage(icon,20,20,0)+
                          ste.key);
                }
            // The "..." link opens the new-alias form, prefilled with this path and with the
            // directory to return to.
            out.writeln(html.rlink("...",
                               "/admin?server="+key+
                               "&action=newalias&path="+fname+
                               "&frdir="+fns)+
                        "</td>");
            Alias al=(Alias)aliases.first();
            boolean fa=true;
            kllist used=new kllist();
            while (al!=null)
                {
                    // a servlet alias is given as a class name
                if (al.type==Alias.RUNSERVLET)
                    {
                    // A servlet alias path is a class or package name. Dots become slashes and,
                    // unless the path ends in "/", ".class" is appended; for example "demo.Hello"
                    // becomes "demo/Hello.class" before it is made absolute.
                    dirn=al.path.replace('.','/');
                    if (!al.path.endsWith("/"))
                        dirn+=".class";
                    fn2=getffname(dirn);
                    }
                else
                    {
                    fn2=getffname(al.path);
                    }
                // An alias covers this entry when the entry's full name starts with the alias's
                // full path. For servlet aliases this applies only to directories, .class, .jar
                // and .zip files, since other files cannot hold servlet classes.
                if (fname.startsWith(fn2) &&
                    (al.type!=Alias.RUNSERVLET ||
                    isdir || fname.endsWith(".class") ||
                    fname.endsWith(".jar") ||
                    fname.endsWith(".zip")))
                    {
                    // The first matching alias fills the current row. Each further match starts a
                    // new row, with an empty first cell.
                    if (fa)
                        {fa=false; out.writeln("<td>");}
                    else
                        out.writeln("<tr><td></td><td>");
                    // us is the part of the entry's name below the alias path. For a servlet, a
                    // ".class" ending is dropped, so "/servlet/" over "demo/" with Hello.class
                    // gives the alias name "/servlet/Hello".
                    us=fname.substring(fn2.length());
                    if (al.type==Alias.RUNSERVLET &&
                        us.toLowerCase().endsWith(".class"))
                        us=us.substring(0,us.length()-6);
                    String as=al.key+us;
                    klentry conf;
                    for (conf=used.first();
                        conf!=null;
                        conf=conf.next())
                        {
                        // If the name this alias gives the entry starts with a name already shown
                        // for this entry, the new name is written inside parentheses.
                        if (as.startsWith(conf.key))
                            break;
                        }
                    if (conf!=null)
                        {
                        out.write("(");
                        }
                    used.add(new klentry(as));
                    out.write(html.rlink(al.key,
                                  "/admin?server="+key+
                                  "&service="+al.key+
                                  "&action=showalias&frdir="+fns));
                    out.write(us);
                    if (us.length()!=0)
                        out.write(html.rlink("...",
                           "/admin?server="+key+
                           "&action=newalias&key="+al.key+us+
                           "&path="+fname+"&frdir="+fns));
                    if (conf!=null) 
                        out.write(")");

                    out.writeln("</td>");
                    // Shows the read ACL that init resolved; null means that anyone may read.
                    if (al.racl==null)
                        out.writeln("<td>Anyone</td>");
                    else
                        out.writeln("<td>"+Alias.htmltext(al.racl.desc)+"</td>");
                    out.writeln("<td align=right>");
                    Hit lh;
                    // The hit count is looked up under the alias-based name, the same key that
                    // logaccess registers through the request path. The count links to that hit's
                    // detail page.
                    if (hits!=null && (lh=(Hit)hits.get(as))!=null)
                        out.writeln(html.rlink(String.valueOf(lh.hitcount),
                                 "/admin?server="+key+
                                 "&hit="+lh.key+
                                 "&serial="+console.getnum()));
                    out.writeln("</td>");
                    out.writeln("</tr>");
                    }
                al=(Alias)al.next();
                }
            // An entry with no matching alias still needs its three remaining cells to close the
            // row.
            if (fa) out.writeln("<td></td><td></td><td></td></tr>");
            ste=ste.next();
            }
        out.writeln("</table></center>");

            // Goto directory

        out.writeln("<p><hr></p>");
        out.writeln("<center><p>");
        out.writeln("<form method=post action=/admin>");
        out.writeln("<input type=hidden name=server value="+key+">");
        out.writeln("<input type=hidden name=action value=showdir>");
        out.writeln("Directory: ");
        // The Goto form posts action=showdir back to hadmin with whatever directory is typed.
        out.writeln("<input type=text name=dir value="+
                    html.rquote(fns)+">");
        out.writeln("<input type=submit name=button value=Goto>");
        out.writeln("</form>");
        out.writeln("</p></center>");

        Admin.gmiddle(out);
        Admin.ghelpbutton(fileshelplink,out);
        out.writeln("<br>");
        Admin.gserversbutton(out);
        gbuttons(out);
        Admin.gusersbutton(out);
        Admin.gaclsbutton(out);
        Admin.gmimetypesbutton(out);
        Admin.gsessionsbutton(out);
        Admin.gsettingsbutton(out);
        Admin.gotherbutton(out);
        out.writeln("<br>");
        Admin.gvqhomebutton(out);
        Admin.gend(out);
        }

      /**
       * Handles the admin actions for one alias. The key "/newalias" stands for a fresh Alias
       * bound to this server; any other key is looked up in aliases. Button labels are tested
       * before the action codes. Any parameter name sends the request to the parameter editor, and
       * an action of "New parameter" forces the name "newpar". A request with neither an action
       * nor a parameter gets an error page.
       */
      void haliases(String as,
                    HttpServletRequest request,
                    vqos out)
              throws IOException
     // display service selected in menu
        {
        Alias al=null;
        if (as.equals("/newalias"))
            {al=new Alias(); al.listener=this;}
        else
            al=(Alias)aliases.get(as);
        String act=request.getParameter("action");
        String par=request.getParameter("parameter");
        if ("New parameter".equals(act))
            par="newpar";
        if (al==null)
            Admin.gerror(Aliases.notfoundmsg+as,out);
        else if (act==null && par==null)
            Admin.gerror("No action specified at listener.haliases",out);
        else if ("Re-initialise this servlet".equals(act))
            {
            // Destroys the instance for this key, path and port, then loads it again. A load
            // failure is only reported on the console, and the parameters page is shown either
            // way.
            console.Servlets.destroy(al.key,al.path,al.listener.port);
            try
                {console.Servlets.getServlet(al.key,al.path,al);}
            catch (Exception e)
                {console.display("Error loading servlet "+al.key+": "+e);}
            al.parameters.gadmin(out,request.getParameter("frdir"),al);
            }
        else if ("Cancel".equals(act))
            al.parameters.gadmin(out,request.getParameter("frdir"),al);
        else if ("Show alias settings".equals(act))
            al.gadmin(false,request.getParameter("frdir"),out);
        else if (par!=null)
            {
            // A selected parameter with no button label is treated as a request to edit it.
            if (act==null) act="Edit parameter";
            al.parameters.hadmin(act,par,request,out,al);
            }
        else if (act.equals("showalias"))
            al.gadmin(false,request.getParameter("frdir"),out);
        else if (act.equals("Show alias settings"))
            al.gadmin(false,request.getParameter("frdir"),out);
        else if (act.equals("editalias"))
            al.hadmin(request,out);
        else if (act.equals("reqdelalias"))
            al.gconfirmdelete(false,request.getParameter("frdir"),out);
        else if (act.equals("confdelalias"))
            hdelfile(al,request,out);
        else if (act.equals("showparameters"))
            al.parameters.gadmin(out,request.getParameter("frdir"),al);
        else
            Admin.gerror(parameternotselectedmsg,out);
        }

      /**
       * Handles the Delete and Cancel buttons of the delete-alias confirmation. After a delete,
       * the page goes back to the directory listing if frdir was given, otherwise to the alias
       * list. On Cancel, frdetail returns to the alias page. A missing alias, a missing button or
       * any other label gives a blank error page.
       */
      void hdelfile(Alias al,
                    HttpServletRequest request,
                    vqos out)
              throws IOException
     // handle the confirmation of an alias deletion
        {
        String efr,fn;
        fn=null;
        String act=request.getParameter("button");
        efr=request.getParameter("frdir");
        if (al==null || act==null)
            {Admin.gerror("",out); return;}
        if (act.equals("Delete"))
            {
            // The alias is removed from the list before it is killed, and console.changed marks
            // the configuration for saving.
            aliases.remove(al);
            al.kill();
            console.changed=true;
            if (efr!=null)
                gdir(efr,out);
            else
                galiases(out);
            }
        else if (act.equals("Cancel"))
            {
            fn=request.getParameter("frdetail");
            if (fn!=null)
                al.gadmin(false,efr,out);
            else if (efr!=null)
                gdir(efr,out);
            else
                galiases(out);
            }
        else
            Admin.gerror("",out);
        }

    /**
     * Applies the settings form. All three numbers are parsed first, and any exception in the
     * whole method, including a parse failure, shows settingsmsg. A maximum of zero, or a maximum
     * below the minimum, is rejected before anything changes. The key "newserver" marks a server
     * that is not yet in console.servers; it is added at the end with its key set to null. New
     * thread bounds are not applied to running threads; periodic and run() use them from then on.
     */
    void hsettings(HttpServletRequest request,vqos out)
        throws IOException
     // handle a request from the settings menu
        {
        boolean isnew=key.equals("newserver");
        String ps=request.getParameter("port");
        String cs=request.getParameter("desc");
        String mns=request.getParameter("minthreads");
        String mxs=request.getParameter("maxthreads");
        handler rs=null;
        int np,in,ix;
        try
            {
            np=Integer.parseInt(ps);
            ix=Integer.parseInt(mxs);
            in=Integer.parseInt(mns);
            if (cs==null) {Admin.gerror("",out); return;}
            if (ix==0)
                {
                Admin.gerror(maxthreadsmsg,out);
                return;
                }
            if (ix<in)
                {
                Admin.gerror(minmaxthreadsmsg,out);
                return;
                } 
            if (port!=np)
                {
                // When the admin server changes its own port, the request object is the handler
                // serving this very request. It is taken out of handlers during the restart so
                // that stopServer's kill loop spares it, and it is put back afterwards.
                if (this==console.adminserver)
                    rs=(handler)request;
                // The running state is remembered so that only a running server is restarted on
                // the new port; a stopped one just changes its port and log names.
                boolean issl=running;
                if (issl)
                    {
                    if (rs!=null)
                        handlers.remove(rs);
                    stopServer();
                    }
                port=np;
                renamelogs();
                if (issl)
                    {
                    startServer();
                    if (rs!=null)
                        handlers.add(rs);
                    }
                // An existing server is removed and added again after its port changes, as setPort
                // also does.
                if (!isnew)
                    {
                    console.servers.remove(this);
                    console.servers.add(this);
                    }
                console.changed=true;
                }
            if (!desc.equals(cs))
                {
                desc=cs;
                if (console.gui!=null && !isnew)
                    setmenuitemtext();
                console.changed=true;
                }
            if (minthreads!=in)
                {
                minthreads=in;
                console.changed=true;
                }
            if (maxthreads!=ix)
                {
                maxthreads=ix;
                console.changed=true;
                }
            // A ticked checkbox starts a stopped server. An unticked one stops any server but
            // admin; stopServer returns at once if the server is already stopped.
            if (request.getParameter("on")!=null)
                {
                if (! running)
                    startServer();
                }
            else if (!key.equals("admin"))
                stopServer();
            if (isnew)
                {
                key=null;
                console.servers.add(this);
                console.changed=true;
                }
            // The admin server has moved ports, so the browser is redirected to the admin page on
            // console.domain at the new port, instead of being rendered an overview here.
            if (rs==null)
                gadmin(out);
            else
                rs.sendRedirect("http://"+console.domain+":"+
                        String.valueOf(port)+
                        "/admin?action=configure&server=admin&"+
                        "serial="+console.getnum());
            }
        catch (Exception e)
            {
            Admin.gerror(settingsmsg,out);
            }
        }
        
     /**
      * Applies the log settings form. All four file names must be present, or an error page is
      * shown. Each log is renamed only if its name changed. Each set*Logging call returns a flag
      * that is ORed into console.changed, so an unchanged form leaves console.changed as it was.
      */
     void hlogsettings(HttpServletRequest request,
                       vqos out)
         throws IOException
     // handle request from the logs settings menu
        {
        String lfn=request.getParameter("accesslogfile");
        String elfn=request.getParameter("errorlogfile");
        String hitfn=request.getParameter("hitfile");
        String slfn=request.getParameter("servletlogfile");
        if (lfn==null || elfn==null || hitfn==null || slfn==null)
            {Admin.gerror("",out); return;}
        if (!accesslog.fname.equals(lfn))
            {
            accesslog.rename(lfn);
            console.changed=true;
            }
        if (!errorlog.fname.equals(elfn))
            {
            errorlog.rename(elfn);
            console.changed=true;
            }
        if (!hits.fname.equals(hitfn))
            {
            hits.rename(hitfn);
            console.changed=true;
            }
        if (!servletlog.fname.equals(slfn))
            {
            servletlog.rename(slfn);
            console.changed=true;
            }
        // A checkbox that was not ticked is absent from the request, which turns that log off.
        console.changed |=
             setAccessLogging(request.getParameter("logaccess")!=null);
        console.changed |=
             setErrorLogging(request.getParameter("logerrors")!=null);
        console.changed |=
             setServletLogging(request.getParameter("logservlets")!=null);
        console.changed |=
             setHitLogging(request.getParameter("logcounts")!=null);
        console.changed |=
             setRefererLogging(request.getParameter("logreferers")!=null);

        gadmin(out);
        }

      /**
       * Dispatches the admin requests for this server: a service parameter goes to haliases, then
       * a hit parameter shows that hit, and only then is the action parameter read. An action name
       * that is not listed writes no output.
       */
      void hadmin(HttpServletRequest request,vqos out)
         throws IOException
     // generate admin pages for services
        {
        String as=request.getParameter("service");
        String hir=request.getParameter("hit");
        if (as!=null)
            haliases(as,request,out);
        else if (hir!=null)
            {
            Hit h;
            if (hits==null)
                Admin.gerror("The hits log is not "+
                    "enabled for "+desc+
                    " or the server is off. ",out);
            else if ((h=(Hit)hits.get(hir))!=null)
                h.glist(this,out);
            else
                Admin.gerror(hitnotfoundmsg,out);
            }
        else
            {
            String action=request.getParameter("action");
            if (action!=null)
                {
                if (action.equals("showsettings"))
                    gsettings(out);
                else if (action.equals("editsettings"))
                    hsettings(request,out);
                else if (action.equals("showdir"))
                    gdir(request.getParameter("dir"),out);
                else if (action.equals("newalias"))
                    {
                    // A blank new-alias form defaults to the key "/newalias" and the path
                    // "public/". haliases recognises that key when the form comes back.
                    Alias a=new Alias();
                    a.listener=this;
                    a.key=request.getParameter("key");
                    if (a.key==null)
                         a.key="/newalias";
                    a.path=request.getParameter("path");
                    if (a.path==null)
                        a.path="public/";
                    a.gadmin(true,
                             request.getParameter("frdir"),
                             out);
                    }
                else if (action.equals("showaliases"))
                    galiases(out);
                else if (action.equals("showlogsettings"))
                    glogsettings(out);
                else if (action.equals("editlogsettings"))
                    hlogsettings(request,out);
                else if (action.equals("showhits"))
                    if (hits!=null)
                        hits.glist(this,out);
                    else
                        Admin.gerror(hitsnotcountedmsg+desc,out);
                }
            else
                {
                Admin.gerror(
                    "No action specified at HttpServer.hadmin",out);
                }
            }
        }

      /**
       * Writes the delete-server confirmation. Its Cancel and Delete buttons post
       * action=confdelserver with this server's key.
       */
      void gconfirmdel(vqos out)
         throws IOException
        {
        Admin.gstart(confdeltitle,out);
        out.writeln(confdelmsg1+desc+confdelmsg2);
        out.writeln("<form method=post action=admin>");
        out.writeln("<input name=action type=HIDDEN value=confdelserver>");
        out.writeln("<input name=server type=HIDDEN value="+key+">");
        out.writeln("<center><table border=2><tr>");
        out.writeln("<td><input name=button type=SUBMIT value=Cancel></td>");
        out.writeln("<td><input name=button type=SUBMIT value=Delete></td>");
        out.writeln("</table></center></form>");
        Admin.gmiddle(out);
        Admin.gend(out);
        }

    /**
     * The server is stopped and restarted around the port change so that the socket is bound to
     * the new port, and renamelogs runs in between so the logs reopen under the new names. A
     * server whose key is null is not re-listed in console.servers, and console.changed is not set
     * for it.
     */
    public void setPort(int x)
     // change port number setting
        {
        boolean issl=running;
        if (issl)
            stopServer();
        port=x;
        renamelogs();
        if (issl)
            startServer();
        if (key!=null)
            {
            console.servers.remove(this);
            console.servers.add(this);
            console.changed=true;
            }
        }

    /**
     * These getters and setters store values without the checks that hsettings applies.
     */
    public int getMinThreads()
     // get value for minimum threads in http socket
        {return minthreads;}

    public void setMinThreads(int x)
     // set value for minimum threads in http socket
        {minthreads=x;}

    public int getMaxThreads()
     // get value for maximum threads in http socket
        {return maxthreads;}

    public void setMaxThreads(int x)
     // set value for maximum threads in http socket
        {maxthreads=x;}

    public Aliases getAliases()
     // get aliases table
        {return aliases;}

    /**
     * The keep-alive timeout is held on console, so it is shared by all servers.
     */
    public long getKeepAliveTimeout()
     // get value for time after which connection is discarded
        {
        return console.keeptime;
        }

    /**
     * The new value is stored only while console.ld.ad is later than the current time; otherwise
     * the call changes nothing.
     */
    public void setKeepAliveTimeout(long x)
     // set value for time after which connection is discarded
        {
        if (console.ld.ad>System.currentTimeMillis())
            console.keeptime=x;
        }

    /**
     * Global to all servers. disconnectbusy multiplies it by 1000, so it is in seconds, and zero
     * turns the pruning in periodic off.
     */
    public long getHttpTimeout()
     // get value for time after which busy connection is discarded
        {
        return console.disconnecttime;
        }

    /**
     * Takes effect at the next periodic call, which only prunes when the value is above zero.
     */
    public void setHttpTimeout(long x)
     // set value for time after which busy connection is discarded
        {console.disconnecttime=x;}


    public boolean getAccessLogging()
     // get status of access log
        {return accesslog.on;}

    /**
     * The log's setstatus gets the running flag along with the new state, and its boolean result
     * is what hlogsettings ORs into console.changed.
     */
    public boolean setAccessLogging(boolean x)
     // change status of access log
        {return accesslog.setstatus(x,running);}

    public boolean getErrorLogging()
     // get status of error log
        {return errorlog.on;}

    public boolean setErrorLogging(boolean x)
     // change status of error log
        {return errorlog.setstatus(x,running);}

    public boolean getServletLogging()
     // get status of servlet log
        {return servletlog.on;}

    public boolean setServletLogging(boolean x)
     // change status of servlet log
        {return servletlog.setstatus(x,running);}

    public boolean getHitLogging()
     // get status of hit logging
        {return hits.loghits;}

    /**
     * Hit counting and referer logging share the hits table and its file.
     */
    public boolean setHitLogging(boolean x)
     // change status of hit logging
        {return hits.sethitsstatus(x,running);}

    public boolean getRefererLogging()
     // get status of referer logging
        {return hits.logreferers;}

    public boolean setRefererLogging(boolean x)
     // change status of referer logging
        {return hits.setreferersstatus(x,running);}

    /**
     * Called by startServer before any handler exists, so that requests always find the logs open.
     */
    void openlogs()
     // open logs
         {
         accesslog.open();
         errorlog.open();
         servletlog.open();
         hits.open();
         }

    /**
     * Passes the current port to each log and to the hit table. setPort and hsettings call this
     * between stopping and starting the server.
     */
    void renamelogs()
     // set port number to change which log files are named
        {
        accesslog.changeport(port);
        errorlog.changeport(port);
        servletlog.changeport(port);
        hits.changeport(port);
        }

    /**
     * Called when the server stops, or when it fails to start.
     */
    void closelogs()
     // close all logs
        {
        accesslog.close();
        errorlog.close();
        servletlog.close();
        hits.close();
        }
     // implementation of ServletContext api

    public Object getAttribute(String name)
     // get a servlet attribute
        {
        // The attributes live in a per-server kolist, so servlets on the same port share them. An
        // unknown name returns null.
        koentry e=(koentry)attr.get(name);
        if (e==null)
            return null;
        return e.object;
        }

    public String getMimeType(String file)
     // find MIME type for file
        {
        // The extension is looked up in console.filetypes, and null is returned when it is not
        // registered.
        Filetype ft=(Filetype)
                         console.filetypes.get(CacheEntry.getext(file));
        if (ft!=null)
            return ft.mime;
        return null;
        }

    public String getRealPath(String file)
     // get real path of file (or servlet) within virtual service
        {
        // Maps a request path to a file path through the first alias that getservice finds. An
        // alias whose path does not end in "/" names a single file, which is returned as is.
        // Otherwise the rest of the path after the key is appended; for example, key "/docs/" with
        // path "public/" maps "/docs/a.html" to "public/a.html". A path no longer than the key
        // maps to the alias path itself.
        if (file==null) return null;
        Alias al=getservice(file);
        if (al==null) return null;
        if (!al.path.endsWith("/"))
            return al.path;
        if (file.length()<=al.key.length())
            return al.path;
        return al.path+file.substring(al.key.length());
        }

    /**
     * The server name followed by console.version.
     */
    public String getServerInfo()
     // get server info
        {return "vqServer/"+console.version;}

    /**
     * All three log variants go through logservlet with status console.vqlservlet, so they reach
     * the servlet log whenever it is on.
     */
    public void log(String msg)
     // log a message
        {logservlet(console.vqlservlet,msg);}

    /**
     * The exception's text is appended to the message after a space.
     */
    public void log(Exception exception, String msg)
     // log a message and exception
        {logservlet(console.vqlservlet,msg+' '+exception,exception);}

    public void log(String msg, Throwable throwable)
     // log a message and exception
        {logservlet(console.vqlservlet,msg,throwable);}

    public void removeAttribute(String name)
     // remove attribute
        {
        koentry e=(koentry)attr.get(name);
        if (e!=null)
            attr.remove(e);
        }

    /**
     * An existing name has its object replaced in place; a new name is added to the attribute
     * list.
     */
    public void setAttribute(String name, Object object)
     // set servlet attribute
        {
        koentry e=(koentry)attr.get(name);
        if (e==null)
            attr.addData(name,object,null);
        else
            e.object=object;
        }

    public Enumeration getAttributeNames()
     // get names of all servlet attributes
        {
        // The names are copied into a Vector, so the enumeration does not reflect attributes that
        // are added or removed later.
        Vector v=new Vector();
        for (koentry e=(koentry)attr.first();e!=null;e=(koentry)e.next())
            v.addElement(e.key);
        return v.elements();
        }

    /**
     * No other server's context is returned, even for another port.
     */
    public ServletContext getContext(String uripath)
     // other contexts are not made available
        {return null;}

    public String getInitParameter(String name)
        {return null;}

    public Enumeration getInitParameterNames()
        {return new Vector().elements();}

    /**
     * Reports servlet API version 2.2.
     */
    public int getMajorVersion()
        {return 2;}

    public int getMinorVersion()
        {return 2;}

    public RequestDispatcher getNamedDispatcher(String name)
        {return null;}

    /**
     * Request dispatchers are not provided, so servlets that forward or include get null.
     */
    public RequestDispatcher getRequestDispatcher(String path)
        {return null;}

    public URL getResource(String path)
        throws MalformedURLException
     // get URL of the file an alias maps the path to
        {
        // Returns a file: URL of the mapped path. File.toURI makes a relative alias path absolute
        // against the working directory.
        String f=getRealPath(path);
        if (f==null) return null;
        return new File(f).toURI().toURL();
        }

    public InputStream getResourceAsStream(String path)
        {
        // Any failure, including a path that maps to no alias and so passes null to
        // FileInputStream, returns null.
        try
            {return new FileInputStream(getRealPath(path));}
        catch (Exception e)
            {return null;}
        }

    public Enumeration getServletNames()
     // get names of all servlets as an enumeration
        {
        // Collects the keys of the servlet instances whose port matches this server's.
        kllist l=new kllist();
        ServletInstance sti=(ServletInstance)
                   console.Servlets.first();
        while (sti!=null)
            {
            if (sti.port==port)
                {l.addData(sti.key);}
            sti=(ServletInstance)sti.next();
            }
        return l.enumKeys();
        }

    ServletInstance getsinst(String servicename)
            throws ServletException
     // get servlet instance for alias entry 
         {
        // Works out the servlet file for a request path. An alias path ending in neither "/" nor
        // "." names one servlet and is used directly. Under key "/", the path minus its leading
        // slash is appended. Otherwise the rest of the path after the key is appended; for
        // example, key "/servlet/" with path "servlets." maps "/servlet/Hello" to
        // "servlets.Hello". With no alias, null is returned without any loading.
        Alias al=getservice(servicename);
        String fname=null;
        ServletInstance sti=null;
        if (al==null)
            fname=null;
        else if (!al.path.endsWith("/") &&
                 !al.path.endsWith("."))
            fname=al.path;
        else if (al.key.equals("/"))
            fname=al.path+servicename.substring(1);
        else if (servicename.length()<=al.key.length())
            fname=al.path;
        else
            fname=al.path+servicename.substring(al.key.length());
        // console.Servlets.getServlet is handed the alias key, the file name and the alias.
        if (fname!=null)
            sti=console.Servlets.getServlet(al.key,fname,al);
        return sti;
         }

    public Servlet getServlet(String servicename)
            throws ServletException
     // get servlet for alias entry 
         { 
        // Returns the servlet object held by the instance, or null when no alias covers the name.
        ServletInstance sti=getsinst(servicename);
        if (sti!=null)
            return sti.tservlet;
        return null; 
         }

     public Enumeration getServlets()
     // get enumeration of servlet instances
        {
        // Pairs each servlet key on this port with its servlet object, and enumerates the objects.
        kolist l=new kolist();
        ServletInstance sti=(ServletInstance)
                   console.Servlets.first();
        while (sti!=null)
            {
            if (sti.port==port)
                {l.addData(sti.key,sti.tservlet);}
            sti=(ServletInstance)sti.next();
            }
        return l.enumObj();
        }

    /**
     * Every message is shown on the console. Only those with status console.vqlservlet are also
     * written, with a date prefix from console.dirformatter, to the servlet log while it is on.
     * This method locks the same monitor as startServer and stopServer.
     */
    synchronized void logservlet(int status, String msg)
     // log a servlet event
        {
        console.display(msg);
        if (status==console.vqlservlet)
            if (servletlog.on)
                servletlog.append(
                    console.dirformatter.format(new Date())+" "+msg);
        }

    synchronized void logservlet(int status, String msg,Throwable e)
     // log a servlet event
        {
        // Like the two-argument form, but the throwable is passed on both to the console display
        // and to the log.
        console.display(msg,e);
        if (status==console.vqlservlet)
            if (servletlog.on)
                servletlog.append(
                    console.dirformatter.format(new Date())+" "+msg,e);
        }

    /**
     * Lists every alias with a label for its type, its path, and links to its settings, parameters
     * and delete pages. The links are relative "admin?..." URLs that carry console.getnum() as the
     * serial. The New alias button posts action=newalias, which hadmin fills with defaults.
     */
    void galiases(vqos out)
         throws IOException
     // generate aliases display
        {
        Admin.gstart(desc+": aliases",out);
        out.writeln("<center><table border=2>");
        out.writeln("<tr>");
        out.writeln("<td><b>Alias</b></td>");
        out.writeln("<td><b>Action<br>Real name</b></td>");
        out.writeln("<td align=center><b>Settings</b></td>");
        out.writeln("<td align=center><b>Parameters</b></td>");
        out.writeln("<td align=center><b>Delete</b></td>");
        out.writeln("</tr>");
        Alias al=(Alias)aliases.first();
        while (al!=null)
            {
            out.writeln("<tr><td>"+al.key+"</td>");
            if (al.type==Alias.RUNSERVLET)
                out.writeln("<td>Run Java servlet"+"<br>");
            else if (al.type==Alias.REDIRECT)
                out.writeln("<td>Redirect"+"<br>");
            else if (al.type==Alias.RUNCGI)
                out.writeln("<td>Run CGI program"+"<br>");
            else if (al.type==Alias.SERVEFILE)
                out.writeln("<td>Serve file"+"<br>");
            else
                out.writeln("<td><br>");
            out.writeln(al.path+"</td>");
            out.writeln("<td align=center>"+
                     html.rlink(html.rimage(Aliases.settingsicon,20,20,0,
                                            Aliases.settingsalt),
                            "admin?action=showalias&server="+key+
                                "&service="+al.key+
                                "&serial="+console.getnum())+
                "</td>");
            out.writeln("<td align=center>"+
                     html.rlink(html.rimage(Aliases.parametersicon,20,20,0,
                                            Aliases.parametersalt),
                            "admin?action=showparameters&server="+key+
                                "&service="+al.key+
                                "&serial="+console.getnum())+
                "</td>");
            out.writeln("<td align=center>"+
                       html.rlink(html.rimage(Aliases.deleteicon,20,20,0,
                                              Aliases.deletealt),
                              "admin?action=reqdelalias&server="+key+
                                  "&service="+al.key+"&serial="+
                                  console.getnum())+
                        "</td>");
            out.writeln("</tr>");
            al=(Alias)al.next();
            }
        out.writeln("</table></center>");
        Admin.gmiddle(out);

                // help and new buttons

        Admin.ghelpbutton(Aliases.helplink,out);
        Admin.gbutton(Aliases.newicon,20,20,"New alias",
                  "/admin?action=newalias&server="+key,out);
        
        out.writeln("<br>");
        Admin.gserversbutton(out);
        gbuttons(out);
        Admin.gusersbutton(out);
        Admin.gaclsbutton(out);
        Admin.gmimetypesbutton(out);
        Admin.gsessionsbutton(out);
        Admin.gsettingsbutton(out);
        Admin.gotherbutton(out);
        out.writeln("<br>");
        Admin.gvqhomebutton(out);
        Admin.gend(out);
        }

    protected Alias getservice(String fname)
     // get service to which file belongs
        {Alias al=(Alias)aliases.first();
         // Returns the first alias, in list order, whose key is a prefix of fname, or whose key is
         // fname plus "/". For example, "/docs" matches key "/docs/". When several keys match, the
         // order of the aliases decides which one wins, and null is returned when none matches.
         while (al!=null &&
                !fname.startsWith(al.key) &&
                !al.key.equals(fname+'/'))
             al=(Alias)al.next();
         return al;}



    void disconnectbusy(long now)
     // force busy handler threads to die
        {
        // Kills busy handlers that started more than disconnecttime seconds ago. now is moved back
        // to a cutoff; with disconnecttime 60, the cutoff is now minus 60000 ms. Each handler's
        // successor is read before removal, so the walk can go on.
        handler rs=(handler)handlers.first();
        handler nrs;
        now-=console.disconnecttime*1000;
        while (rs!=null)
            {
            nrs=(handler)rs.next();
            if (rs.getstatus()==handler.busyst &&
                rs.starttime<now)
                {
                handlers.remove(rs);
                rs.kill();
                }
            rs=nrs;
            }
        }

    void disconnectAll(handler keep)
     // force handler threads except one to disconnect
        {
        // Kills every handler that is not idle, apart from keep, which is usually the caller's own
        // handler. Idle handlers stay in the pool.
        handler crs=(handler)handlers.first();
        handler rs;
        while (crs!=null)
            {
            rs=(handler)crs.next();
            if (crs.getstatus()!=handler.idlest &&
                crs!=keep)
                {
                handlers.remove(crs);
                crs.kill();
                }
            crs=rs;
            }
        }

    void disconnectallkept()
     // force kept handler threads to die
        {
        // Kills only handlers in the keptst state and leaves busy and idle ones alone.
        handler rs=(handler)handlers.first();
        handler nrs;
        while (rs!=null)
            {
            nrs=(handler)rs.next();
            if (rs.getstatus()==handler.keptst)
                {
                handlers.remove(rs);
                rs.kill();
                }
            rs=nrs;
            }
        }

    static void flushlog(vqos out,kllist log) throws Exception
     // copy log and flush it
        {
        klentry e;
        while (true)
            {
            // Drains the list from the front, writing each entry's key as a line and then killing
            // the entry, so the list ends up empty. An entry is removed before its line is
            // written, so if writeln throws, that entry's line is not written.
            e=log.first();
            if (e==null) break;
            log.remove(e);
            out.writeln(e.key);
            e.kill();
            }
        }

    /**
     * Releases the alias list and the attributes after the superclass cleanup. aliases is null
     * afterwards, so this server must not be used again.
     */
    public void kill()
        {super.kill();
         aliases.kill(); aliases=null;
         owner=null;
         attr.kill();}
    }
