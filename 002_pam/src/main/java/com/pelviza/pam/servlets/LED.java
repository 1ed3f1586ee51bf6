package com.pelviza.pam.servlets;

/**
 * Encapsulates LED functionality for the full line of products.
 * 
 */
public class LED
{

	/** State represents an off LED */
	public static final int DEASSERTED = 1;

	/** State represents an on LED */
	public static final int ASSERTED = 2;

	/**
	 * Given a state, return the appropriate LED image as a String.
	 * @param state the LED state (either ASSERTED or DEASSERTED).
	 * @return a file path as a String where a GIF image of the LED can be found.
	 */
	public static String getImageString(int state)
	{
		String str = null;
		
		// The 1 and 2 codes match AllSerialSummaries.SERIAL_FLOW_DEASSERTED and
		// SERIAL_FLOW_ASSERTED.
		switch (state)
		{
			case DEASSERTED:
				str = "/Digi/grayled.gif";
				break;
	
			case ASSERTED:
				str = "/Digi/blueled.gif";
				break;
	
			// Any other state, including 0, shows the red image.
			default:
				str = "/Digi/redled.gif";
		}
		return str;
	}
}
