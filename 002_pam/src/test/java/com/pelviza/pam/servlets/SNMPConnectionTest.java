/*
 * Checks that parseString and parseInt fall back to the default when a key, a field or a number is
 * missing.
 */
package com.pelviza.pam.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SNMPConnectionTest {
	private SNMPConnection connection = new SNMPConnection(0);
	private String reply = "NAME=PAM Agent\nCOUNT=3\nROWS=1,2,3;4,5,6\nSTAT_0=2;x;7";

	@Test
	public void fallsBackToTheDefault() {
		// The prefix is the key plus "=", so "NAM" never matches "NAME=".
		assertNull(connection.parseString(reply, "NAM", null));
		assertEquals("-", connection.parseString(null, "NAME", "-"));
		// ROWS splits on ";" into two fields, so index 3 is out of range.
		assertEquals("0", connection.parseString(reply, "ROWS", 3, "0"));
		// Field 2 of STAT_0 is "x", which does not parse as a number, so the default 1 is
		// returned.
		assertEquals(1, connection.parseInt(reply, "STAT_0", 2, "1"));
		assertEquals(0, connection.parseInt(reply, "STAT_1", 1, "0"));
	}
}
