/*
 * Base server entry holding a description, a port, and running and saved flags, with a menu
 * checkbox that turns the server on or off. Most hooks here do nothing. setPort and
 * updateSavedStatus act through console: setPort re-sorts the server list, and both set
 * console.changed.
 */
package vq.server;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import vq.utils.klentry;
import vq.utils.vqos;

public class Server extends klentry implements ItemListener
{
String desc="New server";
int port=85;
boolean savedstat=true;
int fbp=-1;
boolean running=false;
CheckboxMenuItem menuitem=null;

public void kill()
{
super.kill();
desc=null;
}

public void stop(){}

public boolean getSavedStatus()
{
return savedstat;
}

public void setSavedStatus(boolean status)
{
savedstat=status;
}

void gconfirmdel(vqos os)throws IOException{}

Server()
{
// The key starts null, and Servers.add assigns one through setkey.
super(null);
}

public void itemStateChanged(ItemEvent ie)
{
// The menu checkbox calls turnoff() while running and turnon() otherwise.
if(running == true)turnoff();
else turnon();
}

void gadmin(vqos os)throws IOException{}

void turnon(){}

String menuitemtext()
{
return desc+": "+port;
}

public void resetLogs(String suffix){}

void dispthreads(){}

void hadmin(HttpServletRequest req,vqos os)throws IOException{}

void setmenuitemtext()
{
// menuitem is set only by Servers.add when a GUI exists. The label reads desc: port, for example
// New server: 85.
menuitem.setLabel(menuitemtext());
}

public void start(){}

void turnoff(){}

public boolean getStatus(){return running;}

public void updateSavedStatus()
{
// savedstat follows running, and console.changed is set only when the two differed.
if(savedstat != running)
{
savedstat=running;
console.changed=true;
}
}

public String getName()
{
return desc;
}

public void setName(String name)
{
long now=System.currentTimeMillis();
// The name changes only while console.ld.ad is greater than the current millisecond time;
// otherwise the call does nothing.
if(console.ld.ad > now)desc=name;
}

void disconnectAll(handler keep){}

public void periodic(long now){}

public void init(){}

public int getPort()
{
return port;
}

public void setPort(int newport)
{
boolean wasrunning=running;
// turnoff() runs before the port changes and turnon() after, and only if the server was running.
if(running == true)turnoff();
port=newport;
if(wasrunning == true)turnon();
// Removing and re-adding the server puts it back in port order in console.servers.
console.servers.remove(this);
console.servers.add(this);
console.changed=true;
}

}
