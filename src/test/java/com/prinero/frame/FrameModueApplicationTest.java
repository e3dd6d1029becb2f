/*
 * Starts the socket.io, web-kit and frame modules, with a loopback socket playing the remote
 * command server. It fires frame_exit as the Exit tray item does, then checks that each module
 * stops: CEF logs its shutdown, the command client closes its connection and the socket.io port
 * refuses connections.
 */
package com.prinero.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prinero.TestSupport;
import com.prinero.run.Application;
import com.prinero.run.TrayApplication2;
import com.prinero.socketio.SocketIoApplication;
import com.prinero.webkit.WebKitApplication;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class FrameModueApplicationTest {
	@Test
	public void exitReachesEveryModule() throws Exception {
		// One loopback connection is enough, since only the command client connects to socketport.
		try (ServerSocket remote = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			int port = TestSupport.freePort();
			TestSupport.settings("port=" + port, "hostcode=PC01", "socketport=" + remote.getLocalPort(),
					"remotehost=localhost:" + TestSupport.freePort());
			TrayApplication2.popMenu = new java.awt.PopupMenu();
			new SocketIoApplication().onInit();
			new WebKitApplication().onInit();
			new FrameModueApplication().onInit();
			remote.setSoTimeout(10000);
			Socket client = remote.accept();
			client.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
			// The client's first line after connecting is the host code, and the frame module has
			// put Exit first in the tray menu.
			assertEquals("PC01", in.readLine());
			assertEquals("Exit", TrayApplication2.popMenu.getItem(0).getLabel());

			PrintStream stdout = System.out;
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			System.setOut(new PrintStream(printed, true));
			try {
				// what the Exit menu item does before it ends the program
				Application.get().fireEvent("frame_exit", null, true);
			} finally {
				System.setOut(stdout);
			}
			assertTrue(printed.toString(), printed.toString().contains("CefContext: shut down"));
			// readLine blocks until the peer closes; the 10-second socket timeout turns a client
			// that never closes into a failure.
			while (in.readLine() != null) {
				// the remote-command client ends its connection
			}
			try (Socket page = new Socket("localhost", port)) {
				fail("the socket.io server still listens");
			} catch (ConnectException e) {
				// stopped
			}
		}
	}
}
