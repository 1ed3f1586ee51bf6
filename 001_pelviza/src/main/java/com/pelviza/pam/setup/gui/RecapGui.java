/*
 * A TextGui page whose title label reads "Summary".
 */
package com.pelviza.pam.setup.gui;

public class RecapGui extends TextGui {

	public RecapGui() {
		super("Summary");
	}
}
