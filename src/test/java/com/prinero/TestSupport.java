package com.prinero;

import com.prinero.util.Config;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Helpers for the tests: the settings folder, a local HTTP peer, waiting. */
public class TestSupport {

	/** Writes default.properties into the settings folder, alone there; call before Config is first read. */
	public static void settings(String... lines) throws IOException {
		File dir = Config.getCurrentPath();
		new File(dir, "default.xml").delete();
		new File(dir, "remotehosts.cfg").delete();
		Files.writeString(new File(dir, "default.properties").toPath(), String.join("\n", lines));
	}

	public static HttpServer http(HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	public static void answer(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	/**
	 * A page connected to the bridge on this port as the socket.io 0.9 client does: the handshake, then
	 * the WebSocket of its session, open once the connect packet came. The packets it gets after that go
	 * into the queue.
	 */
	public static WebSocket page(int port, BlockingQueue<String> got) throws Exception {
		HttpClient http = HttpClient.newHttpClient();
		String sid = http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/socket.io/1/?t=1"))
				.build(), HttpResponse.BodyHandlers.ofString()).body().split(":")[0];
		WebSocket ws = http.newWebSocketBuilder().buildAsync(URI.create("ws://localhost:" + port
				+ "/socket.io/1/websocket/" + sid), new WebSocket.Listener() {
					public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
						got.add(data.toString());
						w.request(1);
						return null;
					}
				}).join();
		if (!"1::".equals(got.poll(5, TimeUnit.SECONDS))) {
			throw new IllegalStateException("no connect packet");
		}
		return ws;
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static boolean waitFor(BooleanSupplier cond, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
		return true;
	}
}
