/*
 * Forces console-only progress output, then delegates to the normal update entry point.
 */
package com.prinero.update;

import java.util.Arrays;

public class NoGuiUpdateApplication {
	public static void main(String[] args) {
		System.setProperty("update.nogui", "true");
		System.out.println("args:" + Arrays.toString(args));
		UpdateApplication.main(args);
	}
}
