// Stand-in for the setup host's output: console lines, or dialogs in window mode.
package com.pelviza.setup;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Shows messages: printed on standard output, or, once setOutput chose any kind but 0 and a
 * dialog parent is set, in a modal dialog over that frame.
 */
public class Output {

	private static int kind = 0;
	private static String title = "";
	private static MainFrame parent = null;

	public static void setOutput(int k) {
		kind = k;
	}

	public static void setOutputTitle(String t) {
		title = t;
	}

	public static void setDialogParent(MainFrame frame) {
		parent = frame;
	}

	public static void message(String msg) {
		if (kind == 0 || parent == null) {
			System.out.println(msg);
			return;
		}
		final Dialog d = new Dialog(parent, title, true);
		d.add(new Label(msg), BorderLayout.CENTER);
		Button ok = new Button("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				d.dispose();
			}
		});
		d.add(ok, BorderLayout.SOUTH);
		d.pack();
		d.setLocationRelativeTo(parent);
		d.setVisible(true);
	}
}
