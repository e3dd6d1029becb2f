/*
 * Stand-in for the embedded browser (org.limewire.cef, an embedded Chromium), which no registry serves.
 * It is not rebuilt: it shows the page as plain Swing can and tells the handler what a browser would.
 */
package org.limewire.cef;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;

/**
 * Loads the page once it is shown, then tells the handler: created, the page's window object for
 * binding, the title. A link "javascript:Obj.fn('a','b')" plays the page's script: it calls what
 * was bound on the window object and prints the return value.
 */
public class CefBrowser extends JScrollPane {
	private static final long serialVersionUID = 1L;
	private static final Pattern CALL = Pattern.compile("javascript:([\\w.]+)\\((.*)\\)");
	private static final Pattern ARG = Pattern.compile("'([^']*)'|\"([^\"]*)\"|([^,\\s]+)");
	private final CefHandler handler;
	private final String url;
	private final JEditorPane editor = new JEditorPane();
	private final CefFrame frame = new CefFrame();
	private CefV8Value window;
	private boolean created = false;

	CefBrowser(CefHandler handler, String url) {
		this.handler = handler;
		this.url = url;
		editor.setEditable(false);
		editor.addPropertyChangeListener("page", e -> loaded());
		editor.addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				Matcher m = CALL.matcher(e.getDescription());
				if (m.matches()) {
					System.out.println(m.group(1) + " returned " + script(m.group(1), m.group(2)));
				} else if (e.getURL() != null) {
					load(e.getURL().toString());
				}
			}
		});
		setViewportView(editor);
	}

	@Override
	public void addNotify() {
		super.addNotify();
		if (!created) {
			created = true;
			SwingUtilities.invokeLater(() -> {
				handler.handleAfterCreated(this);
				load(url);
			});
		}
	}

	private void load(String page) {
		try {
			editor.setPage(new URL(page));
		} catch (Exception e) {
			editor.setContentType("text/plain");
			editor.setText("Cannot open " + page + ": " + e);
		}
	}

	private void loaded() {
		window = CefContext.createV8Object(null);
		handler.handleAddressChange(this, frame, editor.getPage().toString());
		handler.handleJSBinding(this, frame, window);
		Object title = editor.getDocument().getProperty(Document.TitleProperty);
		handler.handleTitleChange(this, title == null ? "" : title.toString());
	}

	/** The page's window object, as the page's script sees it. */
	public CefV8Value getWindow() {
		return window;
	}

	private String script(String path, String argstr) {
		CefV8Value fn = window;
		for (String name : path.split("\\.")) {
			fn = fn == null ? null : fn.getValue(name);
		}
		if (fn == null) {
			return "error: " + path + " is not defined";
		}
		List<String> args = new ArrayList<String>();
		Matcher m = ARG.matcher(argstr);
		while (m.find()) {
			args.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
		}
		CefV8Value ret = fn.call(args.toArray(new String[0]));
		return ret == null ? "undefined" : ret.getStringValue();
	}
}
