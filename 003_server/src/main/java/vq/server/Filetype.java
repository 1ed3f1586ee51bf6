package vq.server;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import vq.utils.html;
import vq.utils.klentry;
import vq.utils.vqis;
import vq.utils.vqos;

/**
 * a file type: maps a file extension to a MIME type
 * mimetypes, not Java types!!!
 * extends klentry
 *
 */

public class Filetype extends klentry {

    // msgs for various conditions

    private static String dupmsg = "That file extension already denotes a MIME type. " +
        "Use the <b>BACK</b> button on your browser to try again.";
           
    private static String badmsg = "You can't use the file extension <i>newext</i> " +
        "to denote a MIME type. This is a unique undocumented feature of <i>vq</i>Server. " +
        "Use the <b>BACK</b> button on your browser to try again.";


    private static String confdeltitle =  "Confirm delete file type";

    private static String confdelmsg1 = "<p>Press the delete button below if you want to " +
        "delete the <i>";

    private static String confdelmsg2 = "</i> file type.";

    private static String helplink = "/vq/server/docs/other/mime.html#settingsform";

    String mime;

    String filter = "";

    filterlist filterlist = null;

    String interpreter = "";
    String icon = handler.fileicon;

    /**
     * create bare filetype
     *
     */
    public Filetype() {

    }

    /**
     * create a filetype for the given MIME type
     *
     * @param key the name
     * @param mt the corresponding MIME type
     */
    Filetype(String key, String mt) {
               
        super(key);
        mime = mt;
        filter = "";
    }

    /**
     * create a filetype by de-serialising it
     *
     * @param key the filetype
     * @param sis the stream to de-serialise it from
     * @param handlerconfig it is part of the handler's config or not
     * @exception IOException usual IO problems
     */
    Filetype(String key, vqis sis, boolean handlerconfig) throws IOException {
               
        super(key);

        if (handlerconfig) {
            // mime is the filetype
            mime = sis.readvalue();
        } else {
            // new serialisation
            String s = sis.readname();
            while (s != null) {

                if (s.equals("mime")) {
                    mime = sis.readvalue();
                } else if (s.equals("filter")) {
                    filter = sis.readvalue();
                    if (filter.equals("/servlet/vq.server.shtmlparser")) {
                        filter = "/servlet/vq.server.ShtmlParser";
                    }
                } else if (s.equals("inter")) {
                    interpreter = sis.readvalue();
                } else if (s.equals("icon")) {
                    icon = sis.readvalue();
                } else {
                    sis.readvalue();
                }
                s = sis.readname();
            }
        }
    }
       

    protected void gadmin(vqos out) throws IOException {

        Admin.gstart(html.rimage(icon, 20, 20, 0) + "File type " + key, out);

        out.writeln("<form method=post action=/admin>");
        out.writeln("<input name=action type=HIDDEN value=editmimetype>");
        out.writeln("<input name=mime type=HIDDEN value=" + html.rquote(key) + ">");

        out.writeln("<center><table border=2>");

        // mime and description field
        out.writeln("<tr><td align=right>File extension</td>");
        out.writeln("<td><input name=ext type=TEXT size=30 align=left value=" + html.rquote(key) + "></td></tr>");                

        out.writeln("<tr><td align=right>MIME type</td>");
        out.writeln("<td><input name=mtype type=TEXT size=30 align=left value=" + html.rquote(mime) + "></td></tr>");

        out.writeln("<tr><td align=right>Filter</td>");
        out.writeln("<td><input name=filter type=TEXT size=30 align=left value=" + html.rquote(filter) + "></td></tr>");

        out.writeln("<tr><td align=right>Interpreter</td>");
        out.writeln("<td><input name=interpreter type=TEXT size=30 align=left value=" + html.rquote(interpreter) + "></td></tr>");

        out.writeln("<tr><td align=right>Icon</td>");
        out.writeln("<td><input name=icon type=TEXT size=30 align=left value=" + html.rquote(icon) + "></td></tr>");

        // delete checkbox
        out.writeln("<tr><td align=right>Delete</td>");
        out.writeln("<td align=left><input name=del type=checkbox value=></td></tr>");
        out.writeln("<tr><td></td></tr>");
        out.writeln("</table></center>");


        // reset/ok buttons
        out.writeln("<center><table border=2><tr>");
        out.writeln("<td><input name=button type=RESET value=Reset align=middle>");
        out.writeln("<td><input name=button type=SUBMIT value=Ok align=middle>");
        out.writeln("</tr></table></center>");

        out.writeln("</form>");
        Admin.gmiddle(out);
        Admin.ghelpbutton(helplink, out);
        Admin.gend(out);
    }
    /**
     * read in configurable strings
     *
     */

    static void rc(vqis sis) throws IOException {

        String s = sis.readname();

        while (s != null) {

            if (s.equals("dupmsg")) {
                dupmsg = sis.readvalue();
            } else if (s.equals("badmsg")) {
                badmsg = sis.readvalue();
            } else if (s.equals("confdeltitle")) {
                confdeltitle = sis.readvalue();
            } else if (s.equals("confdelmsg1")) {
                confdelmsg1 = sis.readvalue();
            } else if (s.equals("confdelmsg2")) {
                confdelmsg2 = sis.readvalue();
            } else if (s.equals("helplink")) {
                helplink = sis.readvalue();
            } else {
                sis.readvalue();
            }
            s = sis.readname();
        }
    }

    /**
     * get mime type for this file ext
     *
     */

    public String getMimeType() {
        return mime;
    }

    /**
     * set mime type for this file ext
     *
     * @param m mime type for this file ext
     */

    public void setMimeType(String m) {
        mime = m;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String f) {
        if (console.ld.ad > System.currentTimeMillis()) {
            filter = f;
            if (filterlist != null) {
                filterlist.kill();
                filterlist = null;
            }
        }
    }

    public String getIcon() {
        return icon;
    }
    public void setIcon(String s) {
        if (s == null || s.equals("")) {
            s = handler.fileicon;
        }
        icon = s;
    }

    /**
     * save the current settings to a stream
     *
     * @param cout the stream to print these settings to.
     * @exception IOException usual IO problems
     */
    static void sc(vqos cout) throws IOException {

        cout.openblock("filetype");

        cout.writefield("dupmsg", dupmsg);
        cout.writefield("badmsg", badmsg);
        cout.writefield("confdeltitle", confdeltitle);
        cout.writefield("confdelmsg1", confdelmsg1);
        cout.writefield("confdelmsg2", confdelmsg2);
        cout.writefield("helplink", helplink);

        cout.closeblock();
    }


    protected void hadmin(HttpServletRequest sinp, vqos out) throws IOException {

        String rkey = key;
        String rext = sinp.getParameter("ext");

        String rmimetype = sinp.getParameter("mtype");
        String rfilter = sinp.getParameter("filter");
        String rinter = sinp.getParameter("interpreter");
        String ricon = sinp.getParameter("icon");

        Filetype existing = (Filetype) console.filetypes.get(rext);

        if (rext == null || rmimetype == null || rfilter == null || rinter == null) {
            Admin.gerror("", out);
            return;
        }

        // extension already used by another entry
        if ((existing != null) &&
            (existing != this)) {
            Admin.gerror(dupmsg, out);
            return;
        }

        // badness: trying to use new extension
        if (rext.equals("newext")) {
            Admin.gerror(badmsg, out);
            return;
        }

        // update ext if changed
        if (!key.equals(rext)) {
            key = rext;

            // changed: just move
            if (!rkey.equals("newext")) {
                console.filetypes.remove(this);
                console.filetypes.add(this);
            }
            console.changed = true;
        }

        // update mime type if changed
        if (!mime.equals(rmimetype)) {
            mime = rmimetype;
            console.changed = true;
        }
        if (!filter.equals(rfilter)) {
            filter = rfilter;
            if (filterlist != null) {
                filterlist.kill();
                filterlist = null;
            }
            console.changed = true;
        }
        if (!interpreter.equals(rinter)) {
            interpreter = rinter;
            console.changed = true;
        }

        if (ricon.equals("")) {
            ricon = handler.fileicon;
        }

        if (!icon.equals(ricon)) {
            icon = ricon;
            console.changed = true;
        }

        // if it was a new entry, add it to the list
        if (rkey.equals("newext")) {
            console.filetypes.add(this);
            console.changed = true;
        }

        // maybe we've been asked to delete it
        if (sinp.getParameter("del") != null) {
            gdel(true, out);
            return;
        }
        console.filetypes.gadmin(out);
    }

    /**
     * save this filetype to a stream.
     */
    public void save(vqos out) throws IOException {

        out.writeln();
        out.openblock(key);

        out.writefield("mime", mime);
        out.writefield("filter", filter);
        out.writefield("inter", interpreter);
        out.writefield("icon", icon);

        out.closeblock();
    }

    public String getInterpreter() {
        return interpreter;
    }

    public void setInterpreter(String inter) {
        interpreter = inter;
    }

    void gdel(boolean frdetail, vqos out) throws IOException {

        Admin.gstart(confdeltitle, out);

        out.writeln(confdelmsg1 + key + confdelmsg2);

        out.writeln("<form method=post action=admin>");

        out.writeln("<input name=action type=HIDDEN value=confdelmimetype>");
        out.writeln("<input name=mime type=HIDDEN value=" + html.rquote(key) + ">");

        // if the rest of the form is here, keep it that way
        if (frdetail) {
            out.writeln("<input name=frdetail type=HIDDEN value=>");
        }

        // two buttons: cancel and delete
        out.writeln("<center><table border=2><tr>");
        out.writeln("<td><input name=button type=SUBMIT value=Cancel></td>");
        out.writeln("<td><input name=button type=SUBMIT value=Delete></td>");
        out.writeln("</table></center></form>");

        Admin.gmiddle(out);
        Admin.gend(out);
    }

/**
 * pass each configurable string to the counter
 *
 */
static void vc(count obj) {

    obj.update(dupmsg);
    obj.update(badmsg);
    obj.update(confdeltitle);
    obj.update(confdelmsg1);
    obj.update(confdelmsg2);
    obj.update(helplink);
}

/**
 * get the file extension of this filetype
 *
 */

public String getExt() {
    return key;
}

/**
 * set the file extension of this filetype
 *
 * @param e file extension of this filetype
 */

public void setExt(String e) {
    key = e;
}
}
