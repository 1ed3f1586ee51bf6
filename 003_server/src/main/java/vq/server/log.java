/*
 * Buffers lines for one log file, whose name is built from a type and a port, and writes them out
 * when flush runs. Messages queue in list only while a stream is open; flush drains the queue into
 * the file, and close flushes first. rename, changeport and reset close an open file, change its
 * name or move it, and then reopen it, while a log that was closed stays closed.
 */
package vq.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;

import vq.utils.klentry;
import vq.utils.kllist;
import vq.utils.vqos;

class log{
    String type;int port;
    String fname=null;
    /**
     * When false, open does nothing, so no stream exists and append drops every message.
     */
    boolean on=true;
    vqos os=null;
    kllist list=new kllist();
    void rename(String name){
        boolean op=os!=null;
        if(op)close();
        fname=name;
        if(op)open();
        }
    void close(){
        if(os!=null){
            flush();
            try{os.close();}
            catch(Exception e){console.display("Error closing "+type+" log for port "+port+": "+e);}
            os=null;
            }
        }
    void open(){
        if(on){
            try{os=new vqos(fname,true);}
            catch(Exception e){os=null;console.display("Error opening "+type+" log for port "+port+": "+e);}
            }
        }
    void reset(String after){
        boolean op=os!=null;
        if(op)close();
        File f1=new File(fname);
        // The current file is moved to a name made by console.getname from fname plus the suffix
        // in after; reopening then uses fname again.
        File f2=new File(console.getname(fname)+after);
        try{f1.renameTo(f2);}
        catch(Exception e){console.display("Error renaming "+type+" log for port "+port+": "+e);}
        if(op)open();
        }
    log(String type,int port){
        this.type=type;this.port=port;
        fname=gfname();
        }
    void changeport(int port){
        boolean op=os!=null;
        if(op)close();
        this.port=port;
        fname=gfname();
        if(op)open();
        }
    /**
     * k asks for on or off, and p says whether to open or close the file now. Returns false when
     * the state already matched k, and true when it changed.
     */
    boolean setstatus(boolean k,boolean p){
        if(k){
            if(on)return(false);
            on=true;
            if(p)open();
            return(true);
            }
        else{
            if(!on)return(false);
            on=false;
            if(p)close();
            return(true);
            }
        }
    String gfname(){
        return(gbname()+".log");
        }
    void flush(){
        if(os!=null){
            try{
                klentry en;
                // Each entry is removed before its key is written, so if a write throws, the loop
                // stops with that entry lost and the unwritten rest still queued.
                while((en=list.first())!=null){
                    list.remove(en);
                    os.writeln(en.key);
                    en.kill();
                    }
		    }
            catch(Exception e){
                console.display("Error writing to "+type+" log for port "+port+": "+e);
                }
		}
        }
    void append(String mes){
        if(os!=null){
            list.addData(mes);
            }
        }
    /**
     * Queues the reason and the full stack trace of e as one entry. The PrintWriter is closed so
     * that its text reaches bos before bos is read.
     */
    void append(String why,Throwable e){
        if(os!=null){
            ByteArrayOutputStream bos=new ByteArrayOutputStream();
            PrintWriter pw=new PrintWriter(bos);
            e.printStackTrace(pw);
            pw.close();
            list.addData(why+"\n"+bos.toString());
            }
        }
    /**
     * For example, type http and port 8080 give vq/server/logs/http8080, to which gfname adds
     * .log.
     */
    String gbname(){
        return("vq/server/logs/"+type+String.valueOf(port));
        }
	}
