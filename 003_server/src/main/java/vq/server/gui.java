/*
 * Builds the server window, with three menus. File holds Shutdown, which clears console.running;
 * Settings holds a checkbox that flips console.guishowhits; Servers holds one checkbox per
 * HttpServer plus an item that opens apdlg. Each server checkbox is stored in that server's
 * menuitem field and has the server as its listener, so its toggling is handled there, not here.
 * Text rows go into a list through addline and are trimmed by prune; both lock the window.
 */
package vq.server;

import java.awt.BorderLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class gui extends Frame implements ActionListener, ItemListener {
   static String changeapitemstr = "Change administration server port...";
   Menu settingsmenu;
   Menu serversmenu;
   CheckboxMenuItem guihits;
   MenuItem changeap;
   List list;
   Label statusbar;
   /**
    * Kept equal to the list's row count, since addline uses lines-1 as the index of the newest
    * row.
    */
   int lines = 0;
   apdlg apdlg = null;

   synchronized void prune() {
      // With 130 rows this deletes the 30 oldest, from the top.
      while (lines>100) {
         list.delItem(0);
         lines--;
      }
   }

   public gui() {
      setSize(400, 200);
      setTitle(console.appnametext);
      this.setLayout(new BorderLayout());

      MenuBar menubar = new MenuBar();
      Menu filemenu = new Menu("File");
      MenuItem shutdownitem = new MenuItem("Shutdown");
      shutdownitem.addActionListener(this);
      filemenu.add(shutdownitem);
      menubar.add(filemenu);

      settingsmenu = new Menu("Settings");
      guihits = new CheckboxMenuItem("Display hits", console.guishowhits);
      guihits.addItemListener(this);
      settingsmenu.add(guihits);
      menubar.add(settingsmenu);

      serversmenu = new Menu("Servers");
      HttpServer httpserver = (HttpServer)console.servers.first();
      while (httpserver != null) {
         httpserver.menuitem = new CheckboxMenuItem(httpserver.menuitemtext(), httpserver.running);
         httpserver.menuitem.addItemListener(httpserver);
         serversmenu.add(httpserver.menuitem);
         httpserver = (HttpServer)httpserver.next();
      }
      serversmenu.addSeparator();
      changeap = new MenuItem(changeapitemstr);
      changeap.addActionListener(this);
      serversmenu.add(changeap);
      menubar.add(serversmenu);

      setMenuBar(menubar);
      list = new List();
      list.setFont(new Font("Courier", Font.PLAIN, 12));
      this.add("Center", list);
      statusbar = new Label("http://" + console.domain);
      statusbar.setBackground(Color.lightGray);
      this.add("South", statusbar);
      show();
   }

   public void itemStateChanged(ItemEvent e) {
      String s = e.getItem().toString();
      // The flag is flipped rather than read from the checkbox, which keeps the two matching only
      // because guihits starts from console.guishowhits.
      if (s.equals("Display hits")) {
         console.guishowhits = !console.guishowhits;
         console.changed = true;
      }
   }

   public void actionPerformed(ActionEvent e) {
      String s = e.getActionCommand();
      if (s.equals("Shutdown")) {
         console.running = false;
      } else if (s.equals(changeapitemstr)) {
            if (apdlg == null)
               apdlg = new apdlg(this, "Change adminstration server port");
            // The field is reset to the current port before each showing, so text left by a
            // cancelled edit is discarded.
            apdlg.field.setText(String.valueOf(console.adminserver.port));
            apdlg.show();
      }
   }

   public boolean handleEvent(Event event) {
      // On WINDOW_DESTROY, closing the window stops the application just as Shutdown
      // does.
      if (event.id == Event.WINDOW_DESTROY)
         console.running = false;
      return super.handleEvent(event);
   }

   synchronized void addline(String line) {
      list.add(line);
      lines++;
      // The newest line is selected and scrolled into view.
      list.select(lines-1);
      list.makeVisible(lines-1);
   }

}
