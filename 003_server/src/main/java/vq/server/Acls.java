/*
 * Holds every Acl in a list sorted by description and serves the admin pages that list, open and
 * delete them. The constructor reads the entries from a stream, and add keeps the sort order and
 * assigns an unused key when one is missing. gadmin renders the table, hadmin dispatches a request
 * to one Acl or to hdel, and hdel removes it. rc, sc and vc read, write and count the shared
 * static icon and message strings used by those pages.
 */
package vq.server;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import vq.utils.html;
import vq.utils.kllist;
import vq.utils.vqis;
import vq.utils.vqos;

/*
 * All access control lists, kept in order of their names.
 */

public class Acls extends kllist {

	// Resources
	private static String aclicon="/vq/server/icons/people.gif";
	/**
	 * These resource strings are static and shared; rc replaces them, sc writes them out and vc
	 * counts them.
	 */
	private static String membersicon="/vq/server/icons/edit.gif";
	private static String membersalt="Members";
	private static String deleteicon="/vq/server/icons/cut.gif";
	private static String deletealt="Delete";
	private static String newicon="/vq/server/icons/new.gif";
	private static String notfoundmsg="The access control list you selected cannot be found.";
	private static String helplink="/vq/server/docs/other/security.html#acls";

	public Acls(){
		super();
	}

	/**
	 * Each name read is an ACL's key, and the Acl constructor reads that ACL's own fields from the
	 * same stream; a null name ends the list.
	 */
	Acls(vqis in) throws IOException{
		super();
		for(String k=in.readname();k!=null;k=in.readname())add(new Acl(k,in));
	}

	// An acl without a key gets an unused one; the list stays sorted by name.
	public synchronized void add(Acl acl){
		if(acl.key==null)setkey(acl);
		// Finds the first ACL whose description sorts after the new one, so equal names go after
		// existing ones; with A and C listed, adding B stops at C and is linked after A.
		Acl e=(Acl)first();
		while(e!=null&&console.collator.compare(acl.desc,e.desc)>=0)e=(Acl)e.next();
		// When no later name exists, the ACL is appended after the last entry.
		add(acl,e==null?last():e.prev());
	}

	void setkey(Acl acl){
		// Draws numbers until "acl" plus the number is not a key already in the list.
		String k="acl"+console.getnum();
		while(get(k)!=null)k="acl"+console.getnum();
		acl.key=k;
	}

	public void save(vqos out) throws IOException{
		// The ACLs are written inside an "acls" block.
		out.openblock("acls");
		super.save(out);
		out.closeblock();
	}

	protected void gadmin(vqos out) throws IOException{
		Admin.gstart("Access control lists",out);
		out.writeln("<center><table border=2>");
		out.writeln("<tr><td><b>Name</b></td><td align=center><b>Members</b></td><td align=center><b>Delete</b></td></tr>");
		for(Acl a=(Acl)first();a!=null;a=(Acl)a.next()){
			// Every link carries Admin.getserial() appended to its query.
			out.writeln("<tr><td>"+html.rlink(html.rimage(aclicon,20,20,0)+Alias.htmltext(a.desc),"/admin?acl="+a.key+Admin.getserial())+"</td>");
			out.writeln("<td align=center>"+html.rlink(html.rimage(membersicon,20,20,0,membersalt),"/admin?action=showmembers&acl="+a.key+Admin.getserial())+"</td>");
			// The ACL keyed "admin" gets an empty cell instead of a delete link.
			if(a.key.equals("admin"))out.writeln("<td></td></tr>");
			else out.writeln("<td align=center>"+html.rlink(html.rimage(deleteicon,20,20,0,deletealt),"/admin?action=reqdelacl&acl="+a.key+Admin.getserial())+"</td></tr>");
		}
		out.writeln("</table></center>");
		Admin.gmiddle(out);
		Admin.ghelpbutton(helplink,out);
		Admin.gbutton(newicon,20,20,"New ACL","/admin?acl=newacl"+Admin.getserial(),out);
		out.writeln("<br>");
		Admin.gserversbutton(out);
		console.mainserver.gbuttons(out);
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

	// "newacl" gives a new acl that the settings form adds once it is saved
	protected void hadmin(HttpServletRequest r,vqos out) throws IOException{
		String action=r.getParameter("action");
		String k=r.getParameter("acl");
		Acl a=null;
		if(k.equals("newacl")){
			a=new Acl();
			a.key="newacl";
		}
		else a=(Acl)get(k);
		// An unknown key shows the not-found page, and an unknown action shows an error with an
		// empty message.
		if(a==null)Admin.gerror(notfoundmsg,out);
		else if(action==null)a.gadmin(null,null,null,out);
		else if(action.equals("editdetails"))a.hadmin(r,out);
		else if(action.equals("showmembers"))a.gmembers(null,null,null,out);
		else if(action.equals("editmembers"))a.hmembers(r,out);
		else if(action.equals("reqdelacl"))a.gdel(false,out);
		else if(action.equals("confdelacl"))hdel(a,r,out);
		else Admin.gerror("",out);
	}

	/**
	 * Handles the delete confirmation form: only the Delete button removes anything; the other
	 * button goes back to the ACL's page when frdetail is present, or else to the list.
	 */
	void hdel(Acl a,HttpServletRequest r,vqos out) throws IOException{
		String button=r.getParameter("button");
		if(button==null)Admin.gerror("",out);
		else if(button.equals("Delete")){
			// Unlinks the ACL, calls kill on it and marks the console changed, then shows the list
			// again.
			remove(a);
			a.kill();
			console.changed=true;
			gadmin(out);
		}
		else if(r.getParameter("frdetail")!=null)a.gadmin(null,null,null,out);
		else gadmin(out);
	}

	/**
	 * Reads name and value pairs until the block ends; an unknown name still has its value read so
	 * the next name lines up.
	 */
	static void rc(vqis in) throws IOException{
		String n=in.readname();
		while(n!=null){
			if(n.equals("aclicon"))aclicon=in.readvalue();
			else if(n.equals("membersicon"))membersicon=in.readvalue();
			else if(n.equals("membersalt"))membersalt=in.readvalue();
			else if(n.equals("deleteicon"))deleteicon=in.readvalue();
			else if(n.equals("deletealt"))deletealt=in.readvalue();
			else if(n.equals("newicon"))newicon=in.readvalue();
			else if(n.equals("notfoundmsg"))notfoundmsg=in.readvalue();
			else if(n.equals("helplink"))helplink=in.readvalue();
			else in.readvalue();
			n=in.readname();
		}
	}

	/**
	 * Writes the same eight strings in the order rc reads them, inside a block also named "acls".
	 */
	static void sc(vqos out) throws IOException{
		out.openblock("acls");
		out.writefield("aclicon",aclicon);
		out.writefield("membersicon",membersicon);
		out.writefield("membersalt",membersalt);
		out.writefield("deleteicon",deleteicon);
		out.writefield("deletealt",deletealt);
		out.writefield("newicon",newicon);
		out.writefield("notfoundmsg",notfoundmsg);
		out.writefield("helplink",helplink);
		out.closeblock();
	}

	/**
	 * Passes each of the eight resource strings to the counter.
	 */
	static void vc(count c){
		c.update(aclicon);
		c.update(membersicon);
		c.update(membersalt);
		c.update(deleteicon);
		c.update(deletealt);
		c.update(newicon);
		c.update(notfoundmsg);
		c.update(helplink);
	}
}
