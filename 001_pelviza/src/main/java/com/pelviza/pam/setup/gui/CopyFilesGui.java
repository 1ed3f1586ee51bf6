/*
 * A TextGui page whose title label reads "Copying files".
 */
package com.pelviza.pam.setup.gui;

public class CopyFilesGui extends TextGui {

	public CopyFilesGui() {
		super("Copying files");
	}
}
