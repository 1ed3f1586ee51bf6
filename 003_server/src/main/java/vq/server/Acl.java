/*
 * Represents one access control list, loaded from a vqis name/value stream by the package-level
 * constructor and written back under the same field names by save. Its members list holds AclEntry
 * items keyed by user or ACL key. ismember walks this list and follows member ACLs through
 * console.acls, using a set of visited keys. The admin pages work in pairs: gadmin renders the
 * settings form that hadmin processes, and gmembers renders the member lists that hmembers
 * processes. Each handler sets console.changed when it alters state. Static resource strings are
 * read by rc, written by sc and fed to a count by vc.
 */
package vq.server;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import vq.utils.html;
import vq.utils.klentry;
import vq.utils.kllist;
import vq.utils.vqis;
import vq.utils.vqos;

/*
 * Access Control Lists (ACLs). An ACL holds a list of members, each of which is either
 * a user or another ACL, so ACLs can be nested.
 */

public class Acl extends klentry {

	/**
	 * Shown as the ACL's name; getName and setName read and write it, and hadmin compares the
	 * posted value against it to detect a change.
	 */
	String desc="New ACL";
	/**
	 * When true, loginfile is used as the login page; hadmin clears this flag whenever loginfile
	 * becomes blank.
	 */
	boolean usecustom=false;
	/**
	 * Stored with a leading slash when set through hadmin, e.g. login.html becomes /login.html; an
	 * empty string means no custom page.
	 */
	String loginfile="";
	String owner="admin";
	boolean open=false; // if self registration is open
	/**
	 * Entries keep file order after loading; each entry's acl flag decides whether its key names a
	 * user or an ACL.
	 */
	kllist members=new kllist();

	public void kill(){
		super.kill();
		members.kill();
	}

	/**
	 * Linear scan for the first entry whose key and kind both match; it returns null when none
	 * does, and callers use that as the not-a-member test.
	 */
	AclEntry getmember(String key,boolean acl){
		boolean done=false;
		AclEntry e=(AclEntry)members.first();
		while(!done&&e!=null){
			if(e.key.equals(key)&&e.acl==acl)done=true;
			else e=(AclEntry)e.next();
		}
		return e;
	}

	public boolean getUseCustom(){
		return usecustom;
	}

	public String getID(){
		return key;
	}

	public void setUseCustom(boolean b){
		usecustom=b;
	}


	public Acl(){
		super(null);
	}

	/**
	 * Reads name/value pairs until readname returns null; each unrecognised name still has its
	 * value read, so the stream stays aligned on the next name.
	 */
	Acl(String k,vqis in) throws IOException{
		super(k);
		String n=in.readname();
		while(n!=null){
			if(n.equals("description"))desc=in.readvalue();
			else if(n.equals("uc"))usecustom=in.readbool();
			else if(n.equals("lf"))loginfile=in.readvalue();
			else if(n.equals("loginpage")){
				// The loginpage name also switches the custom page on when its value is non-blank,
				// whereas lf leaves usecustom alone; a later uc pair can still override it.
				loginfile=in.readvalue();
				if(!loginfile.trim().equals(""))usecustom=true;
			}
			else if(n.equals("owner"))owner=in.readvalue();
			else if(n.equals("open"))open=in.readbool();
			else if(n.equals("members")){
				// Nested block: acl and user names become entries appended after members.last(),
				// so file order is kept; other names are read and dropped, and the inner null ends
				// only this block.
				n=in.readname();
				while(n!=null){
					if(n.equals("acl"))members.add(new AclEntry(in.readvalue(),true),members.last());
					else if(n.equals("user"))members.add(new AclEntry(in.readvalue(),false),members.last());
					else in.readvalue();
					n=in.readname();
				}
			}
			else in.readvalue();
			n=in.readname();
		}
	}

	/**
	 * Renders the settings form, posted back as page=acls and action=editdetails for hadmin; the
	 * optional frserver, fralias and frdir values ride along as hidden fields so the handler can
	 * return to the alias page that opened it.
	 */
	void gadmin(String frserver,String fralias,String frdir,vqos out) throws IOException{
		Admin.gstart(Alias.htmltext(desc)+" ("+key+")"+": Settings",out);
		out.writeln("<form method=post action=/admin>");
		out.writeln("<input name="+html.rquote("page")+" type="+html.rquote("HIDDEN")+" value=acls>");
		out.writeln("<input name="+html.rquote("action")+" type="+html.rquote("HIDDEN")+" value=editdetails>");
		out.writeln("<input name="+html.rquote("acl")+" type="+html.rquote("HIDDEN")+" value="+html.rquote(key)+">");
		if(frserver!=null)out.writeln("<input name=frserver type=hidden value="+html.rquote(frserver)+">");
		if(fralias!=null)out.writeln("<input name=fralias type=hidden value="+html.rquote(fralias)+">");
		if(frdir!=null)out.writeln("<input name=frdir type=hidden value="+html.rquote(frdir)+">");
		out.writeln("<center><table border=2>");
		out.writeln("<tr><td align=right>Name</td>");
		out.writeln("<td><input name="+html.rquote("desc")+" type="+html.rquote("TEXT")+" size="+html.rquote("40")+" align=left value="+html.rquote(desc)+"></td></tr>");
		out.writeln("<tr><td align=right>Use custom login page</td>");
		// Browsers omit unchecked checkboxes from the post, so hadmin treats a missing usecustom,
		// open, gotomembers or del parameter as unchecked.
		out.write("<td><input name="+html.rquote("usecustom")+" type="+html.rquote("CHECKBOX"));
		if(usecustom)out.writeln(" checked></td></tr>");
		else out.writeln("></td></tr>");
		out.writeln("<tr><td align=right>Login page</td>");
		out.writeln("<td><input name=loginfile type=TEXT size=40 align=left value="+html.rquote(loginfile)+"></td></tr>");
		out.writeln("<tr><td align=right>Allow self-registration</td>");
		out.write("<td><input name="+html.rquote("open")+" type="+html.rquote("CHECKBOX"));
		if(open)out.writeln(" checked></td></tr>");
		else out.writeln("></td></tr>");
		out.writeln("<tr><td align=right>Show members</td>");
		out.write("<td><input name="+html.rquote("gotomembers")+" type="+html.rquote("CHECKBOX")+"></td></tr>");
		out.writeln("<tr><td align=right>Delete</td>");
		out.write("<td><input name="+html.rquote("del")+" type="+html.rquote("CHECKBOX")+"></td></tr>");
		out.writeln("</table>");
		out.writeln("<table border=2><tr>");
		out.writeln("<td><input name=button type=RESET value=Reset align=middle></td>");
		out.writeln("<td><input name=button type=SUBMIT value=Save align=middle></td>");
		out.writeln("</tr></table></center></form>");
		Admin.gmiddle(out);
		Admin.ghelpbutton(helplink,out);
		Admin.gend(out);
	}

	// Resources
	private static String confdeltitle="Confirm delete Access Control List";
	private static String confdelmsg1="<p>Press the delete button below if you want to delete the access control list <i>",
		confdelmsg2="</i>.";
	private static String helplink="/vq/server/docs/other/security.html#aclform",
		membershelplink="/vq/server/docs/other/security.html#aclmembers";

	// Reads the acl resource strings
	static void rc(vqis in) throws IOException{
		// Unknown names have their value consumed and ignored, and names that are absent keep
		// their current values.
		String n=in.readname();
		while(n!=null){
			if(n.equals("confdeltitle"))confdeltitle=in.readvalue();
			else if(n.equals("confdelmsg1"))confdelmsg1=in.readvalue();
			else if(n.equals("confdelmsg2"))confdelmsg2=in.readvalue();
			else if(n.equals("helplink"))helplink=in.readvalue();
			else if(n.equals("membershelplink"))membershelplink=in.readvalue();
			else in.readvalue();
			n=in.readname();
		}
	}

	// Searches the members for a user or acl (depending on acl) with the given key. If recurse is
	// set, member acls are searched too, each once: seen holds the keys of the acls searched so far.
	boolean ismember(String key,boolean acl,boolean recurse,Set<String> seen){ 
		boolean f=false;
		// Marking this ACL before the scan stops cycles. For example, if A holds ACL B and B holds
		// ACL A and user u, then A.isMember(u,true) visits B with seen {A,B}, skips A and finds u.
		seen.add(this.key);
		for(AclEntry e=(AclEntry)members.first();!f&&e!=null;e=(AclEntry)e.next()){
			if(e.acl){ // if this member entry is an ACL
				// A direct ACL match counts even without recurse.
				if(acl&&e.key.equals(key))f=true;
				else if(recurse&&!seen.contains(e.key)){
					// A member key with no ACL in console.acls is passed over and not treated as a
					// failure.
					Acl a=(Acl)console.acls.get(e.key);
					if(a!=null)f=a.ismember(key,acl,true,seen);
				}
			}
			else if(!acl&&e.key.equals(key))f=true;
		}
		return f;
	}

	// Is the given user a member of this acl, directly or (if recurse) through member acls
	public boolean isMember(User u,boolean recurse){
		return ismember(u.key,false,recurse,new HashSet<String>());
	}

	// Is the given acl a member of this acl
	public boolean isMember(Acl a,boolean recurse){
		return ismember(a.key,true,recurse,new HashSet<String>());
	}

	// Saves the resource strings
	static void sc(vqos out) throws IOException{
		out.openblock("acl");
		out.writefield("confdeltitle",confdeltitle);
		out.writefield("confdelmsg1",confdelmsg1);
		out.writefield("confdelmsg2",confdelmsg2);
		out.writefield("helplink",helplink);
		out.writefield("membershelplink",membershelplink);
		out.closeblock();
	}

	/**
	 * Applies the settings form: each field is compared with the stored value and console.changed
	 * is set only on a real change. The next page is then chosen from the checkboxes and the fr*
	 * values.
	 */
	void hadmin(HttpServletRequest r,vqos out) throws IOException{
		String desc=r.getParameter("desc");
		String loginfile=r.getParameter("loginfile");
		String frserver=r.getParameter("frserver");
		String fralias=r.getParameter("fralias");
		String frdir=r.getParameter("frdir");
		// The form always sends both text fields, so a post lacking either gets the error page and
		// changes nothing.
		if((desc==null)||(loginfile==null))Admin.gerror("",out);
		else{
			if(!desc.equals(this.desc)){
				this.desc=desc;
				console.changed=true;
				// The ACL is taken out of console.acls and added again after its description
				// changes; the unsaved newacl entry is not in the list yet and is added further
				// down.
				if(!key.equals("newacl")){
					console.acls.remove(this);
					console.acls.add(this);
				}
			}
			if(r.getParameter("usecustom")==null){
				if(usecustom){
					usecustom=false;
					console.changed=true;
				}
			}
			else if(!usecustom){
				usecustom=true;
				console.changed=true;
			}
			// Non-blank paths get a leading slash; a blank value is left as it is.
			if(!loginfile.trim().equals("")&&!loginfile.startsWith("/"))loginfile="/"+loginfile;
			if(!loginfile.equals(this.loginfile)){
				this.loginfile=loginfile;
				// A blank login page forces usecustom off and overrides the checkbox handled
				// above; e.g. ticking the box while clearing the path still saves false.
				if(loginfile.trim().equals(""))usecustom=false;
				console.changed=true;
			}
			if(r.getParameter("open")==null){
				if(open){
					open=false;
					console.changed=true;
				}
			}
			else{
				if(!open){
					open=true;
					console.changed=true;
				}
			}
			// The placeholder key newacl marks an ACL that is not yet in console.acls; its key is
			// cleared before it is added, so this branch runs once.
			if(key.equals("newacl")){
				key=null;
				console.acls.add(this);
			}
			// Next page: the member lists take precedence over the delete confirmation, then comes
			// the alias page named by frserver and fralias. The ACL list is the fallback when
			// either name does not resolve.
			if(r.getParameter("gotomembers")!=null)gmembers(frserver,fralias,frdir,out);
			else if(r.getParameter("del")!=null)gdel(true,out);
			else if(frserver!=null){
				Alias a=null;
				HttpServer s=(HttpServer)console.servers.get(frserver);
				if((s!=null)&&(fralias!=null))a=(Alias)s.aliases.get(fralias);
				if(a!=null)a.gadmin(false,frdir,out);
				else console.acls.gadmin(out);
			}
			else console.acls.gadmin(out);
		}
	}

	/**
	 * Renders two multi-select lists for hmembers, current members and all others. Each option is
	 * valued u or a followed by the key, so the handler can tell users from ACLs.
	 */
	void gmembers(String frserver,String fralias,String frdir,vqos out) throws IOException{
		Admin.gstart(Alias.htmltext(desc)+" ("+key+")"+": Members",out);
		out.writeln("<center><table border=0>");
		out.writeln("<tr><td align=center><b>Members</b></td><td></td><td align=center><b>Non-Members</b></td></tr>");
		out.writeln("<tr><td>");
		out.writeln("<form method=post action=" + html.rquote("/admin") + ">");
		out.writeln("<form method=post action=" + html.rquote("/admin") + ">");
		out.writeln("<input name=page type=HIDDEN value=acls>");
		out.writeln("<input name=action type=HIDDEN value=editmembers>");
		out.writeln("<input name=acl type=HIDDEN value=" + html.rquote(key) + ">");
		if(frserver!=null)out.writeln("<input name=frserver type=hidden value="+html.rquote(frserver)+">");
		if(fralias!=null)out.writeln("<input name=fralias type=hidden value="+html.rquote(fralias)+">");
		if(frdir!=null)out.writeln("<input name=frdir type=hidden value="+html.rquote(frdir)+">");
		out.writeln("<select name="+html.rquote("members")+" size="+html.rquote("10")+" MULTIPLE>");
		// Options follow the order of console.users and console.acls, not of members, and member
		// keys that resolve to nothing are not listed.
		for(User u=(User)console.users.first();u!=null;u=(User)u.next()){
			if(getmember(u.key,false)!=null)out.writeln("<option value=u"+u.key+">"+Alias.htmltext(u.id)+": "+Alias.htmltext(u.name));
		}
		for(Acl e=(Acl)console.acls.first();e!=null;e=(Acl)e.next()){
			if(getmember(e.key,true)!=null)out.writeln("<option value=a"+e.key+">"+Alias.htmltext(e.desc));
		}
		out.writeln("</select></td>");
		out.writeln("<td align=center>");
		out.writeln("<input name=button type=SUBMIT value="+html.rquote("Remove>>")+"><br>");
		out.writeln("<input name=button type=SUBMIT value="+html.rquote("<<Add")+">");
		out.writeln("</td>");
		out.writeln("<td><select name="+html.rquote("nonmembers")+" size="+html.rquote("10")+" MULTIPLE>");
		for(User u=(User)console.users.first();u!=null;u=(User)u.next()){
			if(getmember(u.key,false)==null)out.writeln("<option value=u"+u.key+">"+Alias.htmltext(u.id)+": "+Alias.htmltext(u.name));
		}
		for(Acl e=(Acl)console.acls.first();e!=null;e=(Acl)e.next()){
			// This ACL is left out of its own non-member list, so it cannot be added to itself
			// from this page.
			if((getmember(e.key,true)==null)&&(e!=this))out.writeln("<option value=a"+e.key+">"+Alias.htmltext(e.desc));
		}
		out.writeln("</select></td></tr>");
		out.writeln("<tr><td align=center>");
		out.writeln("<input name=button type=SUBMIT value="+html.rquote("Show member")+">");
		out.writeln("</td><td align=center>");
		out.writeln("<input name=button type=SUBMIT value="+html.rquote("Show ACL settings")+">");
		out.writeln("</td><td align=center>");
		out.writeln("<input name=button type=SUBMIT value="+html.rquote("Show non-member")+">");
		out.writeln("</td></tr></table></center>");
		Admin.gmiddle(out);
		Admin.ghelpbutton(membershelplink,out);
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

	/**
	 * Writes a block named by the key, using the short uc and lf names that the constructor reads
	 * back; the loginpage name is accepted only on input.
	 */
	public void save(vqos out) throws IOException{
		out.writeln();
		out.openblock(key);
			out.writefield("description",desc);
			out.writebool("uc",usecustom);
			out.writefield("lf",loginfile);
			out.writefield("owner",owner);
			out.writebool("open",open);
			out.openblock("members");
			for(AclEntry e=(AclEntry)members.first();e!=null;e=(AclEntry)e.next())e.save(out);
			out.closeblock();
		out.closeblock();
	}

	public String getName(){
		return desc;
	}
	
	public void setName(String s){
		desc=s;
	}

	/**
	 * Dispatches on the submit button's value, which must match the labels written by gmembers
	 * exactly; an absent or unknown button gives the error page.
	 */
	void hmembers(HttpServletRequest r,vqos out) throws IOException{
		String[] a=null;
		String s=null,frserver=null,fralias=null,frdir=null;
		User u=null;
		Acl acl=null;
		AclEntry ae=null;
		frserver=r.getParameter("frserver");
		fralias=r.getParameter("fralias");
		frdir=r.getParameter("frdir");
		String but=r.getParameter("button");
		if(but==null)Admin.gerror("",out);
		else if(but.equals("Show member")){
			// getParameter yields a single value, so only one entry is shown even when several are
			// selected.
			s=r.getParameter("members");
			if(s!=null){
				if(s.startsWith("u")){
					u=(User)console.users.get(s.substring(1,s.length()));
					if(u!=null)u.gadmin(out);
				}
				else{
					acl=(Acl)console.acls.get(s.substring(1,s.length()));
					if(acl!=null)acl.gadmin(null,null,null,out);
				}
			}
		}
		else if(but.equals("Remove>>")){
			a=r.getParameterValues("members");
			// nothing selected leaves the list unchanged
			for(int i=0;a!=null&&i<a.length;i++){
				// The first character picks the kind and the rest is the key; any prefix other
				// than u is taken as an ACL.
				if(a[i].startsWith("u"))ae=getmember(a[i].substring(1,a[i].length()),false);
				else ae=getmember(a[i].substring(1,a[i].length()),true);
				if(ae!=null){
					members.remove(ae);
					console.changed=true;
				}
			}
			gmembers(frserver,fralias,frdir,out);
		}
		else if(but.equals("<<Add")){
			a=r.getParameterValues("nonmembers");
			// nothing selected leaves the list unchanged
			for(int i=0;a!=null&&i<a.length;i++){
				// Values already present as the same kind are skipped, so a resubmitted page adds
				// no duplicate; keys that no longer resolve in console.users or console.acls are
				// dropped without notice.
				if(getmember(a[i].substring(1),a[i].startsWith("a"))==null){
					if(a[i].startsWith("u")){
						u=(User)console.users.get(a[i].substring(1,a[i].length()));
						if(u!=null){
							members.add(new AclEntry(u));
							console.changed=true;
						}
					}
					else if(a[i].startsWith("a")){
						acl=(Acl)console.acls.get(a[i].substring(1,a[i].length()));
						if(acl!=null){
							members.add(new AclEntry(acl));
							console.changed=true;
						}
					}
				}
			}
			gmembers(frserver,fralias,frdir,out);
		}
		else if(but.equals("Show non-member")){
			s=r.getParameter("nonmembers");
			if(s!=null){
				if(s.startsWith("u")){
					u=(User)console.users.get(s.substring(1,s.length()));
					if(u!=null)u.gadmin(out);
				}
				else{
					acl=(Acl)console.acls.get(s.substring(1,s.length()));
					if(acl!=null)acl.gadmin(null,null,null,out);
				}
			}
		}
		else if(but.equals("Show ACL settings"))gadmin(frserver,fralias,frdir,out);
		else Admin.gerror("",out);
	}

	// Delete confirmation page
	void gdel(boolean frdet,vqos out) throws IOException{
		// Confirmation page posting action=confdelacl with the ACL key and a Cancel or Delete
		// button; frdet adds an empty frdetail field.
		Admin.gstart(confdeltitle,out);
		out.writeln(confdelmsg1+Alias.htmltext(desc)+confdelmsg2);
		out.writeln("<form method=post action=/admin>");
		out.writeln("<input name=action type=HIDDEN value=confdelacl>");
		out.writeln("<input name=acl type=HIDDEN value="+key+">");
		if(frdet)out.writeln("<input name=frdetail type=HIDDEN value=>");
		out.writeln("<center><table border=2><tr>");
		out.writeln("<td><input name=button type=SUBMIT value=Cancel></td>");
		out.writeln("<td><input name=button type=SUBMIT value=Delete></td>");
		out.writeln("</table></center></form>");
		Admin.gmiddle(out);
		Admin.gend(out);
	}

	public boolean getSelfReg(){
		return open;
	}
	
	/**
	 * The change applies only while console.ld.ad is greater than System.currentTimeMillis();
	 * otherwise the call leaves open unchanged.
	 */
	public void setSelfReg(boolean open){
		if (console.ld.ad>System.currentTimeMillis())
			this.open=open;
	}

	/**
	 * Returns the field itself, so changes made through the result alter this ACL's members
	 * directly.
	 */
	public kllist getMembers(){
		return members;
	}
	
	// Adds the resource strings to the count
	static void vc(count c){
		// Passes each of the five resource strings to c, the same set that rc reads and sc writes.
		c.update(confdeltitle);
		c.update(confdelmsg1);
		c.update(confdelmsg2);
		c.update(helplink);
		c.update(membershelplink);
	}
}
