// Stand-in for the setup host's window.
package com.pelviza.setup;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The setup window: one module's panel at a time above the Back, Next and Cancel buttons
 * (buttons 1, 2 and 3).
 */
public class MainFrame extends Frame {

	private Button[] buttons = { new Button("< Back"), new Button("Next >"), new Button("Cancel") };
	private Component page = null;
	private int pressed = 0;

	public MainFrame(String title) {
		super(title);
		Panel bar = new Panel(new FlowLayout(FlowLayout.RIGHT));
		for (int i = 0; i < buttons.length; i++) {
			final int number = i + 1;
			buttons[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					press(number);
				}
			});
			bar.add(buttons[i]);
		}
		add(bar, BorderLayout.SOUTH);
		setSize(560, 400);
		setVisible(true);
	}

	/**
	 * Shows a module's panel in place of the one before; a new page has no button pressed yet.
	 */
	public void display(Component gui) {
		if (page != null)
			remove(page);
		page = gui;
		add(gui, BorderLayout.CENTER);
		validate();
		resetButtonPressed();
	}

	public void enableButton(int button, boolean enable) {
		buttons[button - 1].setEnabled(enable);
	}

	public void setButtonVisible(int button, boolean visible) {
		buttons[button - 1].setVisible(visible);
		validate();
	}

	public void setNextButtonText(String text) {
		buttons[1].setLabel(text);
		validate();
	}

	public synchronized int waitForButtonPress() throws InterruptedException {
		while (pressed == 0)
			wait();
		return pressed;
	}

	public synchronized void resetButtonPressed() {
		pressed = 0;
	}

	public synchronized int getButtonPressed() {
		return pressed;
	}

	public synchronized boolean isCancelled() {
		return pressed == 3;
	}

	private synchronized void press(int button) {
		pressed = button;
		notifyAll();
	}
}
