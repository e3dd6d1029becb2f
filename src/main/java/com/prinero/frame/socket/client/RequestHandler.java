/*
 * Callback that runs a command received from the remote server and returns its reply.
 */
package com.prinero.frame.socket.client;

public interface RequestHandler {
	public String request(String cmd, String data) throws Exception;
}
