/*
 * Holds the title, message, icons and help link of the admin page for miscellaneous functions as
 * static settings, and draws that page. rc reads the settings from name and value pairs, sc writes
 * them back as a block named misc, and vc feeds them into a count. gmisc builds the page through
 * Admin helpers: the header and message, then the control centre menu with the Other group
 * expanded, each of whose action links carries the serial from console.getnum.
 */
package vq.server;

import java.io.IOException;

import vq.utils.html;
import vq.utils.vqis;
import vq.utils.vqos;

class misc{
    private static String title="Miscellaneous functions";
    private static String msg=
        "<p>The miscellaneous functions are listed under "+
        "<i>Other</i> in the control centre menu on the "+
        "right-hand side of this page.</p>";
    private static String expandedicon="/vq/server/icons/minus.gif";
    private static String spaceicon="/vq/server/icons/blank.gif";
    private static String savesettingsicon="/vq/server/icons/save.gif";
    private static String resetlogsicon="/vq/server/icons/save.gif";
    private static String disconnectallicon="/vq/server/icons/stop.gif";
    private static String stopservletsicon="/vq/server/icons/stop.gif";
    private static String flushcacheicon="/vq/server/icons/stop.gif";
    private static String showregicon="/vq/server/icons/i.gif";
    private static String helplink="/vq/server/docs/other/control.html#ccmenu";
    /**
     * Reads names until readname returns null. A known name takes the value that follows it, and
     * an unknown name still has its value read, so the next readname starts at a name.
     */
    static void rc(vqis vi)throws IOException{
        String na;
        na=vi.readname();
        while(na!=null){
            if(na.equals("title"))title=vi.readvalue();
            else if(na.equals("msg"))msg=vi.readvalue();
            else if(na.equals("expandedicon"))expandedicon=vi.readvalue();
            else if(na.equals("spaceicon"))spaceicon=vi.readvalue();
            else if(na.equals("savesettingsicon"))savesettingsicon=vi.readvalue();
            else if(na.equals("resetlogsicon"))resetlogsicon=vi.readvalue();
            else if(na.equals("disconnectallicon"))disconnectallicon=vi.readvalue();
            else if(na.equals("stopservletsicon"))stopservletsicon=vi.readvalue();
            else if(na.equals("flushcacheicon"))flushcacheicon=vi.readvalue();
            else if(na.equals("showregicon"))showregicon=vi.readvalue();
            else if(na.equals("helplink"))helplink=vi.readvalue();
            else vi.readvalue();
            na=vi.readname();
            }
        }
    /**
     * The page order matters: gstart and the message come first, gmiddle comes before the menu
     * buttons, and gend comes last to close the page.
     */
    static void gmisc(vqos os)throws IOException{
        Admin.gstart(title,os);
        os.writeln(msg);
        Admin.gmiddle(os);
        Admin.ghelpbutton(helplink,os);
        os.writeln("<br>");
        Admin.gserversbutton(os);
        Admin.gusersbutton(os);
        Admin.gaclsbutton(os);
        Admin.gmimetypesbutton(os);
        Admin.gsessionsbutton(os);
        Admin.gsettingsbutton(os);
        // Only the Other group is drawn expanded, and each of its entries is indented by a 20 by
        // 20 spacer image.
        os.writeln(html.rimage(expandedicon,20,20,0)+"Other<br>");
        os.write(html.rimage(spaceicon,20,20,0));
        // Every action link passes the current serial from console.getnum, and the label of the
        // reset link also shows console.logext().
        Admin.gbutton(showregicon,20,20,"About","/admin?action=showreg&serial="+console.getnum(),os);
        os.write(html.rimage(spaceicon,20,20,0));
        Admin.gbutton(savesettingsicon,20,20,"Save settings","/admin?action=savecfg&serial="+console.getnum(),os);
        os.write(html.rimage(spaceicon,20,20,0));
        Admin.gbutton(resetlogsicon,20,20,"Reset logs ("+console.logext()+")","/admin?action=resetlogs&serial="+console.getnum(),os);
        os.write(html.rimage(spaceicon,20,20,0));
        Admin.gbutton(disconnectallicon,20,20,"Disconnect all","/admin?action=killconnects&serial="+console.getnum(),os);
        os.write(html.rimage(spaceicon,20,20,0));
        Admin.gbutton(stopservletsicon,20,20,"Stop servlets","/admin?action=flushservlets&serial="+console.getnum(),os);
        os.write(html.rimage(spaceicon,20,20,0));
        Admin.gbutton(flushcacheicon,20,20,"Flush cache","/admin?action=flushcache&serial="+console.getnum(),os);
        os.writeln("<br>");
        Admin.gvqhomebutton(os);
        Admin.gend(os);
        }
    /**
     * Writes the same eleven fields that rc reads, so a saved block loads back with the same
     * values.
     */
    static void sc(vqos os)throws IOException{
        os.openblock("misc");
        os.writefield("title",title);
        os.writefield("msg",msg);
        os.writefield("expandedicon",expandedicon);
        os.writefield("spaceicon",spaceicon);
        os.writefield("savesettingsicon",savesettingsicon);
        os.writefield("resetlogsicon",resetlogsicon);
        os.writefield("disconnectallicon",disconnectallicon);
        os.writefield("stopservletsicon",stopservletsicon);
        os.writefield("flushcacheicon",flushcacheicon);
        os.writefield("showregicon",showregicon);
        os.writefield("helplink",helplink);
        os.closeblock();
        }
    /**
     * Feeds nine of the settings into cnt in a fixed order; flushcacheicon and showregicon are not
     * fed in.
     */
    static void vc(count cnt){
        cnt.update(title);cnt.update(msg);cnt.update(expandedicon);cnt.update(spaceicon);
        cnt.update(savesettingsicon);cnt.update(resetlogsicon);
        cnt.update(disconnectallicon);cnt.update(stopservletsicon);
        cnt.update(helplink);
        }
    }
