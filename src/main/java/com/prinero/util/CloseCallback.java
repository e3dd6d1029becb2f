/*
 * Callback interface with a single no-argument onClose method for close notifications.
 */
package com.prinero.util;

public interface CloseCallback {
	public void onClose();
}
