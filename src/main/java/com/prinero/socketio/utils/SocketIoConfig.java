/*
 * Reads the socket port from the shared configuration as an integer.
 */
package com.prinero.socketio.utils;

import com.prinero.util.Config;

public class SocketIoConfig {

	public static int getPort(){
		return Integer.parseInt(Config.getProperty("port"));
	}
}
