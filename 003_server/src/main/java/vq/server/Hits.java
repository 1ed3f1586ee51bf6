package vq.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import vq.utils.html;
import vq.utils.kllist;
import vq.utils.vqis;
import vq.utils.vqos;

/**
 * Per-server hit counts, one Hit per requested file, each with the referers counted for it. The
 * counts live in memory while open and are kept in a file named like the logs: a line
 * "count TAB file" per file, then a line "TAB count TAB referer" per referer of that file.
 */
public class Hits extends kllist{
    private static String hitstitle="Hits";
    private static String nohitsmsg="No hits have been counted yet.";
    private static String helplink="/vq/server/docs/other/logs.html#hits";

    String type;int port;
    String fname;
    boolean loghits=false;
    boolean logreferers=false;
    boolean opened=false;
    Hits(String type,int port){
        this.type=type;this.port=port;
        fname=gfname();
        }
    /**
     * Reads the counts back from the file, when hits or referers are counted. A missing file
     * starts from nothing.
     */
    synchronized void open(){
        if(opened||!(loghits||logreferers))return;
        opened=true;
        File f=new File(fname);
        if(!f.exists())return;
        try{
            BufferedReader in=new BufferedReader(new FileReader(f));
            Hit h=null;
            for(String l=in.readLine();l!=null;l=in.readLine()){
                boolean ref=l.startsWith("\t");
                if(ref)l=l.substring(1);
                int t=l.indexOf('\t');
                Hit e=new Hit(l.substring(t+1));
                e.hitcount=Integer.parseInt(l.substring(0,t));
                if(!ref)add(h=e);
                else if(h!=null)h.referers.add(e);
                }
            in.close();
            }
        catch(Exception e){console.display("Error reading "+type+" file for port "+port+": "+e);}
        }
    /**
     * Writes the counts to the file and empties the list.
     */
    synchronized void close(){
        if(!opened)return;
        opened=false;
        try{
            PrintWriter out=new PrintWriter(new FileWriter(fname));
            for(Hit h=(Hit)first();h!=null;h=(Hit)h.next()){
                out.println(h.hitcount+"\t"+h.key);
                for(Hit r=(Hit)h.referers.first();r!=null;r=(Hit)r.next())
                    out.println("\t"+r.hitcount+"\t"+r.key);
                }
            out.close();
            }
        catch(Exception e){console.display("Error writing "+type+" file for port "+port+": "+e);}
        kill();
        }
    /**
     * Moves the current file to getname(fname)+after, so counting starts again from nothing.
     */
    void reset(String after){
        boolean op=opened;
        close();
        try{new File(fname).renameTo(new File(console.getname(fname)+after));}
        catch(Exception e){console.display("Error renaming "+type+" file for port "+port+": "+e);}
        if(op)open();
        }
    void rename(String name){
        boolean op=opened;
        close();
        fname=name;
        if(op)open();
        }
    void changeport(int port){
        boolean op=opened;
        close();
        this.port=port;
        fname=gfname();
        if(op)open();
        }
    /**
     * Same as log.setstatus: k is the wanted state, p says whether to open or close now, and
     * false means it was already so.
     */
    boolean sethitsstatus(boolean k,boolean p){
        if(loghits==k)return(false);
        loghits=k;
        if(p)status();
        return(true);
        }
    boolean setreferersstatus(boolean k,boolean p){
        if(logreferers==k)return(false);
        logreferers=k;
        if(p)status();
        return(true);
        }
    private void status(){
        if(loghits||logreferers)open();
        else close();
        }
    /**
     * While closed, hits are not counted (as a closed log drops its lines).
     */
    synchronized Hit registerHit(String file){
        if(!opened)return(null);
        Hit h=(Hit)get(file);
        if(h==null)add(h=new Hit(file));
        h.hitcount++;
        return(h);
        }
    synchronized void registerReferer(String file,String ref){
        Hit h=registerHit(file);
        if(h==null||ref.equals(""))return;
        Hit r=(Hit)h.referers.get(ref);
        if(r==null)h.referers.add(r=new Hit(ref));
        r.hitcount++;
        }
    /**
     * Type "hits" with port 80 gives vq/server/logs/hits80.log, as log names its files.
     */
    String gfname(){
        return("vq/server/logs/"+type+String.valueOf(port)+".log");
        }
    void glist(HttpServer s,vqos out) throws IOException{
        Admin.gstart(s.desc+": "+hitstitle,out);
        Hit h=(Hit)first();
        if(h==null)out.writeln("<p>"+nohitsmsg+"</p>");
        else{
            out.writeln("<center><table border=2>");
            out.writeln("<tr><td><b>File</b></td><td align=right><b>Hits</b></td></tr>");
            for(;h!=null;h=(Hit)h.next())
                out.writeln("<tr><td>"+html.rlink(h.key,"/admin?server="+s.key+"&hit="+h.key+Admin.getserial())+
                            "</td><td align=right>"+h.hitcount+"</td></tr>");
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
    static void rc(vqis in) throws IOException{
        for(String n=in.readname();n!=null;n=in.readname()){
            if(n.equals("hitstitle"))hitstitle=in.readvalue();
            else if(n.equals("nohitsmsg"))nohitsmsg=in.readvalue();
            else if(n.equals("helplink"))helplink=in.readvalue();
            else in.readvalue();
            }
        }
    static void sc(vqos out) throws IOException{
        out.openblock("hits");
        out.writefield("hitstitle",hitstitle);
        out.writefield("nohitsmsg",nohitsmsg);
        out.writefield("helplink",helplink);
        out.closeblock();
        }
    static void vc(count c){
        c.update(hitstitle);
        c.update(nohitsmsg);
        c.update(helplink);
        }
    }
