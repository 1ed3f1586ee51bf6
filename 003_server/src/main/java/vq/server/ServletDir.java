/*
 * One source of servlet classes, keyed by path. The empty key is the system source, .zip and .jar
 * keys are archives tracked through console.cache timestamps, and other keys are directories
 * checked through their servlet instances. check reports changes, and renew destroys the matching
 * instances and builds a new loader.
 */
package vq.server;

import vq.utils.klentry;

public class ServletDir extends klentry
{
boolean issys=false;
boolean iszip=false;
long lastmod=0;
public loader loader=null;
private int ni=0;

public void kill()
{
super.kill();
loader=null;
}

synchronized void iic()
{
ni++;
}

synchronized int gic()
{
return ni;
}

synchronized void dic()
{
ni--;
}

ServletDir()
{
}

public ServletDir(String key)
{
if(key == null)key="";
this.key=key;
if(key.equals(""))
issys=true;
else if(key.toLowerCase().endsWith(".zip") || key.toLowerCase().endsWith(".jar"))
{
iszip=true;
// lastmod starts at the cache entry's lm, so check reports only later changes.
lastmod=((CacheEntry)console.cache.get(key)).lm;
}
loader=new loader(this.key,issys,iszip);
}

boolean check()
{
if(issys == true)return false;
else if(iszip)
{
long lm=((CacheEntry)console.cache.get(key)).lm;
if(lm > lastmod)
{
lastmod=lm;
return true;
}
else return false;
}
else
{
ServletInstance si=(ServletInstance)console.Servlets.first();
boolean modified=false;
while(modified == false && si != null)
{
// The scan stops at the first matching instance whose check reports a change.
if(si.dname.equals(key))modified=si.check();
si=(ServletInstance)si.next();
}
return modified;
}
}

void renew()
{
ServletInstance si=(ServletInstance)console.Servlets.first();
ServletInstance next=null;
while(si != null)
{
// next is read before removal so the walk can continue after the current instance is unlinked.
next=(ServletInstance)si.next();
if(si.dname.equals(key))
{
si.destroy();
console.Servlets.remove(si);
}
si=next;
}
loader=new loader(key,issys,iszip);
ni=0;
}

}
