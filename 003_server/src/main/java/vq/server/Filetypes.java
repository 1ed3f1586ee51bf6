/*
 * Keeps the file types in a list ordered by extension, using the console collator, and serves the
 * admin pages that list, open and delete them. The stream constructor reads one Filetype per name,
 * in one of two block layouts, and add inserts it in order. gadmin renders the table with each
 * type's icon and MIME type, hadmin dispatches a request to one type or to hdel, and hdel removes
 * it. rc, sc and vc handle the five shared page resources.
 */
package vq.server;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import vq.utils.html;
import vq.utils.kllist;
import vq.utils.vqis;
import vq.utils.vqos;

/**
 * all file types, keyed and ordered by file extension
 *
 */

public class Filetypes extends kllist {

    /**
     * Static page resources shared by all file types; rc sets them, sc writes them and vc counts
     * them.
     */
    private static String deleteicon = "/vq/server/icons/cut.gif";
    private static String deletealt = "Delete";
    private static String newicon = "/vq/server/icons/new.gif";
    private static String notfoundmsg = "The file type you selected cannot be found.";
    private static String helplink = "/vq/server/docs/other/mime.html#mimetypes";

    public Filetypes() {
        super();
    }

    /**
     * read the file types from a stream
     *
     * @param sis the stream
     * @param handlerconfig true for the old "mimetypes" block (extension = MIME type),
     *        false for the "filetypes" block (a block of settings per extension)
     * @exception IOException usual IO problems
     */
    Filetypes(vqis sis, boolean handlerconfig) throws IOException {
        // Each name read is an extension; Filetype reads the rest of its entry in the layout that
        // handlerconfig chooses.
        super();
        String s = sis.readname();
        while (s != null) {
            add(new Filetype(s, sis, handlerconfig));
            s = sis.readname();
        }
    }

    public synchronized void add(Filetype ft) {
        // Walks past every type whose key sorts at or before the new key, so equal keys go after
        // existing ones.
        Filetype e = (Filetype) first();
        while (e != null && console.collator.compare(ft.key, e.key) >= 0) {
            e = (Filetype) e.next();
        }
        // If the new key sorts after every key, the type is appended at the end; otherwise it is
        // linked in before the first larger key.
        if (e == null) {
            add(ft, last());
        } else {
            add(ft, e.prev());
        }
    }

    public void save(vqos out) throws IOException {
        // The block is named "filetypes" whichever layout the list was read from.
        out.openblock("filetypes");
        super.save(out);
        out.closeblock();
    }

    protected void gadmin(vqos out) throws IOException {

        Admin.gstart("File types", out);

        out.writeln("<center><table border=2>");
        out.writeln("<tr><td><b>File extension</b></td><td><b>MIME type</b></td>" +
                    "<td align=center><b>Delete</b></td></tr>");
        for (Filetype ft = (Filetype) first(); ft != null; ft = (Filetype) ft.next()) {
            // The first column uses each type's own icon, and its link opens that type's page by
            // extension.
            out.writeln("<tr><td>" + html.rlink(html.rimage(ft.icon, 20, 20, 0) + ft.key,
                        "/admin?mime=" + ft.key + Admin.getserial()) + "</td>");
            // The MIME type is written into the cell as given.
            out.writeln("<td>" + ft.mime + "</td>");
            out.writeln("<td align=center>" + html.rlink(html.rimage(deleteicon, 20, 20, 0, deletealt),
                        "/admin?action=reqdelmimetype&mime=" + ft.key + Admin.getserial()) + "</td></tr>");
        }
        out.writeln("</table></center>");

        Admin.gmiddle(out);
        Admin.ghelpbutton(helplink, out);
        // "newext" is the reserved value that hadmin turns into a blank file type.
        Admin.gbutton(newicon, 20, 20, "New file type", "/admin?mime=newext" + Admin.getserial(), out);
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
     * "newext" gives a new file type that the settings form adds once it is saved
     *
     */
    protected void hadmin(HttpServletRequest sinp, vqos out) throws IOException {

        String action = sinp.getParameter("action");
        String ext = sinp.getParameter("mime");
        Filetype ft;

        if (ext.equals("newext")) {
            // The new type takes "newext" as its extension and an empty second argument; it is not
            // added to the list here.
            ft = new Filetype(ext, "");
        } else {
            ft = (Filetype) get(ext);
        }

        // An unknown extension shows the not-found page, and an unrecognised action shows an error
        // with an empty message.
        if (ft == null) {
            Admin.gerror(notfoundmsg, out);
        } else if (action == null) {
            ft.gadmin(out);
        } else if (action.equals("editmimetype")) {
            ft.hadmin(sinp, out);
        } else if (action.equals("reqdelmimetype")) {
            ft.gdel(false, out);
        } else if (action.equals("confdelmimetype")) {
            hdel(ft, sinp, out);
        } else {
            Admin.gerror("", out);
        }
    }

    /**
     * Handles the delete confirmation form: a missing button is an error, and only Delete removes
     * the type.
     */
    void hdel(Filetype ft, HttpServletRequest sinp, vqos out) throws IOException {

        String button = sinp.getParameter("button");

        if (button == null) {
            Admin.gerror("", out);
        } else if (button.equals("Delete")) {
            // Unlinks the type, calls kill on it and marks the console changed before showing the
            // list again.
            remove(ft);
            ft.kill();
            console.changed = true;
            gadmin(out);
        } else if (sinp.getParameter("frdetail") != null) {
            ft.gadmin(out);
        } else {
            gadmin(out);
        }
    }

    /**
     * Reads resource name and value pairs until the block ends; an unknown name still has its
     * value consumed so the stream stays aligned.
     */
    static void rc(vqis sis) throws IOException {

        String s = sis.readname();

        while (s != null) {

            if (s.equals("deleteicon")) {
                deleteicon = sis.readvalue();
            } else if (s.equals("deletealt")) {
                deletealt = sis.readvalue();
            } else if (s.equals("newicon")) {
                newicon = sis.readvalue();
            } else if (s.equals("notfoundmsg")) {
                notfoundmsg = sis.readvalue();
            } else if (s.equals("helplink")) {
                helplink = sis.readvalue();
            } else {
                sis.readvalue();
            }
            s = sis.readname();
        }
    }

    /**
     * Writes the five resources in the order rc reads them, inside a "filetypes" block, the same
     * name save uses.
     */
    static void sc(vqos cout) throws IOException {

        cout.openblock("filetypes");

        cout.writefield("deleteicon", deleteicon);
        cout.writefield("deletealt", deletealt);
        cout.writefield("newicon", newicon);
        cout.writefield("notfoundmsg", notfoundmsg);
        cout.writefield("helplink", helplink);

        cout.closeblock();
    }

    /**
     * Passes each of the five resource strings to the counter.
     */
    static void vc(count obj) {

        obj.update(deleteicon);
        obj.update(deletealt);
        obj.update(newicon);
        obj.update(notfoundmsg);
        obj.update(helplink);
    }
}
