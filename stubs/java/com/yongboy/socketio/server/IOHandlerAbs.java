/*
 * Stand-in for the socket.io server library com.yongboy.socketio, which no registry serves: a small
 * working server that hands the networking on to Netty. Pages connect by WebSocket on any path; each
 * text frame reaches OnMessage whole, and what is sent reaches the page as one text frame. Plain
 * HTTP GETs on the same port are served from the class-path folder web/.
 */
package com.yongboy.socketio.server;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.yongboy.socketio.server.transport.IOClient;

public abstract class IOHandlerAbs {
	final Set<IOClient> clients = ConcurrentHashMap.newKeySet();

	public abstract void OnConnect(IOClient client);

	public abstract void OnDisconnect(IOClient client);

	public abstract void OnMessage(IOClient client, String message);

	public abstract void OnShutdown();

	/** Sends the message to every connected page. */
	public void broadcast(String message) {
		for (IOClient client : clients) {
			client.send(message);
		}
	}
}
