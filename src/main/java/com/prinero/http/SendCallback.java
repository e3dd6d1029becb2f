/*
 * Receives the body of an asynchronous request; the result may be null.
 */
package com.prinero.http;

public interface SendCallback {
	void callback(String result);
}
