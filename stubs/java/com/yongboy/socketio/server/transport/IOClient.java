/*
 * Stand-in for the socket.io server library com.yongboy.socketio, which no registry serves: a small
 * working server that hands the networking on to Netty. Pages connect by WebSocket on any path; each
 * text frame reaches OnMessage whole, and what is sent reaches the page as one text frame. Plain
 * HTTP GETs on the same port are served from the class-path folder web/.
 */
package com.yongboy.socketio.server.transport;

public interface IOClient {
	String getId();

	String getSessionID();

	void send(String message);
}
