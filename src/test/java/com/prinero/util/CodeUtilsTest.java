/*
 * Checks that encodeURIComponent and decodeURIComponent match JavaScript: !'()*~-_. stay as they
 * are, other characters become UTF-8 percent escapes, + is not decoded as a space, and null gives
 * null.
 */
package com.prinero.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CodeUtilsTest {
	@Test
	public void matchesJavaScript() {
		// encodeURIComponent("a b+c/中?&=!'()*~-_.") in JavaScript
		String js = "a%20b%2Bc%2F%E4%B8%AD%3F%26%3D!'()*~-_.";
		assertEquals(js, CodeUtils.encodeURIComponent("a b+c/中?&=!'()*~-_."));
		assertEquals("a b+c/中?&=!'()*~-_.", CodeUtils.decodeURIComponent(js));
		assertEquals("1+1", CodeUtils.decodeURIComponent("1+1"));
		assertNull(CodeUtils.encodeURIComponent(null));
		assertNull(CodeUtils.decodeURIComponent(null));
	}
}
