/*
 * A status panel with one label whose text can be replaced.
 */
package com.pelviza.pam.setup.gui;

import java.awt.Label;
import java.awt.Panel;

public class ConfigureServerGui extends Panel {

	private Label statusLabel = new Label("Configuring server...");

	public ConfigureServerGui() {
		add(statusLabel);
	}

	public void setStatusLabelText(String text) {
		statusLabel.setText(text);
		// Lays the panel out again so the label fits its new text.
		validate();
	}
}
