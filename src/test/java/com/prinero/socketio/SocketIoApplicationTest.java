/*
 * Starts the socket.io application on a free port, connects a WebSocket page and checks the whole
 * round trip. A command sent as an event packet comes back as an execmd event carrying its
 * transaction id, a success flag and URI-encoded data. An unknown command comes back as an error,
 * and a fired event is pushed to the page. A plain GET under /idcard/ returns a file from the
 * class-path web folder. Every packet the page receives is read from got in arrival order, so each
 * step must take its own reply before the next step sends.
 */
package com.prinero.socketio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.prinero.TestSupport;
import com.prinero.run.Application;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SocketIoApplicationTest {
	/**
	 * Given to TestSupport.page; event() polls it for the packets the page receives, oldest first.
	 */
	private final BlockingQueue<String> got = new LinkedBlockingQueue<String>();

	@Test
	public void pageSendsCommandsGetsRepliesEventsAndPhotos() throws Exception {
		int port = TestSupport.freePort();
		// The port is set before onInit so that the page and the HTTP GET below reach the server
		// on it.
		TestSupport.settings("port=" + port);
		new SocketIoApplication().onInit();
		Application.get().addHandler("t_echo", str -> "echo:" + str);
		HttpClient http = HttpClient.newHttpClient();
		WebSocket ws = TestSupport.page(port, got);

		// The args are the encoded payload and the transaction id: "a%20b" is decoded to "a b",
		// the handler returns "echo:a b", and the reply encodes that as "echo%3Aa%20b" with txid
		// 7.
		ws.sendText("5:::{\"name\":\"t_echo\",\"args\":[\"a%20b\",7]}", true);
		JSONObject reply = execmd();
		assertEquals(7, reply.getIntValue("txid"));
		assertTrue(reply.getBooleanValue("success"));
		assertEquals("echo%3Aa%20b", reply.getString("data"));

		// A name with no handler still answers under its txid, with success false and an error
		// naming the command.
		ws.sendText("5:::{\"name\":\"t_missing\",\"args\":[\"\",8]}", true);
		reply = execmd();
		assertEquals(8, reply.getIntValue("txid"));
		assertFalse(reply.getBooleanValue("success"));
		assertEquals("Not found cmd [t_missing]!", reply.getString("error"));

		// The event's JSON string is pushed as the first arg of an event of the same name, so the
		// test parses that arg again as JSON.
		Application.get().fireEvent("lndx_readcard_back", "{\"type\":\"card1443\",\"data\":\"A1\"}");
		JSONObject pushed = event();
		assertEquals("lndx_readcard_back", pushed.getString("name"));
		assertEquals("A1", JSONObject.parseObject(pushed.getJSONArray("args").getString(0)).getString("data"));

		// Three bytes are written under web/idcard at the class-path root; the reply's content
		// type comes from the .jpeg extension.
		File photo = new File(Application.class.getResource("/").getFile(), "web/idcard/t.jpeg");
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		HttpResponse<byte[]> resp = http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port
				+ "/idcard/t.jpeg")).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("image/jpeg", resp.headers().firstValue("Content-Type").get());
		assertArrayEquals(new byte[] { 1, 2, 3 }, resp.body());
	}

	/** The next packet, an event packet: 5::: and the event's JSON. */
	private JSONObject event() throws Exception {
		// If nothing arrives within five seconds, poll returns null and the test fails at
		// startsWith.
		String packet = got.poll(5, TimeUnit.SECONDS);
		assertTrue(packet, packet.startsWith("5:::"));
		return JSONObject.parseObject(packet.substring(4));
	}

	/**
	 * A command's reply is an execmd event whose first arg is the reply JSON as text; that text
	 * must hold no line break.
	 */
	private JSONObject execmd() throws Exception {
		JSONObject msg = event();
		assertEquals("execmd", msg.getString("name"));
		String text = msg.getJSONArray("args").getString(0);
		assertFalse("one line of JSON: " + text, text.contains("\n"));
		return JSONObject.parseObject(text);
	}
}
