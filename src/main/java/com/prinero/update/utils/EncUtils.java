/*
 * Encrypts and decrypts text with DES under keys given as strings, carrying ciphertext as
 * lowercase hex, and adds digit-to-letter and byte-shift conversions. Ciphers are built once per
 * key string and cached, and the getters and encode/decode methods all lock the class, so a cached
 * Cipher is never used by two threads at once. The default key is fixed at class load; the port
 * key is rebuilt from today's date on each call.
 */
package com.prinero.update.utils;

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
 * 加解密程序
 */
public class EncUtils {

    private static Map<String, Cipher> enciphers = new HashMap<String, Cipher>();

    private static Map<String, Cipher> deciphers = new HashMap<String, Cipher>();

    private static String enckey = "~!@`12sklM3&*.xlK3~2*6k /.!2l " + new Date(System.currentTimeMillis()).toString();

    public static String normalkey = "7@#`2(&$@Qqw1@";;

    /**
     * Decrypting twin of getECipher. DESKeySpec uses only the first 8 bytes of the key string in
     * the platform charset; a shorter key fails there and is rethrown unchecked.
     */
    private static synchronized Cipher getDCipher(String keystr) {
        Cipher cipher = deciphers.get(keystr);
        if (cipher != null) return cipher;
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
            throw new RuntimeException("\u6784\u5efa\u89e3\u5bc6\u5bf9\u8c61\u5931\u8d25!", e);
        }
    }

    private static synchronized Cipher getECipher(String keystr) {
        Cipher ecipher = enciphers.get(keystr);
        if (ecipher != null) return ecipher;
        try {
            // DES算法要求有一个可信任的随机数源
            SecureRandom sr = new SecureRandom();
            // 从原始密匙数据创建DESKeySpec对象
            byte[] rawKey = keystr.getBytes();
            DESKeySpec dks = new DESKeySpec(rawKey);
            // 创建一个密匙工厂，然后用它把DESKeySpec转换成
            // 一个SecretKey对象
            String algorithm = "DES";
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
            SecretKey key = keyFactory.generateSecret(dks);
            // using DES in ECB mode
            ecipher = Cipher.getInstance(algorithm);
            ecipher.init(Cipher.ENCRYPT_MODE, key, sr);
            enciphers.put(keystr, ecipher);
            return ecipher;
        } catch (Exception e) {
            throw new RuntimeException("\u521d\u59cb\u5316\u52a0\u5bc6\u5bf9\u8c61\u5931\u8d25!", e);
        }
    }

    /**
     * Null or empty content returns as is. Otherwise the platform-charset bytes are encrypted and
     * padded to 8-byte blocks by the default transformation, so a 5-byte input gives 8 bytes, 16
     * hex characters.
     */
    public static synchronized String encodeNormal(String content, String enckey) {
        if (content == null || content.equals("")) return content;
        try {
            return new String(Hex.encodeHex(getECipher(enckey).doFinal(content.getBytes())));
        } catch (Exception e) {
            throw new RuntimeException("\u6267\u884c\u52a0\u5bc6\u5931\u8d25!", e);
        }
    }

    /**
     * Expects hex from encodeNormal under the same key; non-hex or odd-length input, or padding
     * that fails under this key, is rethrown unchecked.
     */
    public static synchronized String decodeNormal(String content, String enckey) {
        if (content == null || content.equals("")) return content;
        try {
            return new String(getDCipher(enckey).doFinal(Hex.decodeHex(content.toCharArray())));
        } catch (Exception e) {
            throw new RuntimeException("\u6267\u884c\u89e3\u5bc6\u5931\u8d25!", e);
        }
    }

    /**
     * Only the query is encrypted: everything after the first ? becomes one encstr parameter, e.g.
     * a.jsp?x=1 becomes a.jsp?encstr= plus the hex of x=1; null, blank or ?-less URLs return
     * unchanged.
     */
    public static String encodeUrlNormal(String url, String enckey) {
        if (url == null || url.trim().equals("") || url.indexOf("?") < 0) return url;
        String fstr = url.substring(0, url.indexOf('?'));
        String lstr = url.substring(url.indexOf('?') + 1);
        lstr = "encstr=" + encodeNormal(lstr, enckey);
        url = fstr + "?" + lstr;
        return url;
    }

    public static String encode(String content) {
        return encodeNormal(content, enckey);
    }

    public static String decode(String content) {
        return decodeNormal(content, enckey);
    }

    public static String encodeUrl(String url) {
        return encodeUrlNormal(url, enckey);
    }

    /**
     * Maps each decimal digit to a letter, 0 to a through 9 to j, so 305 becomes daf; a minus sign
     * maps to ^.
     */
    public static String toChar(Long num) {
        String s = num + "";
        String rstr = "";
        int len = s.length();
        for (int i = 0; i < len; i++) {
            rstr += (char) (97 + (s.charAt(i) - 48));
        }
        return rstr;
    }

    /**
     * Inverse of toChar: each character's offset from a is appended as digits, so daf gives 305; a
     * letter past j appends two digits, and an empty string makes Long.valueOf throw.
     */
    public static Long toLong(String str) {
        String s = "";
        int len = str.length();
        for (int i = 0; i < len; i++) {
            s += str.charAt(i) - 97;
        }
        return Long.valueOf(s);
    }

    /**
     * Rebuilt from the current date on every call, so each new date string adds cache entries.
     */
    private static String getPortKey() {
        return normalkey + new Date(System.currentTimeMillis());
    }

    public static String encodePort(String content) {
        return encodeNormal(content, getPortKey());
    }

    public static String decodePort(String content) {
        return decodeNormal(content, getPortKey());
    }

    /**
     * Encrypts cmd and queryString joined by a colon, e.g. status and a=1 encrypt the text
     * status:a=1.
     */
    public static String generatePortUrl(String cmd, String queryString) {
        return encodePort(cmd + ":" + queryString);
    }

    /**
     * Lowers each byte of 2 or more by one, leaving 0, 1 and negative (non-ASCII) bytes as they
     * are, then hex-encodes; e.g. b (0x62) becomes 61.
     */
    public static String encodeHex(String s) {
        byte[] bts = s.getBytes();
        int i = 0;
        for (byte num : bts) {
            if (num >= 0x02) {
                num--;
                bts[i] = num;
            }
            i++;
        }
        char[] chs = Hex.encodeHex(bts);
        return new String(chs);
    }

    /**
     * Adds one back to every positive decoded byte, so 61 yields b again; zero and negative bytes
     * stay, and bad hex is rethrown unchecked.
     */
    public static String decodeHex(String s) {
        try {
            byte[] bts = Hex.decodeHex(s.toCharArray());
            int i = 0;
            for (byte num : bts) {
                if (num > 0) {
                    num = (byte) (num + 1);
                    bts[i] = num;
                }
                i++;
            }
            return new String(bts);
        } catch (Exception e) {
            throw new RuntimeException("\u89e3\u5bc6\u5931\u8d25!", e);
        }
    }
}
