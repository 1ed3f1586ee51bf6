package com.pelviza.pam.servlets;

/**
 * Test-mode codes of a serial channel. Bits 1 to 3 hold the test; bit 0 does not name one.
 */
public class SerialTestChannelMode {
	private static final int TEST_MASK = 0xe;
	private static final int INTERNAL_TEST = 2;
	private static final int SEND_TEST_DATA = 8;

	public static boolean isTestMode(int mode) {
		return((mode & TEST_MASK) != 0);
	}

	public static String convertModeToString(int mode) {
		switch(mode & TEST_MASK) {
			case INTERNAL_TEST:
				return("Internal Test");
			case SEND_TEST_DATA:
				return("Sending Test Data");
			default:
				return("Test");
		}
	}
}
