/*
 * Runs the Windows REG command-line tool in a child process to add, delete and query registry
 * values. createPopmenu builds shell context-menu entries for files and directories from those add
 * calls. Each add and remove blocks until the process ends and wraps any exception in a
 * RuntimeException. query reads the process output on a helper thread and returns the text after
 * REG_SZ. queryValue instead reads output from Config.executeCmd, trying the 32-bit registry view
 * and then the 64-bit one.
 */
package com.prinero.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterUtils {
	final static String REGSTR_TOKEN = "REG_SZ";

	/**
	 * Without /v, this writes the key's default value. /f overwrites it without prompting.
	 */
	public static void add(String key, String value) {
		String[] cmds = { "REG", "ADD", key, "/t", REGSTR_TOKEN, "/d", value, "/f", };
		try {
			Process p = Runtime.getRuntime().exec(cmds);
			p.waitFor();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes the named value under the key as a REG_SZ string.
	 */
	public static void add(String key, String name, String value) {
		String[] cmds = { "REG", "ADD", key, "/v", name, "/t", REGSTR_TOKEN, "/d", value, "/f", };
		try {
			Process p = Runtime.getRuntime().exec(cmds);
			p.waitFor();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Deletes only the named value. The two-argument remove below deletes the whole key.
	 */
	public static void remove(String key, String name) {
		String[] cmds = { "REG", "DELETE", key, "/v", name, "/f" };
		try {
			Process p = Runtime.getRuntime().exec(cmds);
			p.waitFor();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void remove(String key) {
		String[] cmds = { "REG", "DELETE", key, "/f" };
		try {
			Process p = Runtime.getRuntime().exec(cmds);
			p.waitFor();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// 创建一个右键菜单项
	public static void createPopmenu(String key, String name, String cmd) {
		// Under both the * root (all files) and the Directory root, this sets the menu key's
		// default value to name and the default value of its Command subkey to cmd.
		add("HKEY_CLASSES_ROOT\\*\\shell\\" + key, name);
		add("HKEY_CLASSES_ROOT\\*\\shell\\" + key + "\\Command", cmd);

		add("HKEY_CLASSES_ROOT\\Directory\\shell\\" + key, name);
		add("HKEY_CLASSES_ROOT\\Directory\\shell\\" + key + "\\Command", cmd);
	}

	public static void removePopmenu(String key) {
		remove("HKEY_CLASSES_ROOT\\*\\shell\\" + key);
		remove("HKEY_CLASSES_ROOT\\*\\shell\\" + key + "\\Commond");

		remove("HKEY_CLASSES_ROOT\\Directory\\shell\\" + key);
		remove("HKEY_CLASSES_ROOT\\Directory\\shell\\" + key + "\\Commond");
	}

	/**
	 * Drains a process stream on its own thread, so reading the output runs at the same time as
	 * the process. getResult is complete only after the thread has been joined.
	 */
	static class StreamReader extends Thread {
		private InputStream is;
		private StringWriter sw;

		StreamReader(InputStream is) {
			this.is = is;
			sw = new StringWriter();
		}

		public void run() {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
				int c = -1;
				while ((c = is.read()) != -1) {
					bos.write(c);
				}
				// The collected bytes are decoded with the platform default charset.
				sw.write(bos.toString());
			} catch (IOException e) {
				System.err.println(e);
			}
		}

		String getResult() {
			return sw.toString();
		}
	}

	public static String query(String key, String name) {
		String[] cmds = { "REG", "QUERY", key, "/v", name };
		try {
			Process process = Runtime.getRuntime().exec(cmds);
			StreamReader streamreader = new StreamReader(process.getInputStream());
			streamreader.start();
			// The reader is started before waitFor, and join comes after it, so the result holds
			// all of the output.
			process.waitFor();
			streamreader.join();

			String s = streamreader.getResult();
			// For example, the output line "    Path    REG_SZ    C:\x" yields "C:\x". Only the
			// first REG_SZ occurrence is used, and a value of any other type returns null.
			int p = s.indexOf(REGSTR_TOKEN);
			if (p == -1)
				return null;
			return s.substring(p + REGSTR_TOKEN.length()).trim();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String queryValue(String path, String property) {
		// The 32-bit view is tried first, and the first matching line wins.
		String[] suffixes = new String[] { "/reg:32", "/reg:64" };
		for (String suffix : suffixes) {

			String result = Config.executeCmd(new String[] { "reg", "query", path, "/v", property, suffix }, true);

			if (result != null && !result.equals("")) {
				for (String line : result.split("\r\n")) {
					if (!line.trim().equals("")) {
						// For example, with property "InstallDir", the line "    InstallDir
						// REG_SZ    D:\app" matches "InstallDir    REG_SZ    "; removing that text
						// leaves "D:\app".
						Pattern pattern = Pattern.compile(property + "[ ]+REG_\\w+[ ]+");
						Matcher matcher = pattern.matcher(line);
						if (matcher.find()) {
							String finded = matcher.group();
							return line.replace(finded, "").trim();
						}
					}
				}
			}
		}
		// Reached when neither view gives a matching line.
		return null;
	}
}
