package vq.server;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import vq.utils.vqos;

public class stop{
static int cliap=9090;
static String cliip="127.0.0.1";
static String cliuser=null,clipwd=null;
public static void main(String[] args) throws IOException{
  System.out.println();
  String msg=console.appnametext+" shutdown utility version "+console.version;
  System.out.println(msg);for (int i=0;i<msg.length();i++) System.out.print("="); System.out.println();
  System.out.println();
  System.out.println(console.copyrightmsg);
  System.out.println(console.homepagemsg);
  System.out.println();
  
  // initialisation parameters:
  for (int i=0;i<args.length;i++) {
    // A port that does not parse falls back to 9090.
    if (args[i].startsWith("-ap:"))         try{cliap=Integer.parseInt(args[i].substring(4));}catch(Exception e){cliap=9090;}
    else if (args[i].startsWith("-ip:"))     cliip=args[i].substring(4);
    else if (args[i].startsWith("-user:"))   cliuser=args[i].substring(6);
    else if (args[i].startsWith("-pwd:"))    clipwd=args[i].substring(5);
    }
  
  try{
    InetAddress host = InetAddress.getByName(cliip);
    Socket sock=new Socket(host,cliap);
    vqos os=new vqos( new BufferedOutputStream(sock.getOutputStream()));
    os.write("vqscmd shutdown");
    if (!cliip.equals("127.0.0.1")) os.write("?user="+cliuser+"&pwd="+clipwd);
    os.writeln(); os.flush(); os.close();
    System.out.println("vq.server.stop has sent the shutdown command.");
    }
  catch(Exception e){
    System.out.println("vq.server.stop.main(): "+e);
    }
  }
}
