/*
 * Renders an HTML table summarizing every serial port of one adapter, writing all markup through
 * the PAMSupport helper. A title row and two header rows come first, then one data row per port,
 * read from an AllSerialSummaries snapshot built over the system's connection. Idle ports show
 * blank text and a transparent image instead of counters and signal LEDs. When allowMods is true,
 * each row gains a Reset link that asks for confirmation and a Test or Display Results link.
 */
package com.pelviza.pam.servlets;

/**
 * A class to build Serial Summary Table
 */
public class SerialSummaryTable {

	/**
	 * Confirmation prompt shown before a port's Reset link is followed.
	 */
	private static final String reset_msg=
		"Do you really want to reset this channel?";
	
	public static void Build(PAMSupport out, PAMSystem system, 
		int adapter, boolean allowMods
	) {
		out.table("CELLPADDING=\"3\" CELLSPACING=\"0\" BORDER=\"1\"");

		out.tableRow();
			StringBuffer str = new StringBuffer(64);
			str.append("COLSPAN=\"");
			// The title spans every column: 9 single columns plus 2 flow-control and 3 error
			// sub-columns make 14, and the two action columns raise it to 16.
			str.append(allowMods ? 16 : 14);
			str.append("\" BGCOLOR=\"#cccccc\" ALIGN=\"left\"");
			out.tableData(str.toString());
				out.strong();
					out.text("Serial Summary");
				out.strongEnd();
			out.tableDataEnd();
		out.tableRowEnd();

		out.tableRow();
			out.tableColumnHeading("Port", "ROWSPAN=\"2\"");
			out.tableColumnHeading("State", "ROWSPAN=\"2\"");
			out.tableColumnHeading("Tx Bytes", "ROWSPAN=\"2\"");
			out.tableColumnHeading("Rx Bytes", "ROWSPAN=\"2\"");
			out.tableColumnHeading("RTS", "ROWSPAN=\"2\"");
			out.tableColumnHeading("CTS", "ROWSPAN=\"2\"");
			out.tableColumnHeading("DTR", "ROWSPAN=\"2\"");
			out.tableColumnHeading("DSR", "ROWSPAN=\"2\"");
			out.tableColumnHeading("DCD", "ROWSPAN=\"2\"");
			out.tableColumnHeading("Software Flow Control", "COLSPAN=\"2\"");
			out.tableColumnHeading("Error Counts", "COLSPAN=\"3\"");
			if(allowMods) {
				out.tableColumnHeading("&nbsp;", "ROWSPAN=\"2\"");
				out.tableColumnHeading("&nbsp;", "ROWSPAN=\"2\"");
			}
		out.tableRowEnd();
	
		// This row only fills the five sub-columns under the COLSPAN headings, since the
		// ROWSPAN="2" headings already occupy both rows.
		out.tableRow();
			out.tableColumnHeading("In", null);
			out.tableColumnHeading("Out", null);
			out.tableColumnHeading("Parity", null);
			out.tableColumnHeading("Overrun", null);
			out.tableColumnHeading("Framing", null);
		out.tableRowEnd();
	
		AllSerialSummaries ss = 
			new AllSerialSummaries(system.getConnection(), adapter);
		for(int i = 0; i < ss.getPortCount(); i++) {
			out.tableRow();
				// Ports are numbered from 1 for display, while the links below pass the zero-based
				// index i.
				out.tableCellText(
					String.valueOf(i + 1)
				);
				out.tableCellText(
					ss.getStateString(i)
				);
				// An idle port keeps its cell but shows a non-breaking space, so the row still
				// lines up with the headers.
				out.tableCellText(
					ss.isIdle(i) ? "&nbsp;" 
						: String.valueOf(ss.getTxBytes(i))
				);
				out.tableCellText(
					ss.isIdle(i) ? "&nbsp;" 
						: String.valueOf(ss.getRxBytes(i))
				);
				out.tableCellImage(
					ss.isIdle(i) ? "/Digi/TransparentOneP.gif" 
						: LED.getImageString(ss.getRTS(i))
				);
				out.tableCellImage(
					ss.isIdle(i) ? "/Digi/TransparentOneP.gif" 
						: LED.getImageString(ss.getCTS(i))
				);
				out.tableCellImage(
					ss.isIdle(i) ? "/Digi/TransparentOneP.gif" 
						: LED.getImageString(ss.getDTR(i))
				);
				out.tableCellImage(
					ss.isIdle(i) ? "/Digi/TransparentOneP.gif" 
						: LED.getImageString(ss.getDSR(i))
				);
				out.tableCellImage(
					ss.isIdle(i) ? "/Digi/TransparentOneP.gif" 
						: LED.getImageString(ss.getDCD(i))
				);
				out.tableCellText(
					ss.isIdle(i) ? "&nbsp;" 
						: ss.getInXOnXOffString(i)
				);
				out.tableCellText(
					ss.isIdle(i) ? "&nbsp;" 
						: ss.getOutXOnXOffString(i)
				);
				out.tableCellText(
					ss.isIdle(i) ? "&nbsp;" 
						: String.valueOf(ss.getParityErrors(i))
				);
				out.tableCellText(
					ss.isIdle(i) ? "&nbsp;" 
						: String.valueOf(ss.getOverrunErrors(i))
				);
				out.tableCellText(
					ss.isIdle(i) ? "&nbsp;" 
						: String.valueOf(ss.getFramingErrors(i))
				);
				if(allowMods) {
					// Reset link with display mode 25, naming the port by its zero-based index.
					String cellanchor = new StringBuffer(
						"/PAMain?DisplayMode=")
						.append(25)
						.append("&ResetPortAction=OK")
						.append("&ResetMethod=Serial&ResetIndex=")
						.append(i)
						.toString();
					out.tableCellBoldAnchorWithConfirmation(
						"Reset", cellanchor, reset_msg
					);					
					String celltext = null;
					String testanchor = null;
					int testmode = ss.getTestMode(i);
					if(SerialTestChannelMode.isTestMode(testmode)) {
						// Channel already under test, show results
						celltext = "Display Results";
						str = new StringBuffer(64);
						str.append("/PAMain?DisplayMode=");
						// Masking with 0xe keeps bits 1 to 3, so testmode 9 gives 8 and links mode
						// 29, while testmode 12 gives 12 and links mode 30.
						str.append(
							(testmode & 0xe) 
							== 8 ? 29
							: 30
							);
						str.append("&ViewIndex=");
						str.append(i);
						testanchor = str.toString();
					} else {
						// A port not under test links to display mode 27 instead.
						celltext = "Test";
						str = new StringBuffer(64);
						str.append("/PAMain?DisplayMode=");
						str.append(27);
						str.append("&ViewIndex=");
						str.append(i);
						testanchor = str.toString();
					}
					
					out.tableCellBoldAnchor(celltext, testanchor);
				}
			out.tableRowEnd();
		}
	
		// Closes the table once the loop has written every port.
		out.tableEnd();
	}
}
