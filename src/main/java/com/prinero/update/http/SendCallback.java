/*
 * Receives the body from postSycNoEncode's worker thread, or null if the post threw.
 */
package com.prinero.update.http;

public interface SendCallback {

	public void callback(String value);

}
