/*
 * Encrypts and decrypts strings with DES, writing ciphertext as lowercase hex and caching one
 * Cipher per key string for each direction in static maps. The default key and the port key both
 * append the current date as text: enckey is fixed when the class loads, while the port key is
 * rebuilt on each call, so port text decodes only under a key built on the same day. Also offers a
 * digit-to-letter mapping and a hex form with shifted bytes.
 */
package com.prinero.util;

import java.security.SecureRandom;
import java.sql.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * 加密工具类，提供加密和解密功能
 */
public class EncUtils {
	private static Map<String, Cipher> enciphers = new HashMap<String, Cipher>();

	private static Map<String, Cipher> deciphers = new HashMap<String, Cipher>();

	private static String enckey = "~!@`12sklM3&*.xlK3~2*6k /.!2l "
			+ new Date(System.currentTimeMillis()).toString();

	public static String normalkey = "7@#`2(&$@Qqw1@";

	/**
	 * 获取解密对象
	 * 
	 * @return
	 */
	private static synchronized Cipher getDCipher(String keystr) {
		// Cached per key string. DESKeySpec takes the first 8 bytes of the key's default-charset
		// bytes and fails on fewer, which surfaces as the RuntimeException below. In this class
		// the cipher is used only by the synchronized encodeNormal and decodeNormal.
		Cipher cipher = deciphers.get(keystr);
		if (cipher != null) {
			return cipher;
		}
		try {
			byte[] rawKey = keystr.getBytes();
			DESKeySpec dks = new DESKeySpec(rawKey);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key = keyFactory.generateSecret(dks);
			cipher = Cipher.getInstance("DES");
			SecureRandom sr = new SecureRandom();

			cipher.init(Cipher.DECRYPT_MODE, key, sr);
			deciphers.put(keystr, cipher);
			return cipher;
		} catch (Exception e) {
			throw new RuntimeException("构建解密对象失败!", e);
		}
	}

	/**
	 * 初始化加密对象
	 */
	private static synchronized Cipher getECipher(String keystr) {
		// Built the same way as in getDCipher but in encrypt mode, and cached separately in
		// enciphers.
		Cipher ecipher = enciphers.get(keystr);
		if (ecipher != null) {
			return ecipher;
		}
		try {
			SecureRandom sr = new SecureRandom();
			byte[] rawKey = keystr.getBytes();
			DESKeySpec dks = new DESKeySpec(rawKey);
			String algorithm = "DES";
			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance(algorithm);
			SecretKey key = keyFactory.generateSecret(dks);
			ecipher = Cipher.getInstance(algorithm);
			ecipher.init(Cipher.ENCRYPT_MODE, key, sr);
			enciphers.put(keystr, ecipher);
			return ecipher;
		} catch (Exception e) {
			throw new RuntimeException("初始化加密对象失败!", e);
		}

	}

	/**
	 * Null or empty input is returned unchanged; otherwise the default-charset bytes are encrypted
	 * and each ciphertext byte becomes two hex characters.
	 */
	public static synchronized String encodeNormal(String content, String enckey) {
		if (content == null || content.equals("")) {
			return content;
		}
		try {
			return new String(Hex.encodeHex(getECipher(enckey).doFinal(
					content.getBytes())));
		} catch (Exception e) {
			throw new RuntimeException("执行加密失败!", e);
		}
	}

	/**
	 * Reverses encodeNormal: hex-decodes, decrypts under the same key string and builds a String
	 * with the default charset; malformed hex or a failed decryption is rethrown unchecked.
	 */
	public static synchronized String decodeNormal(String content, String enckey) {
		if (content == null || content.equals("")) {
			return content;
		}
		try {
			return new String(getDCipher(enckey).doFinal(
					Hex.decodeHex(content.toCharArray())));
		} catch (Exception e) {
			throw new RuntimeException("执行解密失败!", e);
		}
	}

	/**
	 * 获得受保护的URL(使用指定秘钥加密)
	 * 
	 * @param url
	 * @param enckey
	 * @return
	 */
	public static String encodeUrlNormal(String url, String enckey) {
		// Only the text after the first ? is encrypted and replaced by a single encstr parameter,
		// e.g. page?a=1&b=2 becomes page?encstr= followed by the hex of a=1&b=2.
		if (url == null || url.trim().equals("") || url.indexOf("?") < 0) {
			return url;
		}
		String fstr = url.substring(0, url.indexOf('?'));
		// 从传入的URL参数中获取query String
		String lstr = url.substring(url.indexOf('?') + 1);
		lstr = "encstr=" + encodeNormal(lstr, enckey);
		url = fstr + "?" + lstr;
		return url;
	}

	/**
	 * 执行加密
	 * 
	 * @param content
	 * @return
	 */
	public static String encode(String content) {
		return encodeNormal(content, enckey);
	}

	/**
	 * 执行解密
	 * 
	 * @param content
	 * @return
	 */
	public static String decode(String content) {
		return decodeNormal(content, enckey);
	}

	/**
	 * 获得受保护的URL
	 * 
	 * @param url
	 * @return
	 */
	public static String encodeUrl(String url) {
		return encodeUrlNormal(url, enckey);
	}

	/**
	 * 数字转换为字符
	 * 
	 * @param num
	 * @return
	 */
	public static String toChar(Long num) {
		// Maps each decimal digit to a letter, 0 to a through 9 to j, so 305 becomes dag; a minus
		// sign maps to ^ (97 + 45 - 48 = 94).
		String s = num + "";
		String rstr = "";
		for (int i = 0, len = s.length(); i < len; i++) {
			rstr += (char) (97 + (s.charAt(i) - 48));
		}
		return rstr;
	}

	/**
	 * 字符转换为数字
	 * 
	 * @param str
	 * @return
	 */
	public static Long toLong(String str) {
		// Inverse of toChar: each letter's offset from a is appended as text, so dag gives "305"
		// and then 305; leading a's become leading zeros that Long.valueOf drops.
		String s = "";
		for (int i = 0, len = str.length(); i < len; i++) {
			s += (str.charAt(i) - 97);
		}
		return Long.valueOf(s);
	}

	/**
	 * 获取端口加密的秘钥
	 * 
	 * @return
	 */
	private static String getPortKey() {
		// Rebuilt on every call, so the key follows the current day.
		return normalkey + new Date(System.currentTimeMillis());
	}

	/**
	 * URL传输参数加密
	 * 
	 * @param content
	 * @return
	 */
	public static String encodePort(String content) {
		return encodeNormal(content, getPortKey());
	}

	/**
	 * URL传输参数解密
	 * 
	 * @param content
	 * @return
	 */
	public static String decodePort(String content) {
		return decodeNormal(content, getPortKey());
	}

	/**
	 * 产生端口调用的URL
	 * 
	 * @param cmd
	 * @param queryString
	 * @return
	 */
	public static String generatePortUrl(String cmd, String queryString) {
		// Joins cmd and queryString with a colon and encrypts the result under the port key, e.g.
		// open and id=1 encrypt the text open:id=1.
		return encodePort(cmd + ":" + queryString);
	}

	/**
	 * Hex加密
	 * 
	 * @param s
	 * @return
	 */
	public static String encodeHex(String s) {
		// Each byte of 2 or more is lowered by 1 before hex encoding, so "b" (0x62) becomes 61;
		// smaller and negative bytes stay as they are.
		byte[] bts = s.getBytes();
		int t = 0;
		for (byte num : bts) {
			if (num >= 2) {
				num--;
				bts[t] = num;
			}
			t++;
		}
		char[] chs = Hex.encodeHex(bts);
		return new String(chs);
	}

	/**
	 * HEX解密
	 * 
	 * @param s
	 * @return
	 */
	public static String decodeHex(String s) {
		// Hex-decodes and then raises each positive byte by 1, so 61 gives "b" again; zero and
		// negative bytes stay unchanged.
		try {
			byte[] bts = Hex.decodeHex(s.toCharArray());
			int t = 0;
			for (byte num : bts) {
				if (num > 0) {
					num++;
					bts[t] = num;
				}
				t++;
			}
			return new String(bts);
		} catch (Exception e) {
			throw new RuntimeException("解密失败!", e);
		}
	}
}
