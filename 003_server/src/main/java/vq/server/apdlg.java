/*
 * Modal dialog asking for a new administration server port, with a text field and Ok and Cancel
 * buttons; gui builds it once, then refills the field with the current port and shows it again
 * each time.
 */
package vq.server;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;

class apdlg extends Dialog {

   Frame parent;
   Label legend;
   TextField field;
   Button okbutton;
   Button cancelbutton;

   apdlg(Frame parent, String message) {
      super(parent, message, false);
      setModal(true);
         this.parent = parent;
      setLayout(new GridLayout(2, 1));

      Container top = new Panel();
         add(top);
      legend = new Label("Administration server port:");
         top.add(legend);
      field = new TextField(6);
         top.add(field);

      Container bottom = new Panel();
         add(bottom);
      okbutton = new Button("Ok");
         bottom.add(okbutton);
      cancelbutton = new Button("Cancel");
         bottom.add(cancelbutton);

      pack();

   }

   public boolean action(Event event, Object eventarg) {
      // Ok, or Enter in the field, applies the number: text that fails to parse is dropped
      // silently, and setPort runs only for a different port. Any other action, Cancel included,
      // just hides the dialog.
      if (event.target == okbutton || event.target instanceof TextField) {
         try {
            int n = Integer.parseInt(field.getText());
            if (console.adminserver.port != n)
               console.adminserver.setPort(n);
         } catch (Exception e) { }
      }
      hide();
      return true;
   }

}
