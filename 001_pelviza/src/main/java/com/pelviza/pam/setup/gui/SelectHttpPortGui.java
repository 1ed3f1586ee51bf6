/*
 * A panel asking for the HTTP port in a six-column text field, which is read and set as raw,
 * unchecked text.
 */
package com.pelviza.pam.setup.gui;

import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;

public class SelectHttpPortGui extends Panel {

	private TextField portField = new TextField(6);

	public SelectHttpPortGui() {
		add(new Label("Enter HTTP Port:"));
		add(portField);
	}

	public String getPortText() {
		return portField.getText();
	}

	public void setPortText(String text) {
		portField.setText(text);
	}
}
