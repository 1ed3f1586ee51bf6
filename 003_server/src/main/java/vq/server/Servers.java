/*
 * Keeps all servers in a list sorted by port, mirrored in the GUI servers menu when a GUI exists,
 * and serves the admin pages that list, start, stop, configure and delete them. hadmin reads the
 * action and server request parameters. It picks a listed server, or a new unlisted HttpServer for
 * the key newserver, then handles the action here or passes it to that server. periodic,
 * resetLogs, disconnectAll, updateSavedStatus, dispthreads and shutdown walk the list and forward
 * the call to each server. Page texts and icons are static: rc loads them, sc saves them and vc
 * counts them.
 */
package vq.server;

import java.awt.CheckboxMenuItem;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import vq.utils.html;
import vq.utils.kllist;
import vq.utils.vqis;
import vq.utils.vqos;

public class Servers extends kllist
{
private static String stopicon="/vq/server/icons/stop.gif";
private static String stopalt="Stop";
private static String starticon="/vq/server/icons/start.gif";
private static String startalt="Start";
private static String deleteicon="/vq/server/icons/cut.gif";
private static String deletealt="Delete";
private static String servericon="/vq/server/icons/plus.gif";
private static String serversexpandedicon="/vq/server/icons/minus.gif";
private static String newicon="/vq/server/icons/new.gif";
private static String notfoundmsg="The server you selected cannot be found.";
private static String helplink="/vq/server/docs/other/servers.html#serverspage";

public Servers()
{
super();
}

/**
 * Only entries named http build an HttpServer from the stream, and any other value is read and
 * dropped so parsing stays on name boundaries. Each server goes through add, so the list ends up
 * port-sorted whatever the stored order.
 */
Servers(vqis is)throws IOException
{
super();
String key=null;
key=is.readname();
while(key != null)
{
if(key.equals("http"))add(new HttpServer(is));
else is.readvalue();
key=is.readname();
}
}

// keeps the list and the servers menu sorted by port
public synchronized void add(Server server)
{
// A server without a key gets a fresh one before insertion.
if(server.key == null)setkey(server);
Server tserver=null;
int index=0;
tserver=(Server)first();
// index counts the servers with a lower port, and the scan stops at the first server with an equal
// or higher port. Example: with ports 80 and 8080, adding 85 gives index 1 and inserts after the
// port 80 server. A new server whose port is already present goes before the existing one.
while(tserver != null && tserver.port < server.port)
{
index++;
tserver=(Server)tserver.next();
}
Server after=null;
// When no listed port is equal or higher, the new server goes after the last entry.
if(tserver == null)after=(Server)last();
else after=(Server)tserver.prev();
add(server,after);
if(console.gui != null)
{
// The menu item is inserted at the same index as the list position and starts checked when the
// server is running. Its clicks go to the server's itemStateChanged.
server.menuitem=new CheckboxMenuItem(server.menuitemtext(),server.running);
server.menuitem.addItemListener(server);
console.gui.serversmenu.insert(server.menuitem,index);
}
}

protected void gadmin(vqos os)throws IOException
{
Admin.gstart("Servers",os);
gtable(os);
Admin.gmiddle(os);
Admin.ghelpbutton(helplink,os);
// newserver is the key that hadmin turns into a new, unlisted HttpServer.
Admin.gbutton(newicon,20,20,"New server","/admin?action=showsettings&server=newserver&serial="+console.getnum(),os);
os.writeln("<br>");
os.writeln("<br>");
os.writeln(html.rimage(serversexpandedicon,20,20,0)+"Servers<br>");
os.writeln("<table width=100% columns=2 border=0>");
Server tserver=(Server)first();
while(tserver != null)
{
os.writeln("<tr>");
os.writeln("<td width=20></td>");
// Both the icon and the escaped description link to the configure action for that server's key.
os.writeln("<td valign=top>"+html.rlink(html.rimage(servericon,20,20,0),"/admin?action=configure&server="+tserver.key)+"</td>");
os.writeln("<td>"+html.rlink(esc(tserver.desc),"/admin?action=configure&server="+tserver.key+"&serial="+console.getnum())+"</td>");
os.writeln("</tr>");
tserver=(Server)tserver.next();
}
os.writeln("</table>");
Admin.gusersbutton(os);
Admin.gaclsbutton(os);
Admin.gmimetypesbutton(os);
Admin.gsessionsbutton(os);
Admin.gsettingsbutton(os);
Admin.gotherbutton(os);
os.writeln("<br>");
Admin.gvqhomebutton(os);
Admin.gend(os);
}

/**
 * Reads pairs until readname returns null. The value of an unknown key is still consumed, so the
 * next readname starts at a name.
 */
static void rc(vqis is)throws IOException
{
String key=is.readname();
while(key != null)
{
if(key.equals("stopicon"))stopicon=is.readvalue();
else if(key.equals("stopalt"))stopalt=is.readvalue();
else if(key.equals("starticon"))starticon=is.readvalue();
else if(key.equals("startalt"))startalt=is.readvalue();
else if(key.equals("deleteicon"))deleteicon=is.readvalue();
else if(key.equals("deletealt"))deletealt=is.readvalue();
else if(key.equals("servericon"))servericon=is.readvalue();
else if(key.equals("serversexpandedicon"))serversexpandedicon=is.readvalue();
else if(key.equals("newicon"))newicon=is.readvalue();
else if(key.equals("notfoundmsg"))notfoundmsg=is.readvalue();
else if(key.equals("helplink"))helplink=is.readvalue();
else is.readvalue();
key=is.readname();
}
}

public void resetLogs(String suffix)
{
Server tserver=(Server)first();
while(tserver != null)
{
tserver.resetLogs(suffix);
tserver=(Server)tserver.next();
}
}

protected void hdelserver(Server tserver,HttpServletRequest req,vqos os)throws IOException
{
String button=req.getParameter("button");
// With no button, an error page is written; a button other than Delete leaves the server in place.
// In every case the server list is written afterwards.
if(button == null)Admin.gerror("",os);
else if(button.equals("Delete"))
{
// turnoff() runs before the server is unlinked, and kill() runs only once it is out of the list.
tserver.turnoff();
remove(tserver);
console.changed=true;
tserver.kill();
}
gadmin(os);
}

/**
 * Writes the same eleven settings that rc reads, under a "servers" block.
 */
static void sc(vqos os)throws IOException
{
os.openblock("servers");
os.writefield("stopicon",stopicon);
os.writefield("stopalt",stopalt);
os.writefield("starticon",starticon);
os.writefield("startalt",startalt);
os.writefield("deleteicon",deleteicon);
os.writefield("deletealt",deletealt);
os.writefield("servericon",servericon);
os.writefield("serversexpandedicon",serversexpandedicon);
os.writefield("newicon",newicon);
os.writefield("notfoundmsg",notfoundmsg);
os.writefield("helplink",helplink);
os.closeblock();
}

synchronized void dispthreads()
{
Server tserver=(Server)first();
while(tserver != null)
{
tserver.dispthreads();
tserver=(Server)tserver.next();
}
}

protected void hadmin(HttpServletRequest req,vqos os)throws IOException
{
String action=req.getParameter("action");
String skey=req.getParameter("server");
Server tserver=null;
// The placeholder server gets the key newserver and is not added to the list here.
if(skey.equals("newserver"))
{
tserver=new HttpServer();
tserver.key="newserver";
}
else tserver=(Server)get(skey);
// A missing action, and any action not matched below, goes to the server's own hadmin.
if(tserver == null)
Admin.gerror(notfoundmsg,os);
else if(action == null)
tserver.hadmin(req,os);
else if(action.equals("start"))
{
tserver.turnon();
// With a view parameter the server's own page is shown; otherwise the servers list is shown.
if(req.getParameter("view") != null)tserver.gadmin(os);
else gadmin(os);
}
else if(action.equals("stop"))
{
tserver.turnoff();
if(req.getParameter("view") != null)tserver.gadmin(os);
else gadmin(os);
}
else if(action.equals("configure"))tserver.gadmin(os);
else if(action.equals("reqdelserver"))tserver.gconfirmdel(os);
else if(action.equals("confdelserver"))hdelserver(tserver,req,os);
else tserver.hadmin(req,os);
}

/**
 * Wraps whatever super.save writes in a "servers" block.
 */
public void save(vqos os)throws IOException
{
os.openblock("servers");
super.save(os);
os.closeblock();
}

protected void gtable(vqos os)throws IOException
{
os.writeln("<center><table border=2>");
os.writeln("<tr>");
os.writeln("<td><b><center>Port</center></b></td>");
os.writeln("<td><b>Description</b></td>");
os.writeln("<td align=center><b>Start/Stop</b></td>");
os.writeln("<td align=center><b>Delete</b></td>");
os.writeln("</tr>");
Server tserver=(Server)first();
while(tserver != null)
{
os.writeln("<tr><td><center>"+tserver.port+"</center></td>");
os.writeln("<td>"+esc(tserver.desc)+"</td>");
// The admin server gets no start/stop link, and neither main nor admin gets a delete link, so
// neither can be removed from this table.
if(tserver.key.equals("admin"))
os.writeln("<td></td>");
else if(tserver.running == true)
os.writeln("<td align=center>"+html.rlink(html.rimage(stopicon,20,20,0,stopalt),"/admin?action=stop&server="+tserver.key+"&serial="+console.getnum())+"</td>");
else os.writeln("<td align=center>"+html.rlink(html.rimage(starticon,20,20,0,startalt),"/admin?action=start&server="+tserver.key+"&serial="+console.getnum())+"</td>");
if(tserver.key.equals("main") || tserver.key.equals("admin"))
os.writeln("<td></td>");
else os.writeln("<td align=center>"+html.rlink(html.rimage(deleteicon,20,20,0,deletealt),"/admin?action=reqdelserver&server="+tserver.key+"&serial="+console.getnum())+"</td>");
tserver=(Server)tserver.next();
}
os.writeln("</table></center>");
}

void disconnectAll(handler keep)
{
Server tserver=(Server)first();
while(tserver != null)
{
tserver.disconnectAll(keep);
tserver=(Server)tserver.next();
}
}

public void updateSavedStatus()
{
Server tserver=(Server)first();
while(tserver != null)
{
tserver.updateSavedStatus();
tserver=(Server)tserver.next();
}
}

/**
 * Draws "server" plus a number from console.getnum until no listed server has that key. For
 * example, server12 is used if that key is free.
 */
void setkey(Server serv)
{
String part="server"+console.getnum();
while(get(part) != null)part="server"+console.getnum();
serv.key=part;
}

public void periodic(long now)
{
Server tserver=(Server)first();
while(tserver != null)
{
tserver.periodic(now);
tserver=(Server)tserver.next();
}
}

static void vc(count c)
{
c.update(stopicon);
c.update(stopalt);
c.update(starticon);
c.update(startalt);
c.update(deleteicon);
c.update(deletealt);
c.update(servericon);
c.update(serversexpandedicon);
c.update(newicon);
c.update(notfoundmsg);
c.update(helplink);
}

/**
 * Escapes &, <, >, double quotes and apostrophes for HTML output; null is returned as is.
 */
private static String esc(String s)
{
if(s == null)return s;
StringBuilder sb=new StringBuilder(s.length());
for(int i=0;i < s.length();i++)
{
char ch=s.charAt(i);
if(ch == '&')sb.append("&amp;");
else if(ch == '<')sb.append("&lt;");
else if(ch == '>')sb.append("&gt;");
else if(ch == '"')sb.append("&quot;");
else if(ch == '\'')sb.append("&#39;");
else sb.append(ch);
}
return sb.toString();
}

/**
 * The menu item leaves the GUI menu before the server is unlinked, which keeps the menu positions
 * in step with the list.
 */
public synchronized void remove(Server serv)
{
if(console.gui != null)console.gui.serversmenu.remove(serv.menuitem);
super.remove(serv);
}

/**
 * Calls stop rather than turnoff on each server and leaves every server in the list.
 */
public void shutdown()
{
Server tserver=(Server)first();
while(tserver != null)
{
tserver.stop();
tserver=(Server)tserver.next();
}
}

}
