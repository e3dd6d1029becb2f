/*
 * Stand-in for the embedded browser (org.limewire.cef, an embedded Chromium), which no registry serves.
 * It is not rebuilt: it shows the page as plain Swing can and tells the handler what a browser would.
 */
package org.limewire.cef;

public interface CefV8Handler {
	boolean executeFunction(String name, CefV8FunctionParams params);
}
