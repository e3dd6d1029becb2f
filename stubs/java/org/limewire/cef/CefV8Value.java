/*
 * Stand-in for the embedded browser (org.limewire.cef, an embedded Chromium), which no registry serves.
 * It is not rebuilt: it shows the page as plain Swing can and tells the handler what a browser would.
 */
package org.limewire.cef;

import java.util.HashMap;
import java.util.Map;

/** A script value: an object with properties, a function bound to a handler, or a string. */
public class CefV8Value {
	private final Map<String, CefV8Value> values = new HashMap<String, CefV8Value>();
	private final String str;
	private final CefV8Handler handler;

	CefV8Value(String str, CefV8Handler handler) {
		this.str = str;
		this.handler = handler;
	}

	public void setValue(String key, CefV8Value value) {
		values.put(key, value);
	}

	public String getStringValue() {
		return str;
	}

	/** The page's script reading a property. */
	public CefV8Value getValue(String key) {
		return values.get(key);
	}

	/** The page's script calling this function; gives its return value, or null. */
	public CefV8Value call(String... args) {
		CefV8Value[] vals = new CefV8Value[args.length];
		for (int i = 0; i < args.length; i++) {
			vals[i] = CefContext.createV8String(args[i]);
		}
		CefV8FunctionParams params = new CefV8FunctionParams(vals);
		handler.executeFunction(str, params);
		return params.retval;
	}
}
