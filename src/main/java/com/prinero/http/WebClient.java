/*
 * Sets up an Apache HttpClient for session-style use: its own cookie store with browser-compatible
 * cookie rules, redirect handling, a fixed browser User-Agent sent as a default header, HTTP/1.1
 * and a UTF-8 content charset.
 */
package com.prinero.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpVersion;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.CoreProtocolPNames;

public class WebClient extends DefaultHttpClient {

	public WebClient() {
		setCookieStore(new BasicCookieStore());
		setRedirectHandler(new DefaultRedirectHandler());
		getParams().setParameter(ClientPNames.COOKIE_POLICY,
				CookiePolicy.BROWSER_COMPATIBILITY);

		List<Header> headers = new ArrayList<Header>();
		headers
				.add(new BasicHeader("User-Agent",
						"Mozilla/5.0 (Windows; U; Windows NT 5.1; nl; rv:1.8.1.13) Gecko/20080311 Firefox/2.0.0.13"));
		getParams().setParameter(ClientPNames.DEFAULT_HEADERS, headers);
		getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);
		getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET,
				"UTF-8");
		// With Expect: 100-continue off, POST bodies go out at once instead of waiting for an
		// interim reply from the server.
		getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
	}

	/**
	 * Keeps the default scheme registry but swaps in a thread-safe pooled manager, so one client
	 * can serve requests from several threads.
	 */
	protected ClientConnectionManager createClientConnectionManager() {
		ClientConnectionManager cmold = super.createClientConnectionManager();

		return new ThreadSafeClientConnManager(getParams(), cmold.getSchemeRegistry());
	}
}
