/*
 * Configures an Apache HttpClient for one-off use by WebClientHelper.send: an in-memory cookie
 * store with browser-compatible policy, the default redirect handler, a fixed browser User-Agent
 * sent as a default header, HTTP/1.1 and UTF-8 content charset.
 */
package com.prinero.update.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.CoreProtocolPNames;

public class WebClient extends DefaultHttpClient {

	public WebClient() {
		super();
		this.setCookieStore(new BasicCookieStore());
		this.setRedirectHandler(new DefaultRedirectHandler());
		this.getParams().setParameter(ClientPNames.COOKIE_POLICY,
				CookiePolicy.BROWSER_COMPATIBILITY);
		List headers = new ArrayList();
		headers.add(new BasicHeader(
				"User-Agent",
				"Mozilla/5.0 (Windows; U; Windows NT 5.1; nl; rv:1.8.1.13) Gecko/20080311 Firefox/2.0.0.13"));
		this.getParams().setParameter(ClientPNames.DEFAULT_HEADERS, headers);
		this.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);
		this.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET,
				"UTF-8");
		// With expect-continue off, a POST sends its body at once instead of first waiting for a
		// 100 response.
		this.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE,
				false);
	}

}
