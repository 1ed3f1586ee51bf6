/*
 * A panel that only shows a fixed message about Unix specific tasks.
 */
package com.pelviza.pam.setup.gui;

import java.awt.Label;
import java.awt.Panel;

public class UnixTasksGui extends Panel {

	public UnixTasksGui() {
		add(new Label("Performing Unix specific tasks..."));
	}
}
