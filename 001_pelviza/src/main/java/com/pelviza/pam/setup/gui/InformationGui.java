/*
 * A TextGui page whose title label reads "Information".
 */
package com.pelviza.pam.setup.gui;

public class InformationGui extends TextGui {

	public InformationGui() {
		super("Information");
	}
}
