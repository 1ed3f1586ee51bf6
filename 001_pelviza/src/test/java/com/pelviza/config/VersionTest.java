/*
 * Checks that Version prints its dotted text back unchanged, compares the four fields in order,
 * and counts the leading fields two versions share.
 */
package com.pelviza.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionTest {

	@Test
	public void parsesAndPrints() {
		assertEquals("1.3.2.12", new Version("1.3.2.12").toString());
	}

	@Test
	public void comparesFieldByField() {
		Version v = new Version("1.3.2.2");
		assertEquals(0, v.compareTo(new Version("1.3.2.2")));
		// 1 means the argument is the newer version and 2 means it is the older one.
		assertEquals(1, v.compareTo(new Version("2.0.0.0")));
		assertEquals(2, v.compareTo(new Version("1.2.9.9")));
		assertEquals(1, v.compareTo(new Version("1.3.2.10")));
		assertEquals(2, v.compareTo(new Version("1.3.1.5")));
	}

	@Test
	public void countsLeadingEqualFields() {
		Version v = new Version("1.3.2.2");
		// Equal versions give the full field count, 4.
		assertEquals(4, v.differentAt(new Version("1.3.2.2")));
		assertEquals(2, v.differentAt(new Version("1.3.5.2")));
		assertEquals(0, v.differentAt(new Version("2.3.2.2")));
	}
}
