/*
 * Percent-encodes and decodes strings in UTF-8; a null input returns null.
 */
package com.prinero.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * 与JavaScript的encodeURIComponent/decodeURIComponent结果一致的编码工具
 */
public class CodeUtils {

	public static String encodeURIComponent(String str) {
		if (str == null) {
			return null;
		}
		// Form encoding turns a space into +, so + becomes %20 and !'()~ are unescaped again: "a
		// b!" gives "a%20b!".
		return URLEncoder.encode(str, StandardCharsets.UTF_8).replace("+", "%20").replace("%21", "!")
				.replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
	}

	public static String decodeURIComponent(String str) {
		if (str == null) {
			return null;
		}
		// Escaping + first keeps a literal plus from decoding to a space.
		return URLDecoder.decode(str.replace("+", "%2B"), StandardCharsets.UTF_8);
	}
}
