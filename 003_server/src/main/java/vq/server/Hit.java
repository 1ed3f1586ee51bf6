/*
 * Counts hits for one key and, in its referers list, one Hit per referring key, and writes both as
 * an admin HTML page showing the count and a referer table. The static rc, sc and vc methods
 * handle the three page texts that every Hit shares: rc replaces them from a name/value stream, sc
 * writes them back and vc passes each one to a count.
 */
package vq.server;

import java.io.IOException;

import vq.utils.klentry;
import vq.utils.kllist;
import vq.utils.vqis;
import vq.utils.vqos;

/**
 * The hit count of one file (the key), with its referers, each a Hit keyed by the referring URL.
 */
public class Hit extends klentry{
    private static String refererstitle="Referers";
    private static String noreferersmsg="No referers have been recorded for this file.";
    private static String helplink="/vq/server/docs/other/logs.html#referers";

    /**
     * Hits.registerHit and registerReferer raise this count, and Hits.open loads it from the
     * counts file; a referer entry uses it for the hits that came from that referer.
     */
    int hitcount=0;
    kllist referers=new kllist();
    Hit(String key){
        super(key);
        }
    void glist(HttpServer s,vqos out) throws IOException{
        Admin.gstart(s.desc+": "+key,out);
        out.writeln("<p>Hits: "+hitcount+"</p>");
        Hit r=(Hit)referers.first();
        // An empty referers list gets the message instead of an empty table.
        if(r==null)out.writeln("<p>"+noreferersmsg+"</p>");
        else{
            out.writeln("<center><table border=2>");
            out.writeln("<tr><td><b>"+refererstitle+"</b></td><td align=right><b>Hits</b></td></tr>");
            for(;r!=null;r=(Hit)r.next())
                out.writeln("<tr><td>"+r.key+"</td><td align=right>"+r.hitcount+"</td></tr>");
            out.writeln("</table></center>");
            }
        Admin.gmiddle(out);
        Admin.ghelpbutton(helplink,out);
        out.writeln("<br>");
        Admin.gserversbutton(out);
        s.gbuttons(out);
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
     * Reads names until readname gives null; an unknown name still has its value read, so the next
     * readname starts at a name.
     */
    static void rc(vqis in) throws IOException{
        for(String n=in.readname();n!=null;n=in.readname()){
            if(n.equals("refererstitle"))refererstitle=in.readvalue();
            else if(n.equals("noreferersmsg"))noreferersmsg=in.readvalue();
            else if(n.equals("helplink"))helplink=in.readvalue();
            else in.readvalue();
            }
        }
    static void sc(vqos out) throws IOException{
        out.openblock("hit");
        out.writefield("refererstitle",refererstitle);
        out.writefield("noreferersmsg",noreferersmsg);
        out.writefield("helplink",helplink);
        out.closeblock();
        }
    static void vc(count c){
        c.update(refererstitle);
        c.update(noreferersmsg);
        c.update(helplink);
        }
    }
