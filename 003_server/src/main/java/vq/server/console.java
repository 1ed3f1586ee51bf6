/*
 * Holds the server's shared state as statics and drives its life cycle: startup loads server.cfg,
 * then xtra.cfg and reg.key, through readCfg, prepares it in init, turns on each server marked
 * savedstat, and starts a minimum-priority console thread whose run loop calls periodic about once
 * a second until running goes false. periodic checks the license deadlines, trims the cache and
 * the servlet list, purges sessions, autosaves and ticks each running server. save writes all
 * state to server.new and renames it over server.cfg, and shutdownstuff turns servers off,
 * destroys servlets and saves if changed is set. display and displayhit send text to standard
 * output and to the GUI window according to consoleon, gui and the show-hits flags.
 */
package vq.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import vq.utils.kllist;
import vq.utils.vqis;
import vq.utils.vqos;

/**
 * Nearly every field and method is static, so all classes reach one shared state as console.x;
 * instances exist only to serve as the timer thread whose run() drives periodic.
 */
public class console extends Thread {
  static int vqlerror = 1;
  static int vqlstartstop = 2;
  static int vqlserve = 3;
  static int vqlservlet = 4;
  static int vqladmin = 5;
  static String appnametext = "vqServer";
  static String appnamehtml = "<i>vq</i>Server";
  private static String menuchangeap = "Change administration server port";
  private static String menudisphits = "Display connections on console";
  private static String menushowgui = "Show GUI window";
  private static String menushutdown = "Shut down " + appnametext;
  private static String menuredisp = "Redisplay this menu";
  private static String title = appnametext + " console";
  /**
   * Shown by startup, in place of starting anything, when server.cfg is missing under cliwd; a
   * custom block can replace the text.
   */
  private static String confignotfoundmsg = "" + appnametext + " could not find its configuration file (website/vq/server/cfg/" + "server.cfg). The most likely explanation for this is that you did not " + "change to your website/ directory before invoking " + appnametext + ".";
  private static String shutdownmsg = "" + appnametext + " shutdown completed.";
  private static String configsavedmsg = "Configuration saved.";
  static String copyrightmsg = "Copyright (c) 1997-99 Jane Doe and Example Corp";
  static String homepagemsg = "WWW homepage: http://www.vendor.example/vq/server/index.html";
  static String version = "1.9.13";
  static String domain = "";
  static String ipaddr = "";
  static boolean chkip = true;
  static int maxfilesize = 4;
  /**
   * periodic evicts cache entries while cache.size exceeds maxcachesize * 1024; the default 4024
   * gives a limit of 4,120,576.
   */
  static int maxcachesize = 4024;
  static int ccint = 2;
  static int maxservlets = 50;
  static String filenotfound = "vq/server/msg/filenotfound.html";
  static String dontunderstand = "vq/server/msg/dontunderstand.html";
  static String notallowed = "vq/server/msg/notallowed.html";
  static String errormsg = "vq/server/msg/error.html";
  /**
   * Saved as "counter" and read back by readCfg, so the numbers handed out by getnum continue
   * across restarts instead of starting at 0 again.
   */
  static long counter = 0L;
  /**
   * Dates come out in GMT only after init sets the time zone; before that the JVM default zone
   * applies. Locale.UK fixes English day and month names whatever the host locale.
   */
  static SimpleDateFormat httpformatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.UK);
  static SimpleDateFormat dirformatter = new SimpleDateFormat("     dd MMM yyyy HH:mm", Locale.UK);
  static Collator collator = Collator.getInstance(Locale.UK);
  /**
   * -1 means no port was given on the command line; startup overrides a configured port only when
   * these hold another value.
   */
  static int cliap = -1;
  static int climp = -1;
  /**
   * Prefix for every cfg and message path; empty means the current directory, otherwise main makes
   * it start and end with a slash.
   */
  static String cliwd = "";
  static boolean consoleon = false;
  static boolean guion = true;
  static boolean consoleshowhits = false;
  static boolean guishowhits = false;
  /**
   * In seconds, since periodic multiplies it by 1000; a value of 0 or less turns autosave off. The
   * default 300 saves every 300,000 ms.
   */
  static long savetime = 300L;
  /**
   * Starts at 0, so with autosave on, the first periodic tick finds lastsaved + savetime * 1000
   * already passed and saves at once.
   */
  static long lastsaved;
  static Thread mainthread = null;
  static cmd cmdthread = null;
  static gui gui = null;
  /**
   * Kept in 0..999 by resetLogs and readCfg so that logext always yields exactly three digits.
   */
  static int logcount = 0;
  static long disconnecttime = 300L;
  static long keeptime = 300L;
  static long sessioncounter = 0;
  static boolean sessionon = true;
  static long sessiontimeout = 30L;
  static boolean sessionpersist = true;
  static int sessioncache = 50;
  static boolean showreg = false;
  // Components
  static Servers servers = new Servers();
  static HttpServer mainserver = null;
  static HttpServer adminserver = null;
  static Servlets Servlets = new Servlets();
  static kllist sdirs = new kllist();
  static Acls acls = new Acls();
  static Users users = new Users();
  static Filetypes filetypes = new Filetypes();
  public static Cache cache = new Cache();
  static Sessions sessions = new Sessions();
  // Licensing
  static ld ld = new ld();
  /**
   * Marks state that differs from server.cfg; shutdownstuff saves only when it is set, save clears
   * it, and a failed save sets it again.
   */
  static boolean changed = false;
  /**
   * Loop flag for run(); periodic clears it on a license problem, after which run calls
   * shutdownstuff and exits the JVM.
   */
  static boolean running = false;
  /**
   * Both are computed once when the class initialises, from the texts Parameter and Parameters
   * hold at that moment, before any custom block from the configuration has been read.
   */
  static int mc = mc();
  static int ml = ml();
  static int lc;
  static int cc;
  /**
   * Set once a custom block has been read; cl uses it when ld.cd is not in the future.
   */
  static boolean rc = false;
  static long atime = System.currentTimeMillis() + 180000L;  // Time after which an invalid license stops the server; 0 when the license is valid

  public static void setHostName(String hostName) {
    domain = hostName;
  }

  /**
   * Only the entry's stream is closed; out is neither flushed nor closed, so the caller keeps
   * ownership of it.
   */
  static void servefile(CacheEntry entry, OutputStream out) throws IOException {
    // Copies one byte at a time until read() returns -1, then closes the entry's stream, also when
    // a write fails.
    InputStream in = entry.getInputStream();
    try {
      for (int b = in.read(); b != -1; b = in.read()) {
        out.write(b);
      }
    }
    finally {
      in.close();
    }
  }

  public static int getMaxServlets() {
    return maxservlets;
  }

  public static void setMaxServlets(int max) {
    maxservlets = max;
  }

  /**
   * The port values are stored before the shared startup() runs, which applies them to the admin
   * and main servers once the configuration is loaded.
   */
  public static void startup(boolean showGui, boolean showConsole, int adminPort, int mainPort) {
    cliap = adminPort;
    climp = mainPort;
    guion = showGui;
    consoleon = showConsole;
    startup();
  }

  public static void startup(boolean showGui, boolean showConsole) {
    guion = showGui;
    consoleon = showConsole;
    startup();
  }

  /**
   * Without server.cfg only the message appears: no configuration is read, no server or thread
   * starts and running stays false.
   */
  static void startup() {
    if (!new File(cliwd + "vq/server/cfg/server.cfg").exists()) {
      display(confignotfoundmsg);
    }
    else {
      // readCfg must come first because init resolves paths, may look up the host name and calls
      // init on each server loaded from the file.
      readCfg();
      init();
      if (guion) {
        // The window is created before the banner so that the banner lines below also reach it
        // through display.
        gui = new gui();
      }
      display("");
      String heading = appnametext + " version " + version;
      display(heading);
      // One '=' per heading character; with the default texts "vqServer version 1.9.13" has 23
      // characters, so 23 '=' are printed.
      StringBuffer underline = new StringBuffer();
      for (int i = 0; i < heading.length(); i++) {
        underline.append('=');
      }
      display(underline.toString());
      display("");
      if (!copyrightmsg.equals("")) {
        display(copyrightmsg);
      }
      if (!homepagemsg.equals("")) {
        display(homepagemsg);
      }
      display("");
      display("This software is licensed to:");
      display(ld.lt);
      display(ld.lta);
      // cl, run from init, left atime nonzero, so the deadline checked by periodic is running.
      if (atime != 0L) {
        display("Invalid license.");
      }
      display("");
      if (cliap != -1) {
        // A command-line port overrides the configured one. The server is taken out of servers
        // and added back after the port changes, and savedstat is set so the loop below picks it
        // up.
        if (adminserver != null) {
          if (adminserver.port != cliap) {
            adminserver.port = cliap;
            servers.remove(adminserver);
            servers.add(adminserver);
            adminserver.renamelogs();
          }
          // savedstat is set even when the port is unchanged, so a server given on the command
          // line is turned on below.
          adminserver.savedstat = true;
          changed = true;
        }
      }
      if (climp != -1) {
        if (mainserver != null) {
          if (mainserver.port != climp) {
            mainserver.port = climp;
            servers.remove(mainserver);
            servers.add(mainserver);
            mainserver.renamelogs();
          }
          mainserver.savedstat = true;
          changed = true;
        }
      }
      // Only servers marked savedstat are turned on; the others stay off until switched on
      // elsewhere.
      for (Server server = (Server)servers.first(); server != null; server = (Server)server.next()) {
        if (server.savedstat) {
          server.turnon();
          // A server still not running after turnon() with an fbp other than -1 gets one retry on port
          // fbp. Any server left stopped marks the configuration as changed.
          if ((!server.running) && (server.fbp != -1)) {
            display(server.port + ": falling back to " + server.fbp);
            server.setPort(server.fbp);
            server.turnon();
          }
          if (!server.running) {
            changed = true;
          }
        }
      }
      // Started only after the servers, so periodic never ticks a server before its turnon
      // attempt.
      mainthread = new console();
      // At Thread.MIN_PRIORITY the once-a-second housekeeping yields to request
      // handling.
      mainthread.setPriority(Thread.MIN_PRIORITY);
      running = true;
      mainthread.start();
      // The command-line thread exists only with the console on; shutdownstuff stops it when
      // cmdthread is set.
      if (consoleon) {
        cmdthread = new cmd();
        cmdthread.setPriority(Thread.MIN_PRIORITY);
        cmdthread.start();
        display("Command line interpreter started.");
      }
    }
  }

  public static boolean getCheckHostNameAtStartup() {
    return chkip;
  }

  public static void setCheckHostNameAtStartup(boolean check) {
    chkip = check;
  }

  /**
   * Synchronized on the class, as display is, so the five lines of one hit, the last one blank,
   * are not mixed with lines from another hit or message.
   */
  static synchronized void displayhit(String address, String host, String extra, handler handler) {
    displayhitline(getdate() + " " + address + "/" + host + " " + extra);
    displayhitline(handler.tlistener.port + ": " + handler.reqtype + " " + handler.requri + " " + handler.reqprotocol);
    displayhitline(handler.repstatuscode + " " + handler.repstatusstr + " " + handler.repcontlen);
    displayhitline(handler.repmsg);
    displayhitline("");
  }

  /**
   * Cuts at the first dot after the last slash: "a/b.tar.gz" gives "a/b". With no slash the search
   * starts at index 0; with no dot after the slash indexOf returns -1 and substring throws
   * StringIndexOutOfBoundsException.
   */
  static String getname(String path) {
    return path.substring(0, path.indexOf(".", path.lastIndexOf("/")));
  }

  public static String getVersion() {
    return version;
  }

  /**
   * Flags are read left to right, so a later flag overrides an earlier one and unknown flags are
   * ignored. "-wd:www" becomes "/www/". A port that fails to parse leaves cliap or climp at -1, so
   * the configured port is kept.
   */
  public static void main(String[] args) {
    for (int i = 0; i < args.length; i++) {
      if ((args[i].equals("-nocli")) || (args[i].equals("-noconsole"))) {
        consoleon = false;
      }
      else if (args[i].equals("-console")) {
        consoleon = true;
      }
      else if (args[i].startsWith("-wd:")) {
        cliwd = args[i].substring(4);
        if (!cliwd.endsWith("/")) {
          cliwd += "/";
        }
        if (!cliwd.startsWith("/")) {
          cliwd = "/" + cliwd;
        }
      }
      else if (args[i].startsWith("-ap:")) {
        try {
          cliap = Integer.parseInt(args[i].substring(4));
        }
        catch (Exception e) {
        }
      }
      else if (args[i].startsWith("-mp:")) {
        try {
          climp = Integer.parseInt(args[i].substring(4));
        }
        catch (Exception e) {
        }
      }
      else if (args[i].equals("-nogui")) {
        guion = false;
      }
      else if (args[i].equals("-gui")) {
        guion = true;
      }
    }
    startup();
  }

  /**
   * Acts only while ld.ad lies after the current time; otherwise the call does nothing. Unlike the
   * end of run(), it does not exit the JVM.
   */
  public static void quit() {
    if (ld.ad > System.currentTimeMillis()) {
      mainthread.stop();
      shutdownstuff();
    }
  }

  public static long getAutosaveInterval() {
    return savetime;
  }

  public static void setAutosaveInterval(long interval) {
    savetime = interval;
  }

  /**
   * Instance accessors for a static field, so every console instance reads and writes the same
   * value.
   */
  public int getCacheTimeout() {
    return ccint;
  }

  public void setCacheTimeout(int timeout) {
    ccint = timeout;
  }

  // Checksum over the customisable texts of all classes
  static int vall() {
    count total = new count();
    vc(total);
    Acl.vc(total);
    Acls.vc(total);
    Admin.vc(total);
    Cache.vc(total);
    cmd.vc(total);
    FileUpload.vc(total);
    handler.vc(total);
    Hit.vc(total);
    Hits.vc(total);
    HttpServer.addStrings(total);
    Filetype.vc(total);
    Filetypes.vc(total);
    misc.vc(total);
    Parameter.vc(total);
    Parameters.vc(total);
    Servers.vc(total);
    Alias.vc(total);
    Aliases.vc(total);
    Sessions.vc(total);
    User.vc(total);
    Users.vc(total);
    UserLogin.vc(total);
    UserReg.vc(total);
    UserPwd.vc(total);
    UserLogout.vc(total);
    return total.result();
  }

  public static boolean getGuiStatus() {
    if (gui == null) {
      return false;
    }
    return true;
  }

  public static int getMaxCacheSize() {
    return maxcachesize;
  }

  public static void setMaxCacheSize(int size) {
    maxcachesize = size;
  }

  public static HttpServer getAdminServer() {
    return adminserver;
  }

  public static Filetypes getFiletypes() {
    return filetypes;
  }

  public static Servers getServers() {
    return servers;
  }

  /**
   * Returns everything after the first dot following the last slash: "a/b.tar.gz" gives "tar.gz".
   * With no such dot, indexOf yields -1, the start becomes 0 and the whole path comes back, for
   * example "dir.x/file".
   */
  static String getext(String path) {
    return path.substring(path.indexOf(".", path.lastIndexOf("/")) + 1);
  }

  public static Cache getCache() {
    return cache;
  }

  public static void startGui() {
    guion = true;
    if (gui == null) {
      gui = new gui();
    }
  }

  public static void stopGui() {
    guion = false;
    if (gui != null) {
      gui.dispose();
      gui = null;
    }
  }

  protected static String getdate() {
    return httpformatter.format(new Date(System.currentTimeMillis()));
  }

  /**
   * Reads name/value pairs until readname returns null. An unknown name still has its value read,
   * so the stream stays aligned on the next name. configsavedmsg is written by sc but has no
   * branch here, so it is skipped like any unknown name.
   */
  static void rc(vqis in) throws IOException {
    for (String name = in.readname(); name != null; name = in.readname()) {
      if (name.equals("appnametext")) {
        appnametext = in.readvalue();
      }
      else if (name.equals("appnamehtml")) {
        appnamehtml = in.readvalue();
      }
      else if (name.equals("menuchangeap")) {
        menuchangeap = in.readvalue();
      }
      else if (name.equals("menudisphits")) {
        menudisphits = in.readvalue();
      }
      else if (name.equals("menushowgui")) {
        menushowgui = in.readvalue();
      }
      else if (name.equals("menushutdown")) {
        menushutdown = in.readvalue();
      }
      else if (name.equals("menuredisp")) {
        menuredisp = in.readvalue();
      }
      else if (name.equals("title")) {
        title = in.readvalue();
      }
      else if (name.equals("shutdownmsg")) {
        shutdownmsg = in.readvalue();
      }
      else if (name.equals("confignotfoundmsg")) {
        confignotfoundmsg = in.readvalue();
      }
      else if (name.equals("copyrightmsg")) {
        copyrightmsg = in.readvalue();
      }
      else if (name.equals("homepagemsg")) {
        homepagemsg = in.readvalue();
      }
      else {
        in.readvalue();
      }
    }
  }

  /**
   * The extension is taken before the increment: with logcount 7, servers.resetLogs gets "007" and
   * logcount becomes 8; at 999 it gets "999" and logcount wraps to 0.
   */
  public static void resetLogs() {
    String ext = logext();
    logcount += 1;
    if (logcount > 999) {
      logcount = 0;
    }
    changed = true;
    servers.resetLogs(ext);
  }

  /**
   * Replaces domain and ipaddr with the local host's values and sets changed, whatever the
   * configuration held.
   */
  public static void checkHostName() {
    chkip();
  }

  /**
   * Writes a "console" block, which readCfg's custom section hands back to rc when loading.
   */
  static void sc(vqos out) throws IOException {
    out.openblock("console");
    out.writefield("appnametext", appnametext);
    out.writefield("appnamehtml", appnamehtml);
    out.writefield("menuchangeap", menuchangeap);
    out.writefield("menudisphits", menudisphits);
    out.writefield("menushowgui", menushowgui);
    out.writefield("menushutdown", menushutdown);
    out.writefield("menuredisp", menuredisp);
    out.writefield("title", title);
    out.writefield("confignotfoundmsg", confignotfoundmsg);
    out.writefield("shutdownmsg", shutdownmsg);
    out.writefield("configsavedmsg", configsavedmsg);
    out.writefield("copyrightmsg", copyrightmsg);
    out.writefield("homepagemsg", homepagemsg);
    out.closeblock();
  }

  /**
   * Returns the value before the increment, so on a fresh configuration the first call yields 0.
   */
  static long getnum() {
    return counter++;
  }

  /**
   * Three stages, each with its own try, so a failure in one still lets the next run. xtra.cfg is
   * deleted only after a read that did not throw; its settings then survive only through the next
   * save. showreg is set as soon as reg.key exists, even if parsing the key then fails.
   */
  public static void readCfg() {
    display("Reading configuration file...");
    try {
      vqis in = new vqis("File", cliwd + "vq/server/cfg/server.cfg");
      readCfg(in);
      in.close();
    }
    catch (Exception e) {
      display("console.readcfg() (main cfg): " + e);
    }
    try {
      File xtraFile = new File(cliwd + "vq/server/cfg/xtra.cfg");
      if (xtraFile.exists()) {
        vqis in = new vqis(xtraFile);
        readCfg(in);
        in.close();
        xtraFile.delete();
      }
    }
    catch (Exception e) {
      display("console.readCfg() (xtra cfg): " + e);
    }
    try {
      File keyFile = new File(cliwd + "vq/server/cfg/reg.key");
      if (!keyFile.exists()) {
        return;
      }
      showreg = true;
      vqis in = new vqis(keyFile);
      // The key is the first three lines of reg.key joined with nothing between them.
      ld = new ld(in.readln() + in.readln() + in.readln());
      in.close();
    }
    catch (Exception e) {
      display("console.readCfg() (reg key): " + e);
    }
  }

  /**
   * Any exception, such as a NumberFormatException from a non-numeric value, ends the whole read
   * with one message; settings read before it stay applied and the rest of the stream is ignored.
   */
  protected static void readCfg(vqis in) {
    try {
      for (String name = in.readname(); name != null; name = in.readname()) {
        if (name.equals("domain")) {
          domain = in.readvalue();
        }
        else if (name.equals("ipaddr")) {
          ipaddr = in.readvalue();
        }
        else if (name.equals("chkip")) {
          chkip = in.readbool();
        }
        else if (name.equals("consolesh")) {
          consoleshowhits = in.readbool();
        }
        else if (name.equals("guish")) {
          guishowhits = in.readbool();
        }
        else if (name.equals("cachemaxsize")) {
          maxcachesize = Integer.parseInt(in.readvalue());
        }
        else if (name.equals("cachemaxfilesize")) {
          maxfilesize = Integer.parseInt(in.readvalue());
        }
        else if (name.equals("maxservlets")) {
          maxservlets = Integer.parseInt(in.readvalue());
        }
        else if (name.equals("ccint")) {
          ccint = Integer.parseInt(in.readvalue());
        }
        else if (name.equals("savetime")) {
          savetime = Long.parseLong(in.readvalue());
        }
        else if (name.equals("counter")) {
          counter = Long.parseLong(in.readvalue());
        }
        else if (name.equals("logcount")) {
          // A stored count above 999 is reset to 0 so logext keeps three digits.
          logcount = Integer.parseInt(in.readvalue());
          if (logcount > 999) {
            logcount = 0;
          }
        }
        else if (name.equals("disconnecttime")) {
          disconnecttime = Long.parseLong(in.readvalue());
        }
        else if (name.equals("keeptime")) {
          keeptime = Long.parseLong(in.readvalue());
        }
        else if (name.equals("sessioncounter")) {
          sessioncounter = Long.parseLong(in.readvalue());
        }
        else if (name.equals("sessionon")) {
          sessionon = in.readbool();
        }
        else if (name.equals("sessiontimeout")) {
          sessiontimeout = Long.parseLong(in.readvalue());
        }
        else if (name.equals("sessionpersist")) {
          sessionpersist = in.readbool();
        }
        else if (name.equals("sessioncache")) {
          sessioncache = Integer.parseInt(in.readvalue());
        }
        else if (name.equals("showreg")) {
          showreg = in.readbool();
        }
        else if (name.equals("mimetypes")) {
          filetypes = new Filetypes(in, true);
        }
        else if (name.equals("filetypes")) {
          filetypes = new Filetypes(in, false);
        }
        else if (name.equals("servers")) {
          // The admin and main servers are found by the names "admin" and "main"; either is null
          // when absent, and startup checks for that before applying command-line ports.
          servers = new Servers(in);
          adminserver = (HttpServer)servers.get("admin");
          mainserver = (HttpServer)servers.get("main");
        }
        else if (name.equals("acls")) {
          acls = new Acls(in);
        }
        else if (name.equals("users")) {
          users = new Users(in);
        }
        else if (name.equals("sessions")) {
          sessions = new Sessions(in);
        }
        else if (name.equals("license")) {
          ld = new ld(in);
        }
        else if (name.equals("custom")) {
          // rc is set before any section is read, so even an empty custom block counts. Each
          // section name is followed by its contents, and unknown names have one value read so the
          // loop stays aligned.
          rc = true;
          name = in.readname();
          while (name != null) {
            if (name.equals("console")) {
              rc(in);
            }
            else if (name.equals("acl")) {
              Acl.rc(in);
            }
            else if (name.equals("acls")) {
              Acls.rc(in);
            }
            else if (name.equals("controlcentre")) {
              Admin.rc(in);
            }
            else if (name.equals("systemsettings")) {
              Cache.rc(in);
            }
            else if (name.equals("commandline")) {
              cmd.rc(in);
            }
            else if (name.equals("uploadservlet")) {
              FileUpload.rc(in);
            }
            else if (name.equals("httphandler")) {
              handler.rc(in);
            }
            else if (name.equals("hit")) {
              Hit.rc(in);
            }
            else if (name.equals("hits")) {
              Hits.rc(in);
            }
            else if (name.equals("httpserver")) {
              HttpServer.readConfig(in);
            }
            else if (name.equals("filetype")) {
              Filetype.rc(in);
            }
            else if (name.equals("filetypes")) {
              Filetypes.rc(in);
            }
            else if (name.equals("misc")) {
              misc.rc(in);
            }
            else if (name.equals("parameter")) {
              Parameter.rc(in);
            }
            else if (name.equals("parameters")) {
              Parameters.rc(in);
            }
            else if (name.equals("servers")) {
              Servers.rc(in);
            }
            else if (name.equals("alias")) {
              Alias.rc(in);
            }
            else if (name.equals("aliases")) {
              Aliases.rc(in);
            }
            else if (name.equals("sessions")) {
              Sessions.rc(in);
            }
            else if (name.equals("user")) {
              User.rc(in);
            }
            else if (name.equals("users")) {
              Users.rc(in);
            }
            else if (name.equals("loginservlet")) {
              UserLogin.rc(in);
            }
            else if (name.equals("regservlet")) {
              UserReg.rc(in);
            }
            else if (name.equals("pwdservlet")) {
              UserPwd.rc(in);
            }
            else if (name.equals("logoutservlet")) {
              UserLogout.rc(in);
            }
            else {
              in.readvalue();
            }
            name = in.readname();
          }
        }
        else {
          in.readvalue();
        }
      }
    }
    catch (Exception e) {
      display("console.readcfg(vqis): " + e);
    }
  }

  public static String getIPAddr() {
    return ipaddr;
  }

  // Checks the license and sets atime when it is not valid
  static void cl() {
    lc = ld.v();
    long now = System.currentTimeMillis();
    if ((lc ^ ml) != ld.lc) {
      atime = now + 180000L;
    }
    else {
      atime = 0L;
    }
    if (ld.cd > now) {
      if ((vall() ^ mc) != ld.cc) {
        atime = now + 180000L;
      }
    }
    else if (rc) {
      atime = now + 180000L;
    }
    // Runs from init before startup checks guion, so forcing guion here makes startup open the
    // window when neither output was requested.
    if ((ld.ed < now) && (!guion) && (!consoleon)) {
      guion = true;
    }
  }

  /**
   * The license checks only clear running; the rest of this tick still runs, and run() leaves its
   * loop on the next check of the flag.
   */
  public static void periodic(long now) {
    if ((ld.cd != 0L) && (ld.cd < now)) {
      display("Your vqServer license has expired. Please contact Example Corp or your vqServer supplier.");
      running = false;
    }
    if ((atime > 0L) && (now >= atime)) {
      display("Your vqServer license is invalid or you have attempted to use vqServer outwith the terms of your license. Please contact Example Corp or your vqServer supplier.");
      running = false;
    }
    // The count() guard ends the loop if size stays over the limit with no entries left; entries
    // are taken from the end of the list.
    while ((cache.size > maxcachesize * 1024) && (cache.count() > 0)) {
      CacheEntry entry = (CacheEntry)cache.last();
      cache.remove(entry);
    }
    ServletInstance previous;
    // The walk goes from the tail toward the head while count exceeds maxservlets; an instance
    // whose trydestroy returns false is kept and passed over, so the list can stay above the limit
    // until the next tick.
    for (ServletInstance instance = (ServletInstance)Servlets.last(); (instance != null) && (Servlets.count() > maxservlets); instance = previous) {
      // Taken before a possible removal so the walk can continue once instance has been unlinked.
      previous = (ServletInstance)instance.prev();
      if (instance.trydestroy()) {
        Servlets.remove(instance);
      }
    }
    servers.updateSavedStatus();
    if (sessionon) {
      sessions.purge();
      sessions.trim();
    }
    // With savetime 300 and lastsaved at 1,000,000 ms, the next save happens on the first tick at
    // or after 1,300,000 ms.
    if ((savetime > 0L) && (lastsaved + savetime * 1000L <= now)) {
      save();
    }
    for (Server server = (Server)servers.first(); server != null; server = (Server)server.next()) {
      if (server.running) {
        server.periodic(now);
      }
    }
    if (gui != null) {
      gui.prune();
    }
  }

  public static void setIPAddr(String address) {
    ipaddr = address;
  }

  /**
   * The message paths are rebuilt here because the field initialisers ran before main set cliwd.
   * With chkip on, chkip sets changed, so each such start ends with a save at shutdown.
   */
  public static void init() {
    display("Initialising...");
    cl();
    // At primary strength comparisons ignore case and accents.
    collator.setStrength(Collator.PRIMARY);
    httpformatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    dirformatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    filenotfound = cliwd + "vq/server/msg/filenotfound.html";
    dontunderstand = cliwd + "vq/server/msg/dontunderstand.html";
    notallowed = cliwd + "vq/server/msg/notallowed.html";
    errormsg = cliwd + "vq/server/msg/error.html";
    if (chkip) {
      chkip();
    }
    for (Server server = (Server)servers.first(); server != null; server = (Server)server.next()) {
      server.init();
    }
  }

  /**
   * An interrupted sleep is ignored and periodic runs anyway. After running goes false,
   * shutdownstuff runs on this thread and System.exit(0) then ends the JVM, other threads
   * included.
   */
  public void run() {
    while (running) {
      try {
        sleep(1000L);
      } catch (Exception e) {}
      periodic(System.currentTimeMillis());
    }
    shutdownstuff();
    System.exit(0);
  }

  /**
   * menudisphits and confignotfoundmsg are not fed in, so changing them leaves the sum from vall
   * unchanged.
   */
  static void vc(count total) {
    total.update(appnametext);
    total.update(appnamehtml);
    total.update(menuchangeap);
    total.update(menushowgui);
    total.update(menushutdown);
    total.update(menuredisp);
    total.update(title);
    total.update(shutdownmsg);
    total.update(configsavedmsg);
    total.update(copyrightmsg);
    total.update(homepagemsg);
  }

  /**
   * Repeats the thread start done in startup; mainthread is static, so a new call replaces the
   * reference to any earlier timer thread.
   */
  public void startTimer() {
    mainthread = new console();
    mainthread.setPriority(Thread.MIN_PRIORITY);
    running = true;
    mainthread.start();
  }

  /**
   * Stops the loop without calling shutdownstuff; running stays true and nothing is saved.
   */
  public void stopTimer() {
    mainthread.stop();
  }

  public static HttpServer getMainWebServer() {
    return mainserver;
  }

  /**
   * Uses only the Parameters texts, so it and mc, which uses Parameter, give separate sums.
   */
  static int ml() {
    count total = new count();
    Parameters.vc(total);
    return total.result();
  }

  public static Users getUsers() {
    return users;
  }

  /**
   * Adds zeros on the left up to width; longer values are returned as they are: ("7", 3) gives
   * "007", ("1234", 3) gives "1234".
   */
  protected static String pad0(String value, int width) {
    String padded = value;
    while (padded.length() < width) {
      padded = "0" + padded;
    }
    return padded;
  }

  /**
   * Each entry of servers is cast to HttpServer, so a server of any other class here would throw
   * ClassCastException. The G row appears only while ld.ed is later than now.
   */
  static synchronized void displayconsole() {
    System.out.println();
    System.out.println(title);
    for (int i = 0; i < title.length(); i++) {
      System.out.print("=");
    }
    System.out.println();
    for (HttpServer server = (HttpServer)servers.first(); server != null; server = (HttpServer)server.next()) {
      if (server.running) {
        System.out.println(pad(String.valueOf(server.port), 6) + pad(server.desc, 40) + pad("On", 20));
      }
      else {
        System.out.println(pad(String.valueOf(server.port), 6) + pad(server.desc, 40) + pad("Off", 20));
      }
    }
    System.out.println(pad("AP", 6) + menuchangeap);
    if (consoleshowhits) {
      System.out.println(pad("D", 6) + pad(menudisphits, 40) + pad("Yes", 20));
    }
    else {
      System.out.println(pad("D", 6) + pad(menudisphits, 40) + pad("No", 20));
    }
    if (ld.ed > System.currentTimeMillis()) {
      if (gui != null) {
        System.out.println(pad("G", 6) + pad(menushowgui, 40) + pad("Yes", 20));
      }
      else {
        System.out.println(pad("G", 6) + pad(menushowgui, 40) + pad("No", 20));
      }
    }
    System.out.println(pad("X", 6) + menushutdown);
    System.out.println(pad("Enter", 6) + menuredisp);
    System.out.println();
  }

  public static Sessions getSessions() {
    return sessions;
  }

  /**
   * Each output needs both its switch and its own show-hits flag; with neither pair on, the line
   * is dropped.
   */
  static void displayhitline(String line) {
    if ((consoleon) && (consoleshowhits)) {
      System.out.println(line);
    }
    if ((gui != null) && (guishowhits)) {
      gui.addline(line);
    }
  }

  /**
   * For a missing file, length() is 0, so the array is allocated before the open fails and the
   * caller gets an empty array; null comes back only when the failure happens before allocation.
   */
  protected static byte[] loadfile(String path) {
    byte[] data = null;
    try {
      File file = new File(path);
      data = new byte[(int)file.length()];
      FileInputStream in = new FileInputStream(file);
      in.read(data);
      in.close();
    }
    catch (Exception e) {
      display("console.loadfile(String) " + path + ": " + e);
    }
    return data;
  }

  /**
   * lastsaved is set before writing begins, so a failed save waits a full interval before the
   * autosave tries again. The session store is saved on its own, but sessions go into this file
   * only when sessionpersist is set.
   */
  public static void save() {
    vqos out = null;
    try {
      changed = false;
      if ((sessionon) && (sessionpersist)) {
        sessions.save();
      }
      lastsaved = System.currentTimeMillis();
      changed = false;
      String base = cliwd + "vq/server/cfg/server";
      File cfgFile = new File(base + ".cfg");
      File newFile = new File(base + ".new");
      out = new vqos(newFile);
      out.writefield("Warning", "This file is not intended to be edited by end users. vqServer may not work correctly if you alter (or even save) this file.");
      out.writeln();
      out.writefield("version", version);
      out.writefield("domain", domain);
      out.writefield("ipaddr", ipaddr);
      out.writebool("chkip", chkip);
      out.writebool("consolesh", consoleshowhits);
      out.writebool("guish", guishowhits);
      out.writefield("cachemaxsize", String.valueOf(maxcachesize));
      out.writefield("cachemaxfilesize", String.valueOf(maxfilesize));
      out.writefield("ccint", String.valueOf(ccint));
      out.writefield("maxservlets", String.valueOf(maxservlets));
      out.writefield("savetime", String.valueOf(savetime));
      out.writefield("counter", String.valueOf(counter));
      out.writefield("logcount", String.valueOf(logcount));
      out.writefield("disconnecttime", String.valueOf(disconnecttime));
      out.writefield("keeptime", String.valueOf(keeptime));
      out.writeln();
      out.writefield("sessioncounter", String.valueOf(sessioncounter));
      out.writebool("sessionon", sessionon);
      out.writefield("sessiontimeout", String.valueOf(sessiontimeout));
      out.writebool("sessionpersist", sessionpersist);
      out.writefield("sessioncache", String.valueOf(sessioncache));
      out.writeln();
      out.writebool("showreg", showreg);
      out.writeln();
      filetypes.save(out);
      out.writeln();
      servers.save(out);
      out.writeln();
      acls.save(out);
      out.writeln();
      users.save(out);
      out.writeln();
      if (sessionpersist) {
        sessions.save(out);
      }
      out.writeln();
      ld.save(out);
      // The custom section is written only when ld.cd is positive; reading it back sets rc.
      if (ld.cd > 0L) {
        out.writeln();
        out.openblock("custom");
        out.writeln();
        sc(out);
        out.writeln();
        Acl.sc(out);
        out.writeln();
        Acls.sc(out);
        out.writeln();
        Admin.sc(out);
        out.writeln();
        Cache.sc(out);
        out.writeln();
        cmd.sc(out);
        out.writeln();
        FileUpload.sc(out);
        out.writeln();
        handler.sc(out);
        out.writeln();
        Hit.sc(out);
        out.writeln();
        Hits.sc(out);
        out.writeln();
        HttpServer.writeConfig(out);
        out.writeln();
        Filetype.sc(out);
        out.writeln();
        Filetypes.sc(out);
        out.writeln();
        misc.sc(out);
        out.writeln();
        Parameter.sc(out);
        out.writeln();
        Parameters.sc(out);
        out.writeln();
        Servers.sc(out);
        out.writeln();
        Alias.sc(out);
        out.writeln();
        Aliases.sc(out);
        out.writeln();
        Sessions.sc(out);
        out.writeln();
        User.sc(out);
        out.writeln();
        Users.sc(out);
        out.writeln();
        UserLogin.sc(out);
        out.writeln();
        UserReg.sc(out);
        out.writeln();
        UserPwd.sc(out);
        out.writeln();
        UserLogout.sc(out);
        out.closeblock();
      }
      out.flush();
      out.close();
      // Everything is written to server.new first, so a failure while writing leaves server.cfg
      // untouched; it is deleted first because File.renameTo can fail where the target exists.
      cfgFile.delete();
      newFile.renameTo(cfgFile);
    }
    catch (Exception e) {
      // Still unsaved, so the next save tries again and shutdown does not report it saved.
      changed = true;
      display("console.save(): " + e);
      if (out != null) {
        try {
          out.close();
        } catch (Exception e2) {}
      }
    }
  }

  /**
   * Servlet instances are destroyed first; then purgesdirs drops each servlet directory whose
   * gic() returns 0.
   */
  static void flushservlets() {
    Servlets.destroy();
    purgesdirs();
    display("Servlets destroyed.");
  }

  public static Servlets getServlets() {
    return Servlets;
  }

  public static boolean getChanged() {
    return changed;
  }

  public static void setChanged() {
    changed = true;
  }

  /**
   * Same effect as quit(): nothing happens unless ld.ad lies after the current time.
   */
  public static void shutdown() {
    if (ld.ad > System.currentTimeMillis()) {
      mainthread.stop();
      shutdownstuff();
    }
  }

  /**
   * The key is installed only when its check matches the xor of its own lc and ml. atime is left
   * as it was, since cl is not called here, unlike setRegKey.
   */
  static boolean checkkey(String key) {
    ld candidate = new ld(key);
    int check = candidate.v();
    if (check != (candidate.lc ^ ml)) {
      return false;
    }
    ld = candidate;
    lc = check;
    return true;
  }

  static int mc() {
    count total = new count();
    Parameter.vc(total);
    return total.result();
  }

  /**
   * Servers are turned off and servlets destroyed before saving. configsavedmsg appears only when
   * save cleared changed, that is when it succeeded. The command thread is stopped last, after the
   * final messages.
   */
  static void shutdownstuff() {
    servers.updateSavedStatus();
    for (Server server = (Server)servers.first(); server != null; server = (Server)server.next()) {
      server.turnoff();
    }
    flushservlets();
    if (changed) {
      save();
      if (!changed) {
        display(configsavedmsg);
      }
    }
    display(shutdownmsg);
    if (gui != null) {
      gui.dispose();
      gui = null;
    }
    if (cmdthread != null) {
      cmdthread.stop();
      cmdthread = null;
    }
  }

  public static int getMaxFileSize() {
    return maxfilesize;
  }

  public static void setMaxFileSize(int size) {
    maxfilesize = size;
  }

  public static boolean getConsoleStatus() {
    return consoleon;
  }

  static void chkip() {
    try {
      domain = InetAddress.getLocalHost().getHostName();
    }
    catch (Exception e) {
      domain = "localhost";
    }
    try {
      ipaddr = InetAddress.getLocalHost().getHostAddress();
    }
    catch (Exception e) {
      ipaddr = "127.0.0.1";
    }
    changed = true;
    if (gui != null) {
      gui.statusbar.setText("http://" + domain);
    }
  }

  static void purgesdirs() {
    ServletDir next;
    // next is read before removing dir, so the walk goes on after dir is unlinked and killed.
    for (ServletDir dir = (ServletDir)sdirs.first(); dir != null; dir = next) {
      next = (ServletDir)dir.next();
      if (dir.gic() == 0) {
        sdirs.remove(dir);
        dir.kill();
      }
    }
  }

  /**
   * With the console off and no window, the message goes nowhere.
   */
  static synchronized void display(String message) {
    if (consoleon) {
      System.out.println(message);
    }
    if (gui != null) {
      gui.addline(message);
    }
  }

  /**
   * The result is always exactly width characters: ("On", 6) gives "On" plus four spaces, and a
   * description longer than 40 characters is cut to 40.
   */
  protected static String pad(String str, int width) {
    StringBuffer padded = new StringBuffer();
    if (str.length() <= width) {
      padded.append(str);
      while (padded.length() < width) {
        padded.append(" ");
      }
    }
    else {
      padded.append(str.substring(0, width));
    }
    return padded.toString();
  }

  /**
   * The stack trace goes only to standard output; the window receives the message alone.
   */
  static synchronized void display(String message, Throwable error) {
    if (consoleon) {
      System.out.println(message);
      error.printStackTrace(System.out);
    }
    if (gui != null) {
      gui.addline(message);
    }
  }

  /**
   * Installs the key without checking it first, then cl recomputes lc and atime from it.
   */
  public static void setRegKey(String key) {
    ld = new ld(key);
    cl();
  }

  public static Acls getAcls() {
    return acls;
  }

  public static String getRegKey() {
    return ld.toString();
  }

  /**
   * logcount 42 gives "042"; the 0..999 range keeps the result at three digits.
   */
  protected static String logext() {
    return pad0(String.valueOf(logcount), 3);
  }

  public static String getHostName() {
    return domain;
  }
}
