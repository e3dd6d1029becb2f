/*
 * Hosts a CEF browser in a window that loads the URL from WindowParam. The window either fills the
 * whole screen, undecorated and always on top at the origin, or takes the given width and height
 * centered on screen. The frame registers itself as the browser's CefHandler and passes each
 * callback on to an optional delegate; callbacks are ignored when no delegate is set. Closing the
 * window hides it and does not dispose it.
 */
package com.prinero.webkit;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.limewire.cef.CefBrowser;
import org.limewire.cef.CefContext;
import org.limewire.cef.CefFrame;
import org.limewire.cef.CefHandler;
import org.limewire.cef.CefV8Value;

public class BrowseJFrame extends JFrame implements CefHandler {
	protected Log log = LogFactory.getLog(getClass());
	private static final long serialVersionUID = 1L;
	private CefBrowser browser = null;

	private CefHandler handler = null;

	/**
	 * The delegate is assigned only after this(param) has created the browser, so any callback
	 * delivered before this assignment is dropped.
	 */
	public BrowseJFrame(WindowParam param, CefHandler handler) {
		this(param);
		this.handler = handler;
	}

	public BrowseJFrame(WindowParam param) {
		browser = CefContext.createBrowser(this, param.getUrl());
		JPanel main = new JPanel(new BorderLayout());
		main.add(browser, BorderLayout.CENTER);
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setContentPane(main);
		if (param.isFullscreen()) {
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			setSize(screenSize);
			setPreferredSize(screenSize);
			setLocation(0, 0);
			setAlwaysOnTop(true);
			// Undecorated is set here, while the frame is not yet displayable, as Swing requires.
			setUndecorated(true);
		} else {
			setResizable(param.isResizeable());
			if (param.getTitle() != null) {
				setTitle(param.getTitle());
			}
			setPreferredSize(new Dimension(param.getWidth(), param.getHeight()));
			setSize(param.getWidth(), param.getHeight());
			// A null argument centers the window on the screen.
			setLocationRelativeTo(null);
		}
	}

	/**
	 * Each of the four callbacks passes its arguments unchanged to the delegate.
	 */
	@Override
	public void handleAfterCreated(CefBrowser browser) {
		if (handler != null) {
			handler.handleAfterCreated(browser);
		}
	}

	@Override
	public void handleAddressChange(CefBrowser browser, CefFrame frame, String url) {
		if (handler != null) {
			handler.handleAddressChange(browser, frame, url);
		}
	}

	@Override
	public void handleTitleChange(CefBrowser browser, String title) {
		if (handler != null) {
			handler.handleTitleChange(browser, title);
		}
	}

	@Override
	public void handleJSBinding(CefBrowser browser, CefFrame frame, CefV8Value object) {
		if (handler != null) {
			handler.handleJSBinding(browser, frame, object);
		}
	}
}
