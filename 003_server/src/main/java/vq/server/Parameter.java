/*
 * Edits one name/value parameter of an Alias through admin forms: gedit writes the form, hedit
 * checks the posted name and value and stores them, and gconfdel writes a Cancel/Delete
 * confirmation. A parameter keyed "newpar" is not yet in al.parameters, and hedit gives it the
 * posted name and appends it to that list. The static texts are shared by all parameters and go
 * through rc, sc and vc like the other page classes.
 */
package vq.server;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import vq.utils.html;
import vq.utils.kventry;
import vq.utils.vqis;
import vq.utils.vqos;

/**
 * One name/value parameter of an alias, with its edit and delete-confirm pages. The key "newpar"
 * marks a parameter that is not yet in the alias's list.
 */
public class Parameter extends kventry
{
private static String edittitle="Edit parameter";
private static String confdeltitle="Confirm delete parameter";
/**
 * gconfdel writes confdelmsg1, the key and confdelmsg2 in a row, so the tag opened in the first
 * text is closed by the second.
 */
private static String confdelmsg1="<p>Press the delete button below if you want to delete the parameter <i>";
private static String confdelmsg2="</i>.";
private static String nonamemsg="A parameter must have a name. Use the <b>Back</b> button on your browser and try again.";
private static String dupmsg="The alias already has a parameter with that name. Use the <b>Back</b> button on your browser and try again.";
private static String helplink="/vq/server/docs/other/aliases.html#parameters";

Parameter(String key,String value)
{
super(key,value);
}

/**
 * The hidden server, service and parameter fields bring the form back to this parameter through
 * HttpServer.haliases.
 */
void gedit(vqos os,String frdir,Alias al)throws IOException
{
Admin.gstart("Alias "+al.key+": "+edittitle,os);
os.writeln("<form method=post action=admin>");
os.writeln("<input name=server type=HIDDEN value="+al.listener.key+">");
os.writeln("<input name=service type=HIDDEN value="+html.rquote(al.key)+">");
os.writeln("<input name=parameter type=HIDDEN value="+html.rquote(key)+">");
os.writeln("<input name=action type=HIDDEN value=updateparameter>");
// frdir is passed on only when it is given; hedit reads it back from the request and hands it to
// parameters.gadmin.
if(frdir != null)
os.writeln("<input name=frdir type=HIDDEN value="+html.rquote(frdir)+">");
os.writeln("<center><table border=2>");
os.writeln("<tr><td align=right>Name</td>");
// A "newpar" parameter shows an empty name box rather than its marker key.
os.writeln("<td><input name=name type=TEXT size=30 align=left value="+html.rquote(key.equals("newpar") ? "" : key)+"></td></tr>");
os.writeln("<tr><td align=right>Value</td>");
os.writeln("<td><input name=value type=TEXT size=50 align=left value="+html.rquote(value)+"></td></tr>");
os.writeln("</table></center>");
os.writeln("<center><table border=2><tr>");
os.writeln("<td><input name=button type=RESET value=Reset align=middle></td>");
os.writeln("<td><input name=button type=SUBMIT value=Ok align=middle></td>");
os.writeln("</tr></table></center>");
os.writeln("</form>");
Admin.gmiddle(os);
Admin.ghelpbutton(helplink,os);
Admin.gend(os);
}

void hedit(HttpServletRequest req,vqos os,Alias al)throws IOException
{
String name=req.getParameter("name");
String val=req.getParameter("value");
// If either field is absent, nothing changes and Admin.gerror gets an empty message.
if(name == null || val == null)
{
Admin.gerror("",os);
return;
}
// Only the name is trimmed; the value is stored as typed.
name=name.trim();
if(name.equals(""))
{
Admin.gerror(nonamemsg,os);
return;
}
// Finding this same object is allowed, so saving a parameter under its own name passes, while
// renaming "a" to an existing "b" gives dupmsg.
Parameter other=(Parameter)al.parameters.get(name);
if(other != null && other != this)
{
Admin.gerror(dupmsg,os);
return;
}
if(key.equals("newpar"))
{
key=name;
value=val;
// Key and value are set before the add, and the parameter goes after the current last one.
al.parameters.add(this,al.parameters.last());
console.changed=true;
}
else if(!name.equals(key) || !val.equals(value))
{
// console.changed is set only when the name or value differs, so posting an unchanged form does
// not mark a change.
key=name;
value=val;
console.changed=true;
}
// After a successful edit, the alias's parameter list is shown again.
al.parameters.gadmin(os,req.getParameter("frdir"),al);
}

void gconfdel(vqos os,String frdir,Alias al)throws IOException
{
Admin.gstart(confdeltitle,os);
os.writeln(confdelmsg1+key+confdelmsg2);
os.writeln("<form method=post action=admin>");
os.writeln("<input name=server type=HIDDEN value="+al.listener.key+">");
os.writeln("<input name=service type=HIDDEN value="+html.rquote(al.key)+">");
os.writeln("<input name=parameter type=HIDDEN value="+html.rquote(key)+">");
if(frdir != null)
os.writeln("<input name=frdir type=HIDDEN value="+html.rquote(frdir)+">");
os.writeln("<center><table border=2><tr>");
// Both buttons are named action, so the post carries action=Cancel or action=Delete, and the
// hidden server, service and parameter fields identify what to delete.
os.writeln("<td><input name=action type=SUBMIT value=Cancel></td>");
os.writeln("<td><input name=action type=SUBMIT value=Delete></td>");
os.writeln("</table></center></form>");
Admin.gmiddle(os);
Admin.gend(os);
}

static void rc(vqis is)throws IOException
{
String key=is.readname();
while(key != null)
{
if(key.equals("edittitle"))edittitle=is.readvalue();
else if(key.equals("confdeltitle"))confdeltitle=is.readvalue();
else if(key.equals("confdelmsg1"))confdelmsg1=is.readvalue();
else if(key.equals("confdelmsg2"))confdelmsg2=is.readvalue();
else if(key.equals("nonamemsg"))nonamemsg=is.readvalue();
else if(key.equals("dupmsg"))dupmsg=is.readvalue();
else if(key.equals("helplink"))helplink=is.readvalue();
else is.readvalue();
key=is.readname();
}
}

static void sc(vqos os)throws IOException
{
os.openblock("parameter");
os.writefield("edittitle",edittitle);
os.writefield("confdeltitle",confdeltitle);
os.writefield("confdelmsg1",confdelmsg1);
os.writefield("confdelmsg2",confdelmsg2);
os.writefield("nonamemsg",nonamemsg);
os.writefield("dupmsg",dupmsg);
os.writefield("helplink",helplink);
os.closeblock();
}

static void vc(count c)
{
c.update(edittitle);
c.update(confdeltitle);
c.update(confdelmsg1);
c.update(confdelmsg2);
c.update(nonamemsg);
c.update(dupmsg);
c.update(helplink);
}

}
