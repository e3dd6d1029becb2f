/*
 * Copies the compiled classes into a trayapp folder and starts the tray client in a separate JVM
 * while trayer provides the system tray. The first start is on a port already taken and must end
 * the process. The second is on a free port: a page connects, closes the card reader, then sends
 * frame_doexit until the process ends with no exception in its log.
 */
package com.prinero.run;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prinero.TestSupport;
import com.prinero.util.Config;

import java.io.File;
import java.net.ServerSocket;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** Starts the tray client as its users do, from a classes folder, on a desktop with a system tray. */
public class TrayApplication2Test {
	/**
	 * Writes the port into the folder's settings and launches with the copied classes first, plus
	 * only the jar entries of this JVM's class path and its native library path; output and errors
	 * go to out.log.
	 */
	private Process start(File app, int port) throws Exception {
		Files.writeString(new File(app, "default.properties").toPath(), "port=" + port);
		StringBuilder cp = new StringBuilder(new File(app, "classes").getPath());
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (entry.endsWith(".jar")) {
				cp.append(File.pathSeparator).append(entry);
			}
		}
		return new ProcessBuilder("java", "-Djna.library.path=" + System.getProperty("jna.library.path"), "-cp",
				cp.toString(), TrayApplication2.class.getName()).redirectErrorStream(true)
				.redirectOutput(new File(app, "out.log")).start();
	}

	@Test
	public void startsEveryModuleAndStopsWhenOneFails() throws Exception {
		File app = new File(Config.getCurrentPath(), "trayapp");
		FileUtils.deleteDirectory(app);
		FileUtils.copyDirectory(new File(Config.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
				new File(app, "classes"));
		Process tray = new ProcessBuilder("trayer").start();
		try (ServerSocket taken = new ServerSocket(0)) {
			Thread.sleep(2000); // trayer becomes the system tray
			// the socket.io module cannot take its port: the start stops
			assertTrue(start(app, taken.getLocalPort()).waitFor(20, TimeUnit.SECONDS));

			int port = TestSupport.freePort();
			Process client = start(app, port);
			BlockingQueue<String> got = new LinkedBlockingQueue<String>();
			WebSocket[] ws = new WebSocket[1];
			assertTrue(TestSupport.waitFor(() -> {
				try {
					ws[0] = TestSupport.page(port, got);
					return true;
				} catch (Exception e) {
					return false;
				}
			}, 20000));
			// The reply carries its result as an escaped JSON string, hence the backslashes in the
			// check.
			ws[0].sendText("5:::{\"name\":\"lndx_readcard_close\",\"args\":[\"\",1]}", true);
			assertTrue(got.poll(10, TimeUnit.SECONDS).contains("\\\"success\\\":true"));
			// the exit command comes from the module that starts last
			for (int i = 2; client.isAlive() && i < 40; i++) {
				// Each try uses a new number and waits half a second, so i from 2 to 39 gives up
				// to 38 tries.
				ws[0].sendText("5:::{\"name\":\"frame_doexit\",\"args\":[\"\"," + i + "]}", true);
				client.waitFor(500, TimeUnit.MILLISECONDS);
			}
			assertFalse(client.isAlive());
			String log = Files.readString(new File(app, "out.log").toPath());
			// Any exception text in the merged output fails the test, even one the client
			// survived.
			assertFalse(log, log.contains("Exception"));
		} finally {
			tray.destroy();
		}
	}
}
