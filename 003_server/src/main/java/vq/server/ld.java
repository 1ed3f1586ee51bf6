/*
 * Turns a record held in fields declared outside this class into and out of three forms. It reads
 * a text string with vqss or name/value pairs from a vqis stream, and save writes it back as a
 * block. gadmin renders it as an HTML admin page whose form posts action=updatereg; the licensee
 * and key entry appear only when console.showreg is set.
 */
package vq.server;

import java.io.IOException;
import java.util.Date;

import vq.utils.vqis;
import vq.utils.vqos;
import vq.utils.vqss;

class ld extends lk {

   /**
    * Target of the help button at the foot of the admin page.
    */
   static String helplink = "/vq/server/docs/other/reg.html";
   
// Constructors -------------------------------------------------------------

   ld() { }

   /**
    * Values are taken by position: two strings after the first readto(':'), two after the second,
    * then nine numbers after the third, in exactly this order. A non-numeric value throws
    * NumberFormatException.
    */
   ld(String disktext) { 
      vqss ss = new vqss(disktext);
      ss.readto(':');
         lf    = ss.readvalue();
         lfa  = ss.readvalue();
      ss.readto(':');
         lt    = ss.readvalue();
         lta  = ss.readvalue();
      ss.readto(':');
         cd    = Long.parseLong(ss.readvalue());
         cc    = Integer.parseInt(ss.readvalue());
         ad    = Long.parseLong(ss.readvalue());
         ed    = Long.parseLong(ss.readvalue());
         d1    = Long.parseLong(ss.readvalue());
         d2    = Long.parseLong(ss.readvalue());
         d3    = Long.parseLong(ss.readvalue());
         d4    = Long.parseLong(ss.readvalue());
         lc    = Integer.parseInt(ss.readvalue());
   }

// From disk ----------------------------------------------------------------

   ld(vqis vq) throws IOException {
      // Here fields may come in any order and absent ones keep their defaults; an unknown name
      // still has its value read so the next name lines up.
      for (String name = vq.readname(); name != null; name = vq.readname()) {
         if (name.equals("lf"))  {  lf = vq.readvalue();  continue;  }
         if (name.equals("lfa")) { lfa = vq.readvalue();  continue;  }
         if (name.equals("lt"))  {  lt = vq.readvalue();  continue;  }
         if (name.equals("lta")) { lta = vq.readvalue();  continue;  }
         if (name.equals("cd"))  { cd = Long.parseLong( vq.readvalue()); continue;  }
         // cc and lc are parsed as long and narrowed to int, so 4294967297 becomes 1 rather than
         // throwing as Integer.parseInt does in the string constructor.
         if (name.equals("cc"))  { cc = (int) Long.parseLong( vq.readvalue()); continue;  }
         if (name.equals("ad"))  { ad = Long.parseLong( vq.readvalue()); continue;  }
         if (name.equals("ed"))  { ed = Long.parseLong( vq.readvalue()); continue;  }
         if (name.equals("d1"))  { d1 = Long.parseLong( vq.readvalue()); continue;  }
         if (name.equals("d2"))  { d2 = Long.parseLong( vq.readvalue()); continue;  }
         if (name.equals("d3"))  { d3 = Long.parseLong( vq.readvalue()); continue;  }
         if (name.equals("d4"))  { d4 = Long.parseLong( vq.readvalue()); continue;  }
         if (name.equals("lc"))  { lc = (int) Long.parseLong( vq.readvalue()); continue;  }
         vq.readvalue();
      }
   }

// Administration ------------------------------------------------------------

   protected void gadmin(vqos vq) throws IOException {
      Admin.gstart("Product information", vq);
      vq.writeln("<form method=post action=/admin>");
      vq.writeln("<input name=action type=HIDDEN value=updatereg>");
      vq.writeln("<center><table border=2>");
      vq.writeln("<tr><td align=right valign=top>Application name</td>");
      vq.write("<td>" + console.appnamehtml + "</td></tr>");
      vq.writeln("<tr><td align=right valign=top>Version</td>");
      vq.write("<td>" + console.version);
      // ad and ed each add at most one line. Long.MAX_VALUE gives the plain label, another
      // positive value is read as epoch milliseconds and shown as an expiry date, and zero or less
      // adds nothing.
      if (ad==Long.MAX_VALUE)
         vq.write("<br>API");
      else if (ad>0)
         vq.write("<br>API evaluation (expires " + console.httpformatter.format(new Date(ad)) + ")");
      if (ed==Long.MAX_VALUE)
         vq.write("<br>Embedable");
      else if (ed>0)
         vq.write("<br>Embedable evaluation (expires " + console.httpformatter.format(new Date(ed)) + ")");
      // Freeware needs both to be exactly 0, so a negative value in either shows no label at all.
      if (ad==0 && ed==0)
         vq.write("<br>Freeware");
      vq.writeln("</tr>");
      vq.writeln("<tr><td align=right valign=top>Distributor</td>");
      vq.write("<td>" + lf + "<br>" + lfa + "</td></tr>");
      // Without showreg the table is closed at once, and the form carries only the hidden action
      // field.
      if (console.showreg) {
         vq.writeln("<tr><td align=right valign=top>Licensee</td>");
         vq.writeln("<td>" + lt + "<br>" + lta + "</td></tr>");
         vq.writeln("<tr><td></td><td></td></tr>");
         vq.writeln("<tr><td align=right valign=top>New registration key</td>");
         vq.writeln("<td><textarea name=regkey width=100% rows=5 nowrap></textarea></td></tr>");
         vq.writeln("<tr><td></td></tr>");
         vq.writeln("</table></center>");
         vq.writeln("<center><table border=2><tr>");
         vq.writeln("<td><input name=button type=RESET value=Reset align=middle>");
         vq.writeln("<td><input name=button type=SUBMIT value=Update align=middle>");
         vq.writeln("</tr></table></center>");
      } else {
         vq.writeln("</tr></table></center>");
      }
      vq.writeln("</form>");
      vq.writeln("<p></p>");
      // The page then ends with the help link and Admin's navigation buttons before gend closes
      // it.
      Admin.gmiddle(vq);
      Admin.ghelpbutton(helplink, vq);
      vq.writeln("<br>");
      Admin.gserversbutton(vq);
      Admin.gusersbutton(vq);
      Admin.gaclsbutton(vq);
      Admin.gmimetypesbutton(vq);
      Admin.gsessionsbutton(vq);
      Admin.gsettingsbutton(vq);
      Admin.gotherbutton(vq);
      vq.writeln("<br>");
      Admin.gvqhomebutton(vq);
      Admin.gend(vq);
   }

// To disk ------------------------------------------------------------------

   void save(vqos vq) throws IOException {
      // Names match those the vqis constructor reads, so a saved block loads back into the same
      // fields; numbers go out as decimal strings.
      vq.openblock("license");
         vq.writefield("lf",  lf);
         vq.writefield("lfa",  lfa);
         vq.writefield("lt",   lt);
         vq.writefield("lta",  lta);
         vq.writefield("cd", String.valueOf(cd));
         vq.writefield("cc", String.valueOf(cc));
         vq.writefield("ad", String.valueOf(ad));
         vq.writefield("ed", String.valueOf(ed));
         vq.writefield("d1", String.valueOf(d1));
         vq.writefield("d2", String.valueOf(d2));
         vq.writefield("d3", String.valueOf(d3));
         vq.writefield("d4", String.valueOf(d4));
         vq.writefield("lc", String.valueOf(lc));
      vq.closeblock();
   }

}
