/*
 * Stand-in for the embedded browser (org.limewire.cef, an embedded Chromium), which no registry serves.
 * It is not rebuilt: it shows the page as plain Swing can and tells the handler what a browser would.
 */
package org.limewire.cef;

public class CefV8FunctionParams {
	private final CefV8Value[] arguments;
	CefV8Value retval;

	CefV8FunctionParams(CefV8Value[] arguments) {
		this.arguments = arguments;
	}

	public CefV8Value[] getArguments() {
		return arguments;
	}

	public void setRetVal(CefV8Value retval) {
		this.retval = retval;
	}
}
