/*
 * Writes a path holding a space under a test key in HKEY_CURRENT_USER, reads it back whole through
 * query and queryValue, removes it, and expects null from both.
 */
package com.prinero.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RegisterUtilsTest {
	@Test
	public void addsQueriesAndRemovesThroughReg() {
		String key = "HKEY_CURRENT_USER\\Software\\PrineroTest";
		RegisterUtils.add(key, "Path", "C:\\Program Files\\Prinero");
		assertEquals("C:\\Program Files\\Prinero", RegisterUtils.query(key, "Path"));
		assertEquals("C:\\Program Files\\Prinero", RegisterUtils.queryValue(key, "Path"));
		RegisterUtils.remove(key, "Path");
		assertNull(RegisterUtils.query(key, "Path"));
		assertNull(RegisterUtils.queryValue(key, "Path"));
	}
}
