/*
 * Plays the remote server for SocketClient over a loopback socket. After the host-code greeting,
 * it sends commands framed as the client reads them and checks the resp, data and error of each
 * reply. The commands cover an echo of over 3000 characters with a newline, an unknown command,
 * the heartbeat command, and a message whose end marker falls across two lines. next() answers the
 * client's own heartbeats, so they never come back in place of a reply.
 */
package com.prinero.frame.socket.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.prinero.TestSupport;
import com.prinero.run.Application;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SocketClientTest {
	private BufferedReader in;
	private PrintWriter out;
	/**
	 * Set once the client has sent a heartbeat of its own.
	 */
	private boolean beat = false;

	@Test
	public void servesTheServersCommandsAndBeats() throws Exception {
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			TestSupport.settings("remotehost=localhost:" + TestSupport.freePort(), "hostcode=PC01",
					"socketport=" + peer.getLocalPort());
			Application.get().addHandler("t_echo", str -> "echo:" + str);
			SocketClient client = SocketClientHelper.getClient();
			peer.setSoTimeout(10000);
			Socket s = peer.accept();
			s.setSoTimeout(10000);
			in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			out = new PrintWriter(s.getOutputStream(), true);
			assertEquals("PC01", in.readLine());

			// The newline tests the escaping, and 3003 characters span several batch lines in both
			// directions.
			String big = "a\nb" + "x".repeat(3000);
			send("{\"req\":\"r1\",\"cmd\":\"t_echo\",\"data\":" + JSONObject.toJSONString(big) + "}");
			JSONObject r1 = next();
			assertEquals("r1", r1.getString("resp"));
			assertEquals("echo:" + big, r1.getString("data"));

			send("{\"req\":\"r2\",\"cmd\":\"t_missing\",\"data\":\"\"}");
			JSONObject r2 = next();
			assertEquals("r2", r2.getString("resp"));
			assertNull(r2.get("data"));
			assertTrue(r2.getString("error"), r2.getString("error").contains("Not found cmd [t_missing]!"));

			send("{\"req\":\"r3\",\"cmd\":\"T_HEATBEAT\",\"data\":\"1\"}");
			assertEquals("1", next().getString("data"));
			assertTrue("the client's own heartbeat", beat);

			// the end marker split over two lines still ends the message
			String head = "{\"req\":\"r4\",\"cmd\":\"t_echo\",\"data\":\"";
			// The JSON comes to BATCHLEN minus 2 characters, so the first batch line holds it plus
			// only two characters of END, and the rest of the marker goes on the next line.
			send(head + "y".repeat(SocketClient.BATCHLEN - 4 - head.length()) + "\"}");
			assertEquals("r4", next().getString("resp"));
			client.exit("done");
		}
	}

	private void send(String json) {
		// as the server sends: line breaks as $LN$, ended by $ED$, in lines of at most 1024 characters
		String data = json.replace("\n", SocketClient.LINE) + SocketClient.END;
		for (int i = 0; i < data.length(); i += SocketClient.BATCHLEN) {
			out.println(data.substring(i, Math.min(data.length(), i + SocketClient.BATCHLEN)));
		}
	}

	/** The next message from the client, answering its heartbeats on the way. */
	private JSONObject next() throws Exception {
		StringBuilder sb = new StringBuilder();
		String line;
		// Joins lines without the newlines println added, since real line breaks travel escaped;
		// the marker's line is cut at END.
		while (!(line = in.readLine()).contains(SocketClient.END)) {
			sb.append(line);
		}
		sb.append(line, 0, line.indexOf(SocketClient.END));
		JSONObject msg = JSONObject.parseObject(sb.toString().replace(SocketClient.LINE, "\n"));
		// A heartbeat gets a reply carrying its req as resp and is then skipped, so callers only
		// see answers to their own commands.
		if ("T_HEATBEAT".equals(msg.getString("cmd"))) {
			beat = true;
			send("{\"resp\":\"" + msg.getString("req") + "\",\"data\":\"1\"}");
			return next();
		}
		return msg;
	}
}
