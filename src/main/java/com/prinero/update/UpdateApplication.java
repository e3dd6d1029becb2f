/*
 * Entry point of the updater: it kills the running client executables and runs the
 * check-and-download step. It then always restarts the command passed as arguments and records the
 * finish time in a lastupdate file, even if the update threw.
 */
package com.prinero.update;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UpdateApplication {

	private static File currentPath = null;

	/**
	 * Derives the application directory as the parent of the classpath root and caches it after
	 * the first call; %20 is turned back into spaces from the URL form.
	 */
	public static File getCurrentPath() {
		if (currentPath != null) {
			return currentPath;
		}
		String path = UpdateApplication.class.getResource("/").getFile().replace("%20", " ");
		currentPath = new File(path).getParentFile();
		return currentPath;
	}

	public static boolean isNoGui() {
		return "true".equals(System.getProperty("update.nogui"));
	}

	public static void main(String[] args) {
		// remaining arguments form a command that is started after the update
		List<String> cmds = new ArrayList<String>();
		int start = 0;
		if (args != null && args.length > 0) {
			// A leading nogui argument switches progress to the console and is not part of the
			// restart command, e.g. "nogui app.exe -x" restarts "app.exe -x".
			if (args[0].equals("nogui")) {
				System.setProperty("update.nogui", "true");
				start = 1;
			}
		}
		if (args != null) {
			for (int i = start; i < args.length; i++) {
				cmds.add(args[i]);
			}
		}
		System.out.println("args:" + Arrays.toString(args));
		try {
			String execmds[] = { "PrineroRun2.exe", "PrineroClient.exe" };
			for (String exe : execmds) {
				try {
					String command = "taskkill /f /im " + exe;
					Runtime.getRuntime().exec(command);
				} catch (Exception e1) {
				}
			}
			System.out.println("Begin check and download...");
			UpdateModelBean.get().checkAndDownload();

		} finally {
			if (!cmds.isEmpty()) {
				try {
					ProcessBuilder pb = new ProcessBuilder();
					pb.directory(getCurrentPath()).command(cmds);
					pb.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				File lastupdatetime = new File(getCurrentPath(), "lastupdate");
				BufferedWriter bw = new BufferedWriter(new FileWriter(lastupdatetime));
				bw.write("" + System.currentTimeMillis());
				bw.flush();
				bw.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
