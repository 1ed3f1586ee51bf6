package vq.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

import vq.utils.klentry;
import vq.utils.koentry;
import vq.utils.kolist;

// session values are kept in memory and swapped out to vq/server/sessions/<id>
class session extends klentry implements HttpSession{
/**
 * Both times are milliseconds since the epoch, and lastaccess starts equal to created.
 */
long created=System.currentTimeMillis(),lastaccess=created; // "long" = java.Date.getTime()
kolist data                  =new kolist();
boolean isnew                =true;
boolean saved                ;           // if session save was once executed
boolean changed              =true;      // true saves for restart the session objects


public String getId(){return key;}
  
/**
 * The file exists only if save ran at least once, so it is deleted only then.
 */
public synchronized void kill(){
  // session WAS closed correctly and has to be removed from the filesystem.
  if (saved) new File("vq/server/sessions/"+key).delete();
  // A failure while clearing the values is only logged; data is set to null regardless.
  try {data.kill();} catch(Exception e){console.display("Session.kill() "+key+": "+e);}
  data=null;
  }
/**
 * The session leaves the session table before its values are discarded.
 */
public synchronized void invalidate(){console.sessions.remove(this);kill();}
public  synchronized void putValue (String key,Object val){
  // The values may have been swapped to disk by trim, so they are reloaded before use.
  restore(); koentry en=(koentry)data.get(key);
  // An existing key keeps its entry and only gets the new value, so keys never repeat.
  if (en==null) {
	en=new koentry(key,val); data.add(en);
    }
  else en.object=val;	// object is exchanged...
  try{
    if (Class.forName("javax.servlet.http.HttpSessionBindingListener").isInstance(val)) {
	((HttpSessionBindingListener)val).valueBound(new HttpSessionBindingEvent(this,key));
      }
    }
  catch(Exception e){console.display("session.putValue(): "+e);}
  changed=true;
  }
  
public synchronized Object getValue(String key)  		  // session & httpsession
    {restore(); koentry en=(koentry) data.get(key);
     if (en==null) return null;
     return en.object;         
    }

/**
 * This does nothing while the values are in memory. It reads the layout written by save: created,
 * isnew, the count, then key/value pairs. On any error data stays null.
 */
synchronized void restore()
    {if (data!=null) return; 
     try(FileInputStream fis=new FileInputStream("vq/server/sessions/"+key)){
         ObjectInputStream ois=new ObjectInputStream(fis);
         created   =ois.readLong(); 
         isnew     =ois.readBoolean();
         int len  =ois.readInt();
         data  =new kolist();
         // The read order must match the write order in save.
         for (int i=0;i<len;i++) data.addData((String)ois.readObject(),ois.readObject()); 
         ois.close();
         }
     catch(Exception e){console.display("session.restore(): "+key+": "+e);data=null;}
    }
      
/**
 * The values are written to disk only if they changed since the last save, then freed from memory
 * unless that save failed; restore brings them back on the next access.
 */
synchronized void trim(){
  if (data==null) return;
  if (changed) save();
  if (changed) return;
  // session objects can now be recreated from the filesystem
  data.kill(); data=null;
  }
public synchronized long getCreationTime(){restore();return created;}
/**
 * Unlike the other getters this does not restore, because lastaccess never leaves memory.
 */
public long getLastAccessedTime() throws IllegalStateException {return lastaccess;}
public synchronized void removeValue(String key){
  restore(); koentry en=(koentry)data.get(key);
  if (en!=null){
    data.remove(en);
    try{
      if (Class.forName("javax.servlet.http.HttpSessionBindingListener").isInstance(en.object)){
        ((HttpSessionBindingListener)en.object).valueUnbound(new HttpSessionBindingEvent(this,key));
        }
      }
      catch(Exception e){console.display("session.removevalue: "+e);}
    changed=true;
    }
  }
/**
 * The data goes to "<id>.new" first, and the old file is replaced only after the new one is
 * complete.
 */
synchronized void save(){
  FileOutputStream fos=null;
  try{
    saved=true; changed=false;
    String sname ="vq/server/sessions/"+key;
    File ofile =new File(sname);
    File nfile  =new File(sname+".new");
    fos=new FileOutputStream(nfile);
    ObjectOutputStream oos=new ObjectOutputStream(fos);
    // If this field order changes, restore must change with it.
    oos.writeLong(created); oos.writeBoolean(isnew);
    oos.writeInt(data.count());
    for (koentry en=(koentry)data.first();
          en!=null;
          en=(koentry)en.next()) 
         {oos.writeObject(en.key);oos.writeObject(en.object);}
    oos.flush(); oos.close(); fos.close();
    ofile.delete(); nfile.renameTo(ofile); 
    }
  catch(Exception e){
    changed=true; console.display("session.save(): "+key+": "+e); // a later save tries again
    try{if (fos!=null) fos.close();} catch(Exception x){}
    }
  }
/**
 * Names come back in list order; a session with no values gives an empty array.
 */
public synchronized String[] getValueNames()
     {restore(); 
      String[] names=new String[data.count()]; int i=0;
      for (klentry en=data.first(); en!=null; en=en.next(),i++) names[i]=en.key;
      return names;
     }
public synchronized boolean isNew(){restore(); return isnew;}
public HttpSessionContext getSessionContext() {return console.sessions;}
public Object getAttribute(String name){return getValue(name);}
public Enumeration getAttributeNames(){
  String[] names=getValueNames(); Vector v=new Vector();
  for (int i=0;i<names.length;i++) v.addElement(names[i]);
  return v.elements();
  }
public void removeAttribute(String name){removeValue(name);}
public void setAttribute(String name,Object val){putValue(name,val);}
/**
 * The timeout is the server's session timeout (minutes); a single session keeps no other.
 */
public int getMaxInactiveInterval(){return (int)console.sessiontimeout*60;}
public void setMaxInactiveInterval(int interval){}
}
