package vq.server;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import vq.utils.html;
import vq.utils.klentry;
import vq.utils.vqis;
import vq.utils.vqos;

/**
 * Maps a URL prefix (key) to a path and an action, and acts as its own ServletConfig: init
 * parameters come from Parameters and the listener is the context.
 */
public class Alias extends klentry implements ServletConfig {

	// confirm dialog message.
	private static String confdeltitle = "Confirm delete alias";
	private static String confdelmsg1
		= "<p>Press the delete button below if you want to delete the alias <i>";
	private static String confdelmsg2 = "</i>.";
	private static String helplink = "/vq/server/docs/other/aliases.html#aliassettings";

	/**
	 * save writes these codes as numbers and the reading constructor parses them back with
	 * Integer.parseInt, so the values must not change.
	 */
	public static final int RUNSERVLET = 1;
	public static final int REDIRECT = 2;
	public static final int SERVEFILE = 3;
	public static final int RUNCGI = 4;

	/**
	 * A path ending in "/" marks a directory, or a zip or jar for a servlet, as checkpath decides.
	 * Default file and directory listing are offered and applied only then.
	 */
	String path = "public/";
	String deffile = "index.html";
	int type = SERVEFILE;
	String filter = "";
	filterlist filterlist = null;
	boolean allowdirlist = false;
	boolean preload = false;
	boolean neverdestroy = false;
	/**
	 * ACL names kept beside the Acl objects. "anyone" pairs with a null Acl, and "newacl" asks for
	 * a new ACL to be created after the form is submitted.
	 */
	String aclread = "admin";
	String aclwrite = "admin";
	Acl racl = null;
	Acl wacl = null;
	HttpServer listener = null;
	Parameters parameters = new Parameters();

	public void setAction(int taction) {
		this.type = taction;
	}

	public Acl getReadAcl() {
		return racl;
	}

	public void setReadAcl(Acl acl) {
		if (console.ld.ad > System.currentTimeMillis() && acl.key != null) {
			racl = acl;
			aclread = acl.key;
		}
	}

	// construct dialog asking for confirmation on deleting an alias.
	protected void gconfirmdelete(boolean detail, String frdir, vqos out)
		throws IOException {
		Admin.gstart(confdeltitle, out);
		out.writeln(confdelmsg1 + htmltext(key) + confdelmsg2);
		out.writeln("<form method=POST action=admin>");
		out.writeln("<input name=server type=HIDDEN value=" + listener.key + ">");
		out.writeln("<input name=service type=HIDDEN value=" + html.rquote(key) + ">");
		out.writeln("<input name=action type=HIDDEN value=confdelalias>");
		if (detail)
			out.writeln("<input name=frdetail type=HIDDEN value=>");
		if (frdir != null)
			out.writeln("<input name=frdir type=HIDDEN value=" + html.rquote(frdir) + ">");
		out.writeln("<center><table border=2><tr>");
		out.writeln("<td><input name=button type=SUBMIT value=Cancel></td>");
		out.writeln("<td><input name=button type=SUBMIT value=Delete></td>");
		out.writeln("</table></center></form>");
		Admin.gmiddle(out);
		Admin.gend(out);
	}

	// encode a string for use as html text.
	static String htmltext(String s) {
		if (s == null)
			return s;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	//{ ServletConfig

	public ServletContext getServletContext() {
		return listener;
	}

	public Enumeration getInitParameterNames() {
		return parameters.enumKeys();
	}

	public String getServletName() {
		return key;
	}

	//}


	protected void hadmin(HttpServletRequest req, vqos out) throws IOException {

		// extract parameters.

		String urlroot = req.getParameter("uri");
		String rpath = req.getParameter("path").trim();
		String tdeffile = req.getParameter("deffile");
		String tfilter = req.getParameter("filter");
		String frdir = req.getParameter("frdir");

		// A different alias already holding the requested URI (with the slash the path gives it) is
		// refused. The alias being edited may keep its own name.
		Alias tempalias = (Alias) listener.aliases.get(checkalias(urlroot, checkpath(rpath)));
		if (tempalias != null && tempalias != this) {
			Admin.gerror("That alias is already in use. Use the <b>BACK</b> button on your browser to try again.", out);
			return;
		}

		// "/newalias" is the key every alias gets from the no-arg constructor, so it cannot be
		// chosen as a real name.
		if (urlroot.equals("/newalias") || checkalias(urlroot, checkpath(rpath)).equals("/newalias")) {
			Admin.gerror("You can't use <i>/newalias</i> as an alias. This is a unique undocumented feature of <i>vq</i>Server. Use the <b>BACK</b> button on your browser to try again.", out);
			return;
		}

		// Set when the fields the form offers change with type or path kind, or when an unknown
		// ACL name was replaced. The form is then drawn again instead of going on.
		boolean reload = false;

		// update server

		if (type != REDIRECT && (path.endsWith("/"))) {
			if (tdeffile != null) {
				if (!deffile.equals(tdeffile)) {
					deffile = tdeffile;
					console.changed = true;
				}
			}

			if (req.getParameter("allowdir") != null) {
				if (!allowdirlist) {
					allowdirlist = true;
					console.changed = true;
				}
			}
			else {
				if (allowdirlist) {
					allowdirlist = false;
					console.changed = true;
				}
			}
		}

		// set filter.

		if (type == SERVEFILE) {
			if (tfilter != null) {
				if (!tfilter.equals(filter)) {
					filter = tfilter;
					if (filterlist != null) {
						filterlist.kill();
						filterlist = null;
					}
					console.changed = true;
				}
			}
		}

		// set preload.

		if (type == RUNSERVLET) {
			if (req.getParameter("preload") != null) {
				if (!preload) {
					preload = true;
					console.changed = true;
				}
			}
			else {
				if (preload) {
					preload = false;
					console.changed = true;
				}
			}

			// handle init/destroy.
			if (!path.endsWith("/")) {
				if (req.getParameter("load") != null
					&& !console.Servlets.isInitialised(key, path, listener.port)) {
					try {
						console.Servlets.getServlet(key, path, this);
					}
					catch (Exception e) {
						console.display("Error loading servlet " + key + ": " + e);
					}
				}
				else {
					if (req.getParameter("unload") != null
						&& console.Servlets.isInitialised(key, path, listener.port)) {
						console.Servlets.destroy(key, path, listener.port);
					}
				}
			}

			if (req.getParameter("nd") != null) {
				if (!neverdestroy) {
					neverdestroy = true;
					console.changed = true;
				}
			}
			else {
				if (neverdestroy) {
					neverdestroy = false;
					console.changed = true;
				}
			}
		}

		// update read ACL.

		String taclread = req.getParameter("aclread");
		// An unknown ACL name falls back to "admin" and forces a reload, so the user sees the
		// substitution. "newacl" uses admin for now; the ACL is created further down, and only
		// when no reload is pending.
		if (taclread != null) {
			if (!taclread.equals(aclread)) {
				aclread = taclread;
				if (taclread.equals("anyone"))
					racl = null;
				else
					if (taclread.equals("newacl"))
						racl = (Acl) console.acls.get("admin");
					else {
						racl = (Acl) console.acls.get(taclread);
						if (racl == null) {
							racl = (Acl) console.acls.get("admin");
							aclread = "admin";
							reload = true;
						}
					}
				console.changed = true;
			}
		}

		// update write ACL.

		String taclwrite = req.getParameter("aclwrite");
		if (taclwrite != null) {
			if (!taclwrite.equals(aclwrite)) {
				aclwrite = taclwrite;
				if (taclwrite.equals("anyone"))
					wacl = null;
				else
					if (taclwrite.equals("newacl"))
						wacl = (Acl) console.acls.get("admin");
					else {
						wacl = (Acl) console.acls.get(taclwrite);
						if (wacl == null) {
							wacl = (Acl) console.acls.get("admin");
							aclwrite = "admin";
							reload = true;
						}
					}
				console.changed = true;
			}
		}

		// get type of service.

		String ttype = req.getParameter("type");
		// A type string that matches none of the four options leaves type unchanged. Any change
		// forces a reload because the form fields depend on the type.
		if (ttype.equals("Serve file")) {
			if (type != SERVEFILE) {
				type = SERVEFILE;
				console.changed = true;
				reload = true;
			}
		}
		else
			if (ttype.equals("Redirect")) {
				if (type != REDIRECT) {
					type = REDIRECT;
					console.changed = true;
					reload = true;
				}
			}
			else
				if (ttype.equals("Run Java servlet")) {
					if (type != RUNSERVLET) {
						type = RUNSERVLET;
						console.changed = true;
						reload = true;
					}
				}
				else
					if (ttype.equals("Run CGI program")) {
						if (type != RUNCGI) {
							type = RUNCGI;
							console.changed = true;
							reload = true;
						}
					}

		// update path.

		String tpath = checkpath(rpath);
		String tkey = checkalias(urlroot, tpath);
		if (!key.equals(tkey)) {
			// The remove runs while key still holds the old name, and the add runs after key
			// changes. An alias still keyed "/newalias" is only added.
			if (!key.equals("/newalias")) {
				listener.aliases.remove(this);
			}
			key = tkey;
			listener.aliases.add(this);
			console.changed = true;
		}

		if (!path.equals(tpath)) {
			// Switching between a directory and a single-file path changes which fields the form
			// shows.
			if ((tpath.endsWith("/") && !path.endsWith("/"))
				|| (!tpath.endsWith("/") && path.endsWith("/"))) {
				reload = true;
			}
			path = tpath;
			console.changed = true;
		}

		// reload if we must.
		if (reload) {
			gadmin(false, frdir, out);
		}
		else {
			// look for setup options.
			if (aclread.equals("newacl")) {
				if (type == SERVEFILE) {
					racl = new Acl();
					racl.desc = "Read ACL for " + key;
				}
				else {
					racl = new Acl();
					racl.desc = "ACL for " + key;
				}
				console.acls.add(racl);
				aclread = racl.key;
				racl.gadmin(listener.key, key, frdir, out);
			}
			else
				if (aclwrite.equals("newacl")) {
					wacl = new Acl();
					wacl.desc = "Publish ACL for " + key;
					console.acls.add(wacl);
					aclwrite = wacl.key;
					wacl.gadmin(listener.key, key, frdir, out);
				}
				else
					if (req.getParameter("showpars") != null) {
						parameters.gadmin(out, frdir, this);
					}
					else {
						// look for other options.
						if (req.getParameter("del") != null) {
							gconfirmdelete(true, frdir, out);
						}
						else {
							if (frdir != null) {
								listener.gdir(frdir, out);
							}
							else {
								listener.galiases(out);
							}
						}
					}
		}
	}

	public boolean getNeverDestroy() {
		return neverdestroy;
	}

	public void setNeverDestroy(boolean tneverdestroy) {
		neverdestroy = tneverdestroy;
	}

	// check path is valid and return a correct one.

	 String checkpath(String tpath) {
		// Paths containing "://" are returned untouched. Otherwise all trailing slashes are
		// stripped and one is added back only if the cache entry exists and is not a plain file,
		// or is a .zip or .jar for a servlet. Example: "public//" becomes "public", then "public/"
		// when public is a directory.
		if (tpath.indexOf("://") == -1) {
			tpath = tpath.replace(File.separatorChar, '/');
			while (tpath.endsWith("/")) {
				tpath = tpath.substring(0, tpath.length() - 1);
			}
			CacheEntry target = (CacheEntry) console.cache.get(tpath);
			if (target.exists && (!target.isfile || (type == RUNSERVLET && (tpath.toLowerCase().endsWith(".zip") || tpath.toLowerCase().endsWith(".jar"))))) {
				tpath += '/';
			}
		}
		return tpath;
	}

	public String getPath() {
		return path;
	}

	// write alias to output.

	public void save(vqos out) throws IOException {
		// Field names must match those the reading constructor recognises. The parameters block is
		// skipped once kill has set parameters to null.
		out.writeln();
		out.openblock(key);
		out.writefield("path", path);
		out.writefield("deffile", deffile);
		out.writefield("type", String.valueOf(type));
		out.writefield("filter", filter);
		out.writebool("allowdirlist", allowdirlist);
		out.writebool("preload", preload);
		out.writebool("nd", neverdestroy);
		out.writefield("aclread", aclread);
		out.writefield("aclwrite", aclwrite);
		if (parameters != null) {
			out.openblock("parameters");
			parameters.save(out);
			out.closeblock();
		}
		out.closeblock();
	}

	/**
	 * The alias's trailing slash follows the path, so the key is normalised again.
	 */
	public void setPath(String tpath) {
		path = checkpath(tpath);
		key = checkalias(key, path);
	}

	public String getName() {
		return key;
	}

	/**
	 * Removed and added again so the listener's list holds the new name.
	 */
	public void setName(String talias) {
		key = checkalias(talias, path);
		if (listener != null) {
			listener.aliases.remove(this);
			listener.aliases.add(this);
		}
	}

	public String getInitParameter(String name) {
		return parameters.getValue(name);
	}

	public boolean getDirListAllowed() {
		return allowdirlist;
	}

	public void setDirListAllowed(boolean tallowdirlist) {
		allowdirlist = tallowdirlist;
	}

	public String getDefaultFile() {
		return deffile;
	}

	public void setDefaultFile(String tdeffile) {
		deffile = tdeffile;
	}

	public void kill() {
		super.kill();
		path = null;
		deffile = null;
		filter = null;
		if (filterlist != null)
			filterlist.kill();
		aclread = null;
		aclwrite = null;
		if (parameters != null) {
			parameters.kill();
			parameters = null;
		}
		racl = null;
		wacl = null;
	}

	// check an alias is valid and return it fixed.

	 String checkalias(String talias, String tpath) {
		// Directory paths keep exactly one trailing slash; others keep none. A leading slash is
		// always ensured, so an empty alias becomes "/". Example: path "docs/" with alias "help//"
		// gives "/help/"; path "a.html" with alias "x/" gives "/x".
		talias = talias.replace(File.separatorChar, '/');
		if (tpath.endsWith("/")) {
			while (talias.endsWith("//")) {
				talias = talias.substring(0, talias.length() - 1);
			}
			if (!talias.endsWith("/")) {
				talias += '/';
			}
		}
		else {
			while (talias.endsWith("/")) {
				talias = talias.substring(0, talias.length() - 1);
			}
		}
		if (!talias.startsWith("/")) {
			talias = '/' + talias;
		}
		return talias;
	}

	/**
	 * A new alias starts under "/newalias", with admin for both ACLs to match the "admin" defaults
	 * of aclread and aclwrite.
	 */
	public Alias() {
		super("/newalias");
		racl = (Acl) console.acls.get("admin");
		wacl = (Acl) console.acls.get("admin");
	}

	/**
	 * Reads name and value pairs until readname returns null. The value of an unknown name is
	 * still read and thrown away, so the next readname stays aligned. Old lowercase class names
	 * are mapped to the current ones.
	 */
	Alias(String taliasname, vqis in) throws IOException {
		key = taliasname;
		String identifier = in.readname();
		while (identifier != null) {
			if (identifier.equals("path")) {
				path = in.readvalue();
				// fix old classnames.
				if (path.equals("vq.server.admin"))
					path = "vq.server.Admin";
				else
					if (path.equals("vq.server.userreg"))
						path = "vq.server.UserReg";
					else
						if (path.equals("vq.server.userlogin"))
							path = "vq.server.UserLogin";
						else
							if (path.equals("vq.server.userpwd"))
								path = "vq.server.UserPwd";
							else
								if (path.equals("vq.server.userlogout"))
									path = "vq.server.UserLogout";
								else
									if (path.equals("vq.server.fileupload"))
										path = "vq.server.FileUpload";
			}
			else
				if (identifier.equals("deffile"))
					deffile = in.readvalue();
				else
					if (identifier.equals("filter")) {
						filter = in.readvalue();
						if (filter.equals("/servlet/vq.server.shtmlparser"))
							filter = "vq.server.ShtmlParser";
					}
					else
						if (identifier.equals("type"))
							type = Integer.parseInt(in.readvalue());
						else
							if (identifier.equals("allowdirlist")) {
								allowdirlist = in.readbool();
							}
							else
								if (identifier.equals("preload"))
									preload = in.readbool();
								else
									if (identifier.equals("nd"))
										neverdestroy = in.readbool();
									else
										if (identifier.equals("aclread")) {
											aclread = in.readvalue();
										}
										else
											if (identifier.equals("aclwrite"))
												aclwrite = in.readvalue();
											else
												if (identifier.equals("parameters")) {
													parameters = new Parameters(in);
												}
												else
													in.readvalue();
			identifier = in.readname();
		}

		// normalise path and alias.

		path = checkpath(path);
		key = checkalias(key, path);
	}

	// construct admin page.

	protected void gadmin(boolean anew, String frdir, vqos out) throws IOException {
		Admin.gstart(listener.desc + ": Alias " + htmltext(key), out);
		out.writeln("<form method=post action=admin>");
		out.writeln("<input name=server type=HIDDEN value=" + listener.key + ">");
		// A new alias is still submitted as "/newalias", whatever is typed in the Alias field.
		if (anew) {
			out.writeln("<input name=service type=HIDDEN value=/newalias>");
		}
		else {
			out.writeln("<input name=service type=HIDDEN value=" + html.rquote(key) + ">");
		}
		if (frdir != null)
			out.writeln("<input name=frdir type=hidden value=" + html.rquote(frdir) + ">");
		out.writeln("<input name=action type=HIDDEN value=editalias>");
		out.writeln("<center><table border=2>");

		out.writeln("<tr><td align=right>Alias</td>");
		out.writeln("<td><input name=uri type=TEXT "
				+ "size=60 align=left value="
				+ html.rquote(key)
				+ "></td></tr>");

		out.writeln("<tr><td align=right>Real name</td>");
		out.writeln("<td><input name=path type=TEXT "
				+ "size=60 align=left value="
				+ html.rquote(path)
				+ "></td></tr>");

		if (type != REDIRECT && (path.endsWith("/"))) {
			out.writeln("<tr><td align=right>Default File</td>");
			out.writeln("<td><input name=deffile type=TEXT "
					+ "size=60 align=left value="
					+ html.rquote(deffile)
					+ "></td></tr>");
		}

		out.writeln("<tr><td align=right>Action</td>");
		out.write("<td><select name=type size=1>");
		if (type == SERVEFILE)
			out.writeln("<option selected>Serve file");
		else
			out.writeln("<option>Serve file");
		if (type == REDIRECT)
			out.writeln("<option selected>Redirect");
		else
			out.writeln("<option>Redirect");
		if (type == RUNSERVLET)
			out.writeln("<option selected>Run Java servlet");
		else
			out.writeln("<option>Run Java servlet");
		if (type == RUNCGI)
			out.writeln("<option selected>Run CGI script");
		else
			out.writeln("<option>Run CGI program");
		out.writeln("</select></td></tr>");

		if (type == SERVEFILE) {
			out.writeln("<tr><td align=right>Filter</td>");
			out.writeln("<td><input name=filter type=TEXT "
					+ "size=60 align=left value="
					+ html.rquote(filter)
					+ "></td></tr>");
		}

		if (type != REDIRECT && (path.endsWith("/"))) {
			out.writeln("<tr><td align=right>Allow directory listings</td>");
			out.write("<td><input name=allowdir type=CHECKBOX align=left");
			if (allowdirlist)
				out.write(" checked");
			out.writeln("></td></tr>");
		}

		if ((type == RUNSERVLET) && !path.endsWith("/") && !path.endsWith(".")) {
			out.writeln("<tr><td align=right>Initialise on startup</td>");
			out.write("<td><input name=preload type="
				+ html.rquote("CHECKBOX")
				+ " align=left");
			if (preload)
				out.write(" checked");
			out.writeln("></td></tr>");
			if (console.Servlets.isInitialised(key, path, listener.port)) {
				out.writeln("<tr><td align=right>Destroy now</td>");
				out.writeln("<td><input name=unload type="
					+ html.rquote("CHECKBOX")
					+ " align=left></td></tr>");
			}
			else {
				out.writeln("<tr><td align=right>Initialise now</td>");
				out.writeln("<td><input name=load type="
					+ html.rquote("CHECKBOX")
					+ " align=left></td></tr>");
			}
			out.writeln("<tr><td align=right>Never destroy</td>");
			out.write("<td><input name=nd type="
				+ html.rquote("CHECKBOX")
				+ " align=left");
			if (neverdestroy)
				out.write(" checked");
			out.writeln("></td></tr>");
		}

		if (type != SERVEFILE)
			out.writeln("<tr><td align=right>Access control list</td>");
		else
			out.writeln("<tr><td align=right>Read access</td>");
		out.writeln("<td align=left><select name=aclread size=1>");
		if (racl == null)
			out.writeln("<option selected value=anyone>Anyone");
		else
			out.writeln("<option value=anyone>Anyone");
		Acl acl = (Acl) console.acls.first();
		while (acl != null) {
			if (acl.key.equals(aclread))
				out.writeln("<option selected" + " value=" + acl.key + ">" + htmltext(acl.desc));
			else
				out.writeln("<option value=" + acl.key + ">" + htmltext(acl.desc));
			acl = (Acl) acl.next();
		}
		if (aclread.equals("newacl"))
			out.writeln("<option selected value=newacl>New ACL");
		else
			out.writeln("<option value=newacl>New ACL");
		out.writeln("</select></td></tr>");

		if (type == SERVEFILE) {
			out.writeln("<tr><td align=right>Publish access</td>");
			out.writeln("<td align=left><select name=aclwrite size=1>");
			if (wacl == null)
				out.writeln("<option selected value=anyone>Anyone");
			else
				out.writeln("<option value=anyone>Anyone");
			acl = (Acl) console.acls.first();
			while (acl != null) {
				if (acl.key.equals(aclwrite))
					out.writeln("<option selected" + " value=" + acl.key + ">" + htmltext(acl.desc));
				else
					out.writeln("<option value=" + acl.key + ">" + htmltext(acl.desc));
				acl = (Acl) acl.next();
			}
			if (aclwrite.equals("newacl"))
				out.writeln("<option selected value=newacl>New ACL");
			else
				out.writeln("<option value=newacl>New ACL");
			out.writeln("</select></td></tr>");
		}

		out.writeln("<tr><td align=right>Show parameters</td>");
		out.write("<td><input name=showpars type=checkbox align=left></td></tr>");

		out.writeln("<tr><td align=right>Delete</td>");
		out.write("<td><input name=del type=checkbox align=left></td></tr>");

		out.writeln("<tr><td></td></tr>");

		out.writeln("</table></center>");
		out.writeln("<center><table border=2><tr>");
		out.writeln("<td><input name=button type=RESET value=Reset align=middle>");
		out.writeln("<td><input name=button type=SUBMIT value=Ok align=middle>");
		out.writeln("</tr></table></center>");
		out.writeln("</form>");
		Admin.gmiddle(out);
		Admin.ghelpbutton(helplink, out);
		Admin.gend(out);
	}

	// read the resource file.

	static void rc(vqis in) throws IOException {
		// rc, sc and vc handle the same four resource strings. A new string must be added to all
		// three.
		String identifier = in.readname();
		while (identifier != null) {
			if (identifier.equals("confdeltitle"))
				confdeltitle = in.readvalue();
			else
				if (identifier.equals("confdelmsg1"))
					confdelmsg1 = in.readvalue();
				else
					if (identifier.equals("confdelmsg2"))
						confdelmsg2 = in.readvalue();
					else
						if (identifier.equals("helplink"))
							helplink = in.readvalue();
						else
							in.readvalue();
			identifier = in.readname();
		}
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String tfilter) {
		filter = tfilter;
		if (filterlist != null) {
			filterlist.kill();
			filterlist = null;
		}
	}

	// save resource file.

	static void sc(vqos out) throws IOException {
		out.openblock("alias");
		out.writefield("confdeltitle", confdeltitle);
		out.writefield("confdelmsg1", confdelmsg1);
		out.writefield("confdelmsg2", confdelmsg2);
		out.writefield("helplink", helplink);
		out.closeblock();
	}

	public Acl getWriteAcl() {
		return wacl;
	}

	// set write acl.

	public void setWriteAcl(Acl acl) {
		// An Acl with a null key is ignored and the current write ACL stays.
		if (acl.key != null) {
			wacl = acl;
			aclwrite = acl.key;
		}
	}

	public Parameters getInitParameters() {
		return parameters;
	}

	public boolean getPreload() {
		return preload;
	}

	public void setPreload(boolean tpreload) {
		preload = tpreload;
	}

	// pass the resource strings to the counter.

	static void vc(count count) {
		count.update(confdeltitle);
		count.update(confdelmsg1);
		count.update(confdelmsg2);
		count.update(helplink);
	}

	public int getAction() {
		return type;
	}

}
