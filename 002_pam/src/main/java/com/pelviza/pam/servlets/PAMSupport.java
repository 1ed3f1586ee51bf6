/*
 * Prints HTML tags and cells straight to the writer, with no buffering and no escaping.
 */
package com.pelviza.pam.servlets;

import java.io.PrintWriter;

/**
 * Writes the HTML of the PAM pages to a PrintWriter. Attribute arguments are written into the tag
 * as given; null writes none.
 */
public class PAMSupport {
	/**
	 * Every method writes to this writer, so tags appear in call order and each closing call must
	 * match an opening one.
	 */
	private PrintWriter _out;

	public PAMSupport(PrintWriter out) {
		_out = out;
	}

	/**
	 * With attributes "border=1" and name TABLE this prints <TABLE border=1>.
	 */
	private void tag(String name, String attributes) {
		_out.print("<" + name + (attributes != null ? " " + attributes : "") + ">");
	}

	public void text(String text) {
		_out.print(text);
	}

	public void strong() {
		_out.print("<STRONG>");
	}

	public void strongEnd() {
		_out.print("</STRONG>");
	}

	public void table(String attributes) {
		tag("TABLE", attributes);
	}

	public void tableEnd() {
		// Row and table ends add a line break; the other tags stay on one line.
		_out.println("</TABLE>");
	}

	public void tableRow() {
		_out.print("<TR>");
	}

	public void tableRowEnd() {
		_out.println("</TR>");
	}

	public void tableData(String attributes) {
		tag("TD", attributes);
	}

	public void tableDataEnd() {
		_out.print("</TD>");
	}

	public void tableColumnHeading(String text, String attributes) {
		tag("TH", attributes);
		// The heading text, like every text argument here, is written as given, so it may hold
		// markup.
		_out.print(text + "</TH>");
	}

	public void tableCellText(String text) {
		_out.print("<TD>" + text + "</TD>");
	}

	public void tableCellImage(String src) {
		_out.print("<TD><IMG SRC=\"" + src + "\"></TD>");
	}

	public void tableCellBoldAnchor(String text, String href) {
		_out.print("<TD><B><A HREF=\"" + href + "\">" + text + "</A></B></TD>");
	}

	public void tableCellBoldAnchorWithConfirmation(String text, String href, String message) {
		// The message is placed inside single quotes in a JavaScript confirm; returning false
		// cancels the link.
		_out.print("<TD><B><A HREF=\"" + href + "\" onClick=\"return confirm('" + message
			+ "')\">" + text + "</A></B></TD>");
	}
}
