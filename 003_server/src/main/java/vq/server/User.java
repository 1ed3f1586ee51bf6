/*
 * Holds one user account record and produces the admin pages that edit it. A user is rebuilt from
 * a stream of name/value pairs by the package-private constructor, and save writes it back using
 * the short keys cr, la and pc for its three timestamps. In the admin flow, gadmin renders the
 * edit form and hadmin checks and applies the posted fields. From there the admin can move on to
 * gacls and hacls to tick and apply ACL membership, or to gdel to confirm a delete. The message
 * texts and help links are class-wide static state: rc loads them, sc writes them and vc passes
 * them to a count. Every real edit sets the shared flag console.changed.
 */
package vq.server;

import java.io.IOException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import vq.utils.html;
import vq.utils.klentry;
import vq.utils.vqis;
import vq.utils.vqos;

public class User extends klentry {

/* default messages etc */

    private static String idinvalidmsg = "The ID you entered was invalid. Use the <b>Back</b> button on your browser and try again.";
    private static String idduplicatemsg = "The ID you entered is already in use. Use the <b>Back</b> button on your browser and try again.";
    private static String nopwdmsg = "You must enter a password! Use the <b>Back</b> button on your browser and try again.";
    /**
     * helplink feeds the help button on the edit form built by gadmin; aclshelplink feeds the one
     * on the ACL page built by gacls.
     */
    private static String helplink = "/vq/server/docs/other/security.html#userform";
    private static String aclshelplink = "/vq/server/docs/other/security.html#useracls";


    /**
     * Login ID, matched by console.users.getByID and shown in the form; it is separate from the
     * inherited key, which names the saved block and the hidden user field in each form.
     */
    String id    = "";
    String name  = "";
    String password = "";
    String email = "";
    String address = "";
    String note1   = "";
    /**
     * note2 and x1 to x5 start null, and save writes each only when non-null, so a record read
     * back without them keeps them null.
     */
    String note2   = null;
    String x1    = null;
    String x2    = null;
    String x3    = null;
    String x4    = null;
    String x5    = null;
    /**
     * Saved as a decimal string and parsed back with Integer.parseInt; nothing in this class
     * increments it.
     */
    int accesses = 0;
    /**
     * All three timestamps are milliseconds since the epoch, and a fresh user starts with
     * lastaccess and pwdchanged equal to its creation time.
     */
    long created  = System.currentTimeMillis();
    long lastaccess = created;
    long pwdchanged = created;
    /**
     * Written by save and restored by the stream constructor; nothing else here changes it.
     */
    String owner  = "admin";


    /**
     * Adds nothing to the inherited kill.
     */
    public void kill(){
      super.kill();
     }

     public String getAddress(){
	return this.address;
     }
     public void setAddress(String s){
	this.address=s;
     }


     public String getID(){
	return this.id;
     }

     public void setID(String s){
	this.id=s;
     }

     public String getNote(){
	return this.note1;
     }

     public void setNote(String s){
	this.note1=s;
     }


/*
** create an user
*/
    public User(){
      // Builds a record with a null key and sample id and name, meant to be filled in through the
      // edit form.
      super(null);
      this.id="smithj";
      this.name="Smith, J, Mr";
    }


/*
** creating user object from abstract stream
*/
  User(String akey, vqis vis) throws IOException {
    // The stream is read as name/value pairs until readname returns null; each known name sets its
    // field, and any field not named keeps its default.
    super(akey);
    String rcfieldname = vis.readname();
    // Each timestamp has two spellings: cr, la and pc hold decimal millisecond strings parsed with
    // Long.parseLong, which is what save writes, while created, lastaccess and pwdchanged go
    // through readdate; if both appear, the later one in the stream wins, and a malformed number
    // throws the unchecked NumberFormatException.
    for(;rcfieldname != null;){
      if (rcfieldname.equals("id")) { this.id = vis.readvalue(); }
      else if (rcfieldname.equals("name")) { this.name = vis.readvalue(); }
      else if (rcfieldname.equals("password")) { this.password = vis.readvalue(); }
      else if (rcfieldname.equals("email")) { this.email = vis.readvalue(); }
      else if (rcfieldname.equals("address")) { this.address = vis.readvalue(); }
      else if (rcfieldname.equals("note1")) { this.note1 = vis.readvalue(); }
      else if (rcfieldname.equals("note2")) { this.note2 = vis.readvalue(); }
      else if (rcfieldname.equals("x1")) { this.x1 = vis.readvalue(); }
      else if (rcfieldname.equals("x2")) { this.x2 = vis.readvalue(); }
      else if (rcfieldname.equals("x3")) { this.x3 = vis.readvalue(); }
      else if (rcfieldname.equals("x4")) { this.x4 = vis.readvalue(); }
      else if (rcfieldname.equals("x5")) { this.x5 = vis.readvalue(); }
      else if (rcfieldname.equals("accesses")) { this.accesses = Integer.parseInt(vis.readvalue()); }
      else if (rcfieldname.equals("cr")) { this.created = Long.parseLong(vis.readvalue()); }
      else if (rcfieldname.equals("la")) { this.lastaccess = Long.parseLong(vis.readvalue()); }
      else if (rcfieldname.equals("pc")) { this.pwdchanged = Long.parseLong(vis.readvalue()); }
      else if (rcfieldname.equals("created")) { this.created = vis.readdate(); }
      else if (rcfieldname.equals("pwdchanged")) { this.pwdchanged = vis.readdate(); }
      else if (rcfieldname.equals("lastaccess")) { this.lastaccess = vis.readdate(); }
      else if (rcfieldname.equals("owner")) { this.owner = vis.readvalue(); }
      else {
        // The value of an unknown name is still consumed, so the next readname lands on a name
        // rather than a value.
        vis.readvalue(); //stream out of sync
      }
      rcfieldname = vis.readname();
    }
 
  }



/*
** gadmin etc
*/

  protected void gadmin(vqos out) throws IOException {
    // Values in input attributes go through html.rquote and text in the title and textareas
    // through Alias.htmltext; the hidden user field carries the key, so the post names this record
    // by its key rather than its editable id.
    Admin.gstart("User "+Alias.htmltext(this.id)+": "+Alias.htmltext(this.name), out);
    out.writeln("<form method=post action=/admin>");
    out.writeln("<input name=action type=HIDDEN value=edituser>");
    out.writeln("<input name=user type=HIDDEN value="+this.key+">");
    out.writeln("<center><table border=2>");
    out.writeln("<tr><td align=right>ID</td>");
    out.writeln("<td><input name=id type=TEXT size=10 align=left value="
                +html.rquote(this.id)+"></td></tr>");
    out.writeln("<tr><td align=right>Name</td>");
    out.writeln("<td><input name=name type=TEXT size=40 align=left value="
                +html.rquote(this.name)+"></td></tr>");
    out.writeln("<tr><td align=right>Password</td>");
    // The current password is pre-filled, so hadmin sees an unchanged field as the same password
    // and leaves pwdchanged alone.
    out.writeln("<td><input name=pwd type=TEXT size=40 align=left value="
                +html.rquote(this.password)+"></td></tr>");
    out.writeln("<tr><td align=right>email</td>");
    out.writeln("<td><input name=email type=TEXT size=40 align=left value="
                +html.rquote(this.email)+"></td></tr>");
    out.writeln("<tr><td align=right valign=top>Address</td>");
    out.writeln("<td><textarea cols=40 rows=3 wrap=no align=left name=address>"
                +Alias.htmltext(address)+"</textarea></td></tr>");
    out.writeln("<tr><td align=right valign=top>Notes</td>");
    out.writeln("<td><textarea cols=40 rows=3 wrap=virtual align=left name=note1>"
                +Alias.htmltext(note1)+"</textarea></td></tr>");
    // The three timestamps are display-only here, formatted with console.dirformatter and not
    // posted back.
    out.writeln("<tr><td align=right>First registered</td>");
    out.writeln("<td align=center>"
                +console.dirformatter.format(new Date(this.created))
                +"</td></tr>");
    out.writeln("<tr><td align=right>Last Access</td>");
    out.writeln("<td align=center>"
                +console.dirformatter.format(new Date(this.lastaccess))
                +"</td></tr>");
    out.writeln("<tr><td align=right>Password changed</td>");
    out.writeln("<td align=center>"
                +console.dirformatter.format(new Date(this.pwdchanged))
                +"</td></tr>");
    out.writeln("<tr><td align=right>Show ACLs</td>");
    // When ticked, hadmin saves the fields and then shows the ACL page instead of the user list.
    out.writeln("<td><input name=gotoacls type=CHECKBOX></td></tr>");
    // The record keyed admin gets no delete checkbox, so this form can never post del for it.
    if (!this.key.equals("admin")) {
      out.writeln("<tr><td align=right>Delete</td>");
      out.writeln("<td><input name="+html.rquote("del")
                  +" type="+html.rquote("CHECKBOX")
                  +"></td></tr>");
    }
    out.writeln("<tr><td></td></tr>");   
    out.writeln("</table></center>");
    out.writeln("<center><table border=2><tr>");
    out.writeln("<td><input name=button type=RESET value=Reset align=middle></td>");
    out.writeln("<td><input name=button type=SUBMIT value=Ok align=middle></td>");
    out.writeln("</tr></table></center>");
    out.writeln("</form>");
    // gmiddle, the help button and gend close the page after the form.
    Admin.gmiddle(out);
    Admin.ghelpbutton(helplink, out);
    Admin.gend(out);   
  }


  /**
   * Reads overrides for the class-wide texts until readname returns null, skipping the value of
   * any unknown name to keep names and values paired.
   */
  static void rc(vqis vis) throws IOException {
    String fname = vis.readname();
    for(;fname != null;){
      if (fname.equals("idinvalidmsg")) { idinvalidmsg = vis.readvalue(); }
      else if (fname.equals("idduplicatemsg")) { idduplicatemsg = vis.readvalue(); }
      else if (fname.equals("nopwdmsg")) { nopwdmsg = vis.readvalue(); } 
      else if (fname.equals("helplink")) { helplink = vis.readvalue(); }  
      else if (fname.equals("aclshelplink")) { aclshelplink = vis.readvalue(); }  
      else {
	vis.readvalue(); //out of sync
      }
      fname = vis.readname();
    }
  }
  


   public long getCreationTime(){
    return created;
   }


   public String getPwd(){
     return this.password;
   }


   public void setPwd(String s){
      // Changes nothing unless console.ld.ad is greater than System.currentTimeMillis(); when it
      // is, the password is stored and pwdchanged is stamped with the current time.
      if (console.ld.ad > System.currentTimeMillis()) {
        this.password = s;
        pwdchanged = System.currentTimeMillis();
      }
   }


   /**
    * Writes a block named user whose field names match those rc accepts, so the output can be read
    * back by rc.
    */
   static void sc(vqos vos) throws IOException {
     vos.openblock("user");
     vos.writefield("idinvalidmsg", idinvalidmsg);
     vos.writefield("idduplicatemsg", idduplicatemsg);
     vos.writefield("nopwdmsg", nopwdmsg);
     vos.writefield("helplink", helplink);
     vos.writefield("aclshelplink", aclshelplink);
     vos.closeblock();
   }


   public long getPwdChangedTime(){
    return this.pwdchanged;
   }


    protected void hadmin(HttpServletRequest req, vqos out) throws IOException {
      //get data from request
      String id = req.getParameter("id");
      String pwd = req.getParameter("pwd");
      User getuser = console.users.getByID(id);
      // The checks run in a fixed order, and the first failure writes an error page and returns
      // before any field changes: missing id or pwd, then empty id, then an id held by a different
      // user, then empty password.
      if ((id == null) || (pwd == null)) {
        Admin.gerror("Null id or pwd retrieved.", out);
        return;
      }
      if (id.equals("")) {
        Admin.gerror(this.idinvalidmsg, out);
        return;
      }
      // A match on this same object is allowed, so if smithj edits only the name, getByID returns
      // this user and the check passes.
      if ((getuser != null) && (getuser != this) ) {
        Admin.gerror(this.idduplicatemsg, out);
        return;
      }
      if (pwd.equals("")) {
        Admin.gerror(this.nopwdmsg, out);
        return;
      }

      //should really do some syntax checking here
      if (!(this.id.equals(id))) {
        // On an id change the user is removed from console.users and added again, except while its
        // key is still newuser, because such a record is only added at the end of this method.
        this.id = id;
        console.changed = true;
        if (!(this.key.equals("newuser"))) {
          console.users.remove(this);
          console.users.add(this);
        }
      }

      String s = req.getParameter("name");
      // Optional fields are updated only when posted and different, so submitting the form
      // unchanged leaves console.changed untouched.
      if ((s !=null) && !(this.name.equals(s))) {
        this.name=s;
        console.changed = true;
      }

      // pwd is known to be non-empty here; pwdchanged is stamped only when the posted value
      // differs from the stored one.
      if (!(this.password.equals(pwd))) {
        this.password = pwd;
        pwdchanged = System.currentTimeMillis();
        console.changed = true;
      }

      s = req.getParameter("email");
      if ((s !=null) && !(this.email.equals(s))) {
        this.email=s;
        console.changed = true;
      }
      s = req.getParameter("address");
      if ((s !=null) && !(this.address.equals(s))) {
        this.address=s;
        console.changed = true;
      }
      s = req.getParameter("note1");
      if ((s !=null) && !(this.note1.equals(s))) {
        this.note1=s;
        console.changed = true;
      }

      // A new record is recognised by the key newuser; its key is set to null before
      // console.users.add, after all fields are set, so it enters the list with its final id.
      if (this.key.equals("newuser")) {
        this.key = null;
        console.users.add(this);
      }

      // After saving, the ACL page takes precedence over the delete confirmation, and that over
      // returning to the user list; with both boxes ticked only the ACL page is shown.
      if (req.getParameter("gotoacls") != null) {
        this.gacls(out);
        return;
      }

      if (req.getParameter("del") != null) {
        this.gdel(true, out);
        return;
      }
      console.users.gadmin(out);
    }


    protected void gacls(vqos out) throws IOException {
      // Lists every ACL by walking console.acls with first and next, giving each a checkbox named
      // by the ACL key that is pre-ticked when getmember finds this user's key.
      Admin.gstart(Alias.htmltext(this.name)+": ACLs", out);
      out.writeln("<form method=post action="+html.rquote("/admin")+">");
      out.writeln("<input name=page type=HIDDEN value=users>");
      out.writeln("<input name=action type=HIDDEN value=editacls>");
      out.writeln("<input name=user type=HIDDEN value="+html.rquote(this.key)+">");
      out.writeln("<center><table border=2>");
      Acl acl=(Acl)console.acls.first();
      for(;acl != null; acl=(Acl)acl.next()) {
        out.writeln("<tr><td>"+Alias.htmltext(acl.desc)+"</td>");
        out.write("<td><input name="+acl.key+" type=CHECKBOX align=left");
        if (acl.getmember(this.key,false) != null) {
          out.write(" checked>");
        } else {
          out.write(">");
        }
        out.writeln("</td></tr>");
      }
      out.writeln("<tr></tr>");
      out.writeln("<tr><td>Show user settings</td>");
      // When ticked, hacls returns to this user's edit form instead of the user list.
      out.writeln("<td><input name=showdetail type=checkbox></td></tr>");
      out.writeln("</table></center>");
      out.writeln("<center><table border=2><tr>");
      out.writeln("<td><input name=button type=RESET value=Reset align=middle>");
      out.writeln("<td><input name=button type=SUBMIT value=Ok align=middle>");
      out.writeln("</tr></table></center></form>");
      Admin.gmiddle(out);
      Admin.ghelpbutton(this.aclshelplink, out);
      Admin.gend(out);  
    }


    protected void hacls(HttpServletRequest req, vqos out) throws IOException {
      // Each ACL in console.acls is decided on its own: if its key is absent from the request this
      // user's entry is removed, and if present a new AclEntry is added only when none exists, so
      // repeated posts add no duplicates.
      Acl acl=null;
      AclEntry aclent=null;
      acl = (Acl)console.acls.first();
      for(;acl != null; acl = (Acl)acl.next()) {
        // Browsers leave unticked checkboxes out of a form post, so a missing parameter means the
        // box was cleared.
        if (req.getParameter(acl.key) == null) {
          aclent = acl.getmember(this.key,false);
	  if (aclent != null) {
            acl.members.remove(aclent);
            console.changed = true;
          }
        } else {
          if ((aclent = acl.getmember(this.key,false)) == null) {
            aclent = new AclEntry(this);
            acl.members.add(aclent);
            console.changed = true;
          }
        } 
      }
      // After membership is applied, showdetail returns to the edit form; otherwise the user list
      // is shown.
      if (req.getParameter("showdetail") != null) {
        this.gadmin(out);
        return;
      }
      console.users.gadmin(out);
    }


  public void save(vqos out) throws IOException {
    // The leading blank line separates this record from the one before it; the block is named by
    // the key.
    out.writeln();
    out.openblock(this.key);
    out.writefield("id", this.id);
    out.writefield("name", this.name);
    out.writefield("password", this.password);
    out.writefield("email", this.email);
    out.writefield("address", this.address);
    out.writefield("note1", this.note1);
    if (this.note2 != null) out.writefield("note2", this.note2);
    if (this.x1 != null) out.writefield("x1", this.x1);
    if (this.x2 != null) out.writefield("x2", this.x2);
    if (this.x3 != null) out.writefield("x3", this.x3);
    if (this.x4 != null) out.writefield("x4", this.x4);
    if (this.x5 != null) out.writefield("x5", this.x5);
    // accesses and the timestamps are written as decimal strings under accesses, cr, la and pc,
    // which the stream constructor parses back; for example, a created value of 1000 is written as
    // cr with value 1000.
    out.writefield("accesses", String.valueOf(this.accesses));
    out.writefield("cr", String.valueOf(this.created));
    out.writefield("la", String.valueOf(this.lastaccess));
    out.writefield("pc", String.valueOf(this.pwdchanged));
    out.writefield("owner", this.owner);
    out.closeblock();
  }


   public int getAccesses(){
      return this.accesses;
   }


  public String getName(){
    return this.name;
  }


  public void setName(String s){
    this.name=s;
  }


  public long getLastAccessTime(){
    return this.lastaccess;
  }


    void gdel(boolean fromdetail, vqos out) throws IOException {
      // Confirmation page that posts confdeluser with this user's key; hadmin calls it with true,
      // which adds the hidden frdetail field.
      Admin.gstart("Confirm delete user", out);
      out.writeln("<p>Press the delete button below if you want to delete "
		  +Alias.htmltext(this.name)+" from your user list.");
		       
      out.writeln("<form method=post action=admin>");
      out.writeln("<input name=action type=HIDDEN value=confdeluser>");
      out.writeln("<input name=user type=HIDDEN value="+this.key+">");
      // frdetail is sent with an empty value, so only its presence carries meaning.
      if (fromdetail) out.writeln("<input name=frdetail type=HIDDEN value=>");
      out.writeln("<center><table border=2><tr>");
      out.writeln("<td><input name=button type=SUBMIT value=Cancel></td>");
      out.writeln("<td><input name=button type=SUBMIT value=Delete></td>");
      out.writeln("</table></center></form>");
      Admin.gmiddle(out);
      Admin.gend(out);
    }


     public String getEmail(){
	return this.email;
      }
  
      public void setEmail(String s){
	this.email=s;
      }


    static void vc(count c) {
      // Passes each class-wide text to c.update in the same order sc writes them.
      c.update(idinvalidmsg);
      c.update(idduplicatemsg);
      c.update(nopwdmsg);  
      c.update(helplink);  
      c.update(aclshelplink);  
    }


}
