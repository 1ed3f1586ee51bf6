package com.pelviza.pam.setup.gui;

import java.awt.BorderLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;

/**
 * A page with a title above a read-only text area that lines are added to.
 */
class TextGui extends Panel {

	private TextArea textArea = new TextArea("", 12, 60, TextArea.SCROLLBARS_VERTICAL_ONLY);

	TextGui(String title) {
		super(new BorderLayout());
		textArea.setEditable(false);
		add(new Label(title), BorderLayout.NORTH);
		add(textArea, BorderLayout.CENTER);
	}

	public void addText(String text) {
		textArea.append(text);
	}

	public void resetTextAreaCaret() {
		textArea.setCaretPosition(0);
	}
}
