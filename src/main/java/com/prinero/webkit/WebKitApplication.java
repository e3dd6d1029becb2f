/*
 * Module with priority 1. It creates a "webkitcache" directory under the current path, registers a
 * "frame_exit" handler that shuts down the CEF context, and then initializes CEF with that
 * directory.
 */
package com.prinero.webkit;

import com.prinero.run.EventHandler;
import com.prinero.util.Module;
import com.prinero.util.ModuleApplication;

import java.io.File;

import org.limewire.cef.CefContext;

@Module(priority = 1)
public class WebKitApplication extends ModuleApplication {
	public void onInit() {
		File cache = new File(this.getCurrentPath(), "webkitcache");
		if (!cache.exists()) {
			cache.mkdirs();
		}
		registerEvent("frame_exit", new EventHandler() {
			@Override
			public boolean execute(String event, String paramstr) {
				try {
					log.info("Begin shutdown cefcontext...");
					// Shutdown exceptions are swallowed, and the handler still returns true.
					CefContext.shutdown();
				} catch (Exception e) {
				}
				return true;
			}
		});
		// For example, "C:/My%20App/webkitcache" becomes "C:/My App/webkitcache".
		CefContext.initialize(cache.getAbsolutePath().replace("%20", " "));
	}
}
