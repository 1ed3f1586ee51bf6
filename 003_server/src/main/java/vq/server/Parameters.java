/*
 * Holds one alias's parameters as an ordered key/value list and serves the admin pages that list,
 * create, edit and delete them. The stream constructor fills the list from name/value pairs.
 * gadmin writes the selection form. hadmin routes each submitted action either to the chosen
 * Parameter or to deleteparameter, which shows the form again. Page texts and icon paths are
 * static and shared by every instance: rc overrides them from a settings stream, sc writes them
 * back under a "parameters" block, and vc passes each one to a count.
 */
package vq.server;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import vq.utils.html;
import vq.utils.kventry;
import vq.utils.kvlist;
import vq.utils.vqis;
import vq.utils.vqos;

public class Parameters extends kvlist
{
/**
 * Static page settings, so a new setting needs a matching line in rc, sc and vc.
 */
private static String newicon="/vq/server/icons/new.gif";
private static String helplink="/vq/server/docs/other/aliases.html#parameters";
/**
 * The error text comes in two halves so that hadmin can place the escaped parameter name between
 * them.
 */
private static String notfoundmsg1="The parameter you selected (";
private static String notfoundmsg2=") cannot be found. It may already have been deleted or edited. Use the <b>Back</b> button on your browser and try again.";

protected void deleteparameter(HttpServletRequest req,vqos os,String frdir,Alias al,Parameter par)throws IOException
{
// The entry is unlinked before kill() runs, then console.changed is set and the refreshed list is
// written.
remove(par);
par.kill();
console.changed=true;
gadmin(os,frdir,al);
}

Parameters()
{
}

/**
 * Reads name/value pairs until readname returns null and appends each as a Parameter at the end,
 * so the stored order is kept. An empty stream gives an empty list.
 */
Parameters(vqis is)throws IOException
{
String key=is.readname();
String value="";
while(key != null)
{
value=is.readvalue();
add(new Parameter(key,value),last());
key=is.readname();
}
}

void gadmin(vqos os, String frdir, Alias al) throws IOException
{
Admin.gstart("Alias "+al.key+": parameters",os);
os.writeln("<form method=post action=admin>");
// The hidden fields carry the listener key and the alias key back with the post.
os.writeln("<input name=server type=HIDDEN value="+al.listener.key+">");
os.writeln("<input name=service type=HIDDEN value="+al.key+">");
// frdir is echoed only when it was given.
if(frdir != null)
os.writeln("<input name=frdir type=HIDDEN value=\""+esc(frdir)+"\">");
os.writeln("<center><select name=parameter size=10>");
for(kventry pn=(kventry)first();pn != null;pn=(kventry)pn.next())
os.writeln("<option value=\""+esc(pn.key)+"\">"+esc(pn.key)+"="+esc(String.valueOf(pn.value)));
os.writeln("</select></center>");
os.writeln("<br>");
os.writeln("<center><table border=2><tr>");
os.writeln("<td><input name=action type=SUBMIT value="+html.rquote("New parameter")+">");
os.writeln("<td><input name=action type=SUBMIT value="+html.rquote("Edit parameter")+">");
os.writeln("<td><input name=action type=SUBMIT value="+html.rquote("Delete parameter")+">");
os.writeln("</tr>");
os.write("<tr>");
os.writeln("<td align=center colspan=3>");
// Only RUNSERVLET counts as a servlet, and a path ending in "/" is a servlet directory, so the
// re-initialise button appears only for a single, initialised servlet.
if(al.type != Alias.RUNSERVLET)
os.write("This alias is not a servlet");
else if(al.path.endsWith("/"))
os.write("This alias is not a single servlet");
else
{
// Initialised state is looked up in console.Servlets by alias key, path and listener port.
boolean init=console.Servlets.isInitialised(al.key,al.path,al.listener.port);
if(init == false)
os.write("This servlet is not initialised");
else os.write("<input name=action type=submit value="+html.rquote("Re-initialise this servlet")+">");
}
os.writeln("</td>");
os.writeln("</tr>");
os.writeln("<tr><td align=center colspan=3>");
os.writeln("<input name=action type=submit value="+html.rquote("Show alias settings")+"></td></tr>");
os.writeln("</table></center>");
os.writeln("</form>");
Admin.gmiddle(os);
Admin.ghelpbutton(helplink,os);
// The icon link sends the same action as the New parameter button but carries no frdir.
Admin.gbutton(newicon,20,20,"New parameter","/admin?server="+al.listener.key+"&service="+al.key+"&action=New+parameter",os);
os.writeln("<br>");
Admin.gserversbutton(os);
al.listener.gbuttons(os);
Admin.gusersbutton(os);
Admin.gaclsbutton(os);
Admin.gmimetypesbutton(os);
Admin.gsettingsbutton(os);
Admin.gotherbutton(os);
os.writeln("<br>");
Admin.gvqhomebutton(os);
Admin.gend(os);
}

/**
 * Reads pairs until readname returns null. The value of an unknown key is still read, so the next
 * readname starts at a name.
 */
static void rc(vqis is)throws IOException
{
String key=is.readname();
while(key !=  null)
{
if(key.equals("newicon"))newicon=is.readvalue();
else if(key.equals("helplink"))helplink=is.readvalue();
else if(key.equals("notfoundmsg1"))notfoundmsg1=is.readvalue();
else if(key.equals("notfoundmsg2"))notfoundmsg2=is.readvalue();
else is.readvalue();
key=is.readname();
}
}

/**
 * Writes the same four settings that rc reads, under a "parameters" block.
 */
static void sc(vqos os)throws IOException
{
os.openblock("parameters");
os.writefield("newicon",newicon);
os.writefield("helplink",helplink);
os.writefield("notfoundmsg1",notfoundmsg1);
os.writefield("notfoundmsg2",notfoundmsg2);
os.closeblock();
}

/**
 * The name newpar creates a fresh Parameter that is not put in the list. Any other name is looked
 * up, and a missing one gives the not-found page before the action is checked. New and Edit both
 * open the editor, updateparameter applies an edit, "Delete parameter" asks for confirmation, and
 * "Delete" removes the entry.
 */
void hadmin(String action,String prname,HttpServletRequest req,vqos os,Alias al)throws IOException
{
Parameter par=null;
if(prname.equals("newpar"))par=new Parameter(prname,"");
else par=(Parameter)get(prname);
if(par == null)
Admin.gerror(notfoundmsg1+esc(prname)+notfoundmsg2,os);
else if(action.equals("New parameter") || action.equals("Edit parameter"))
par.gedit(os,req.getParameter("frdir"),al);
else if(action.equals("updateparameter"))
par.hedit(req,os,al);
else if(action.equals("Delete parameter"))
par.gconfdel(os,req.getParameter("frdir"),al);
else if(action.equals("Delete"))
deleteparameter(req,os,req.getParameter("frdir"),al,par);
else
Admin.gerror("No action identified at Parameters.hAdmin.",os);
}

/**
 * Feeds each static setting to the count in the same order sc saves them.
 */
static void vc(count c)
{
c.update(newicon);
c.update(helplink);
c.update(notfoundmsg1);
c.update(notfoundmsg2);
}

/**
 * Escapes the five characters that matter in HTML text and quoted attributes; null passes through.
 * Example: a<"b" becomes a&lt;&quot;b&quot;.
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

}
