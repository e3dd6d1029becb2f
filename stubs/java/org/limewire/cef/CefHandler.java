/*
 * Stand-in for the embedded browser (org.limewire.cef, an embedded Chromium), which no registry serves.
 * It is not rebuilt: it shows the page as plain Swing can and tells the handler what a browser would.
 */
package org.limewire.cef;

public interface CefHandler {
	void handleAfterCreated(CefBrowser browser);

	void handleAddressChange(CefBrowser browser, CefFrame frame, String url);

	void handleTitleChange(CefBrowser browser, String title);

	void handleJSBinding(CefBrowser browser, CefFrame frame, CefV8Value object);
}
