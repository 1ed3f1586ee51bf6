/*
 * Loads classes and resources for the directory or archive named by dname, reading bytes through
 * the shared console.cache and falling back to the system loader. In system mode every call goes
 * straight to the system loader. Otherwise loadClass defines classes from cached entries and
 * records both defined classes and misses in its own kolist, so a name that was defined
 * successfully is not defined again by the same loader.
 */
package vq.server;

import java.io.InputStream;
import java.net.URL;

import vq.utils.koentry;
import vq.utils.kolist;

class loader extends ClassLoader{
    private String dname="";
    /**
     * When true, the loader keeps no class cache and sends every lookup to the system loader.
     */
    private boolean issys=false;
    /**
     * When true, console.cache is searched with the archive name and the entry path as two
     * arguments, not as one joined path.
     */
    private boolean iszip=false;
    public kolist cache;
    /**
     * An existing directory entry yields a file URL on localhost built from dname and the name.
     * Archive mode always gives null, and a missing directory entry falls back to the system
     * resource.
     */
    public URL getResource(String rname){
        CacheEntry cr;
        if(issys)return(ClassLoader.getSystemResource(rname));
        else if(iszip)return(null);
        else{
            cr=(CacheEntry)console.cache.get(dname+'/'+rname);
            if(cr.exists){
                try{
                    return(new URL("file","localhost",dname+'/'+rname));
                    }
                catch(Exception e){
                    console.display("loader.getResource: "+e);
                    return(null);
                    }
                }
            else{
                return(ClassLoader.getSystemResource(rname));
                }
            }
        }
    /**
     * The class cache is created only for non-system loaders, which are the only ones whose
     * loadClass reads it.
     */
    protected loader(String dname,boolean issys,boolean iszip){
        this.dname=dname;
        this.issys=issys;
        this.iszip=iszip;
        if(!this.issys){
            cache=new kolist();
            }
        }
    /**
     * Unlike getResource, archive mode here reads the entry through cr.getInputStream. A missing
     * entry falls back to the system stream, and a failure while opening is shown on the console
     * and gives null.
     */
    public InputStream getResourceAsStream(String name){
        CacheEntry cr;
        if(issys)return(ClassLoader.getSystemResourceAsStream(name));
        else{
            if(iszip){
                cr=(CacheEntry)console.cache.get(dname,name);
                }
            else{
                cr=(CacheEntry)console.cache.get(dname+'/'+name);
                }
            if(cr.exists){
                try{
                    return(cr.getInputStream());
                    }
                catch(Exception e){
                    console.display("loader.getResourceAsStream() ("+dname+"): "+e);
                    return(null);
                    }
                }
            else{
                return(ClassLoader.getSystemResourceAsStream(name));
                }
            }
        }
    protected Class loadClass(String name,boolean resolve)throws ClassNotFoundException{
        Class cl=null;
        koentry ko;
        CacheEntry cr;
        if(issys)cl=findSystemClass(name);
        else{
            // The cache holds both defined classes and misses. A miss is stored with a null object
            // and goes straight to the system loader without looking in cache again.
            ko=(koentry)cache.get(name);
            if(ko!=null){
                cl=(Class)ko.object;
                if(cl==null){
                    cl=findSystemClass(name);
                    }
                }
            else{
                cr=null;
                if(iszip){
                    // A class name maps to its entry path, so vq.server.log becomes
                    // vq/server/log.class, which is then looked up inside the archive.
                    cr=(CacheEntry)console.cache.get(dname,name.replace('.','/')+".class");
                    }
                else{
                    cr=(CacheEntry)console.cache.get(dname+'/'+name.replace('.','/')+".class");
                    }
                if(cr.exists){
                    // Only an existing entry is asked to load its bytes; if cr.data is still null
                    // afterwards, the class is taken from the system loader below.
                    cr.getData();
                    }
                if(cr.data!=null){
                    try{
                        // The first cr.len bytes are defined as the class and stored under its
                        // name, so later calls return the same Class object.
                        cl=defineClass(cr.data,0,(int)cr.len);
                        cache.addData(name,cl);
                        }
                    catch(ClassFormatError e){
                        console.display("Error defining class "+name+": "+e);
                        throw(new ClassNotFoundException(e.toString()));
                        }
                    }
                else{
                    try{
                        cl=findSystemClass(name);
                        }
                    catch(Exception e){
                        cl=null;
                        }
                    // The miss is recorded with a null object even when the system loader found
                    // the class, so the next call for this name goes straight to findSystemClass.
                    ko=new koentry(name,null);
                    cache.add(ko);
                    }
		    }
            }
        // A class found nowhere leaves cl null and ends in a ClassNotFoundException with no
        // message.
        if(resolve&&cl!=null)resolveClass(cl);
        if(cl==null)throw(new ClassNotFoundException());
        return(cl);
        }
	}
