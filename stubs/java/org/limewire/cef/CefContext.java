/*
 * Stand-in for the embedded browser (org.limewire.cef, an embedded Chromium), which no registry serves.
 * It is not rebuilt: it shows the page as plain Swing can and tells the handler what a browser would.
 */
package org.limewire.cef;

public class CefContext {
	private static String cachePath;

	public static void initialize(String cache) {
		cachePath = cache;
	}

	public static void shutdown() {
		System.out.println("CefContext: shut down (cache " + cachePath + ")");
	}

	public static CefBrowser createBrowser(CefHandler handler, String url) {
		return new CefBrowser(handler, url);
	}

	public static CefV8Value createV8Object(Object accessor) {
		return new CefV8Value(null, null);
	}

	public static CefV8Value createV8Function(String name, CefV8Handler handler) {
		return new CefV8Value(name, handler);
	}

	public static CefV8Value createV8String(String value) {
		return new CefV8Value(value, null);
	}
}
