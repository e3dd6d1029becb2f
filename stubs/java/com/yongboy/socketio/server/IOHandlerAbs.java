/*
 * Stand-in for the socket.io server library com.yongboy.socketio, which no registry serves: a small
 * working socket.io 0.9 server that hands the networking on to Netty. A page's io.connect shakes hands
 * at /socket.io/1/ and opens its WebSocket at /socket.io/1/websocket/<session id>; each event packet
 * (5:...) reaches OnMessage whole, and what is sent reaches the page as the event packet 5:::<message>.
 * Plain HTTP GETs on the same port are served from the class-path folder web/.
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
