/*
 * Sends HTTP GET, form POST and multipart POST requests built from RequestParams and returns the
 * body or a full ResponseData. Every public method funnels into the six-argument send, which
 * chooses the request kind, adds optional extra headers, executes it on a fresh WebClient and then
 * shuts that client down, so no cookies or connections carry over between calls. Failures surface
 * as unchecked RuntimeException.
 */
package com.prinero.update.http;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class WebClientHelper {

	/**
	 * Runs postNoEncode on a new thread and calls callback from a finally block on that thread, so
	 * it also fires, with null, when the post throws, before the exception ends the thread.
	 */
	public static void postSycNoEncode(final String url,
			final RequestParams params, final SendCallback callback) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				String result = null;
				try {
					result = postNoEncode(url, params);
				} finally {
					callback.callback(result);
				}
			}
		}).start();

	}

	private static ResponseData send(String url, RequestParams params,
			boolean get, boolean withfile, boolean parsecode) {
		return send(url, params, get, withfile, parsecode, null);
	}

	/**
	 * withfile is checked before get, so a file upload is a POST whatever get says; headers may be
	 * null.
	 */
	private static ResponseData send(String url, RequestParams params,
			boolean get, boolean withfile, boolean parsecode,
			Map<String, String> headers) {
		ResponseData data = new ResponseData();
		HttpRequestBase request = null;
		// Each value becomes its own part under its name: File values as file parts, String values
		// as UTF-8 text parts; any other type aborts before anything is sent.
		if (withfile) {
			HttpPost post = new HttpPost(url);
			MultipartEntity me;
			try {
				me = new MultipartEntity();
				if (params != null) {
					for (Object key : params.getParams().keySet()) {
						List ls = params.getParams().get(key);

						for (Object obj : ls) {
							if (obj == null) {
								continue;
							}
							if (obj instanceof File) {
								me.addPart(key.toString(), new FileBody(
										(File) obj));
							} else if (obj instanceof String) {
								me.addPart(key.toString(), new StringBody(obj
										.toString(), Charset.forName("UTF-8")));
							} else {
								throw new RuntimeException("\u6587\u4ef6\u4e0a\u4f20\u8bf7\u6c42\u4e0d\u652f\u6301\u53c2\u6570\u7c7b\u578b"
										+ obj.getClass() + "!");
							}
						}
					}
				}
				post.setEntity(me);
				request = post;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

		} else if (get) {
			// Joins name=value pairs with &, URL-encoding values as UTF-8 but not names; e.g. q="a
			// b" and n="1" give q=a+b&n=1, with names in HashMap order and each name's values in
			// insertion order.
			String pstr = null;
			if (params != null) {
				for (Object key : params.getParams().keySet()) {
					List ls = params.getParams().get(key);
					for (Object obj : ls) {
						if (obj == null) {
							continue;
						}
						if (obj instanceof String) {
							try {
								if (pstr == null) {
									pstr = key.toString()
											+ "="
											+ URLEncoder.encode(
													obj.toString(),
													"UTF-8");
								} else {
									pstr += "&"
											+ key.toString()
											+ "="
											+ URLEncoder.encode(
													obj.toString(),
													"UTF-8");
								}
							} catch (UnsupportedEncodingException e) {
								throw new RuntimeException("\u6267\u884c\u53c2\u6570\u7f16\u7801\u51fa\u9519!",
										e);
							}
						} else {
							throw new RuntimeException("GET\u8bf7\u793a\u4e0d\u652f\u6301\u53c2\u6570\u7c7b\u578b"
									+ obj.getClass() + "!");
						}

					}
				}

				// Params with no values still append a separator, so url ends in ? or &; checking
				// for an existing ? keeps earlier query parameters.
				if (pstr == null) {
					pstr = "";
				}
				if (url.indexOf("?") >= 0) {
					url = url + "&" + pstr;
				} else {
					url = url + "?" + pstr;
				}
			}
			request = new HttpGet(url);
		} else {
			// String values become a UTF-8 url-encoded form body; any other value type aborts the
			// request.
			HttpPost post = new HttpPost(url);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			if (params != null) {
				for (Object key : params.getParams().keySet()) {
					List ls = params.getParams().get(key);
					for (Object obj : ls) {
						if (obj == null) {
							continue;
						}
						if (obj instanceof String) {
							BasicNameValuePair vp = new BasicNameValuePair(key
									.toString(), obj.toString());
							nvps.add(vp);
						} else {
							throw new RuntimeException("POST\u8bf7\u793a\u4e0d\u652f\u6301\u53c2\u6570\u7c7b\u578b"
									+ obj.getClass() + "!");
						}
					}
				}
			}
			try {
				post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
				request = post;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

		}
		if (headers != null) {
			for (String key : headers.keySet()) {
				request.addHeader(key, headers.get(key));
			}
		}
		// The finally block shuts the client down only after the body has been read into a String,
		// so the returned data no longer needs the connection.
		HttpClient client = new WebClient();

		try {
			HttpResponse resp = client.execute(request);
			HttpEntity entity = resp.getEntity();
			// A response without an entity gives a null body, not an empty string.
			data.setBody(entity == null ? null : EntityUtils.toString(entity, "UTF-8"));
			data.setHeaders(resp.getAllHeaders());
			return data;
		} catch (ClientProtocolException e) {
			throw new RuntimeException("\u534f\u8bae\u9519\u8bef!\uff0c"
					+ e.getMessage(), e);
		} catch (IOException e) {
			throw new RuntimeException("\u65e0\u6cd5\u8fde\u63a5\u5230\u63a5\u53e3\uff0c"
					+ e.getMessage(), e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * The flags below are (get, withfile, parsecode); postFile is the only entry point whose
	 * request accepts File values.
	 */
	public static String get(String url, RequestParams params) {
		return send(url, params, true, false, true).getBody();
	}

	public static String get(String url, RequestParams params,
			Map<String, String> headers) {
		return send(url, params, true, false, true, headers).getBody();
	}

	public static String getNoEncode(String url, RequestParams params) {
		return send(url, params, true, false, false).getBody();
	}

	public static String post(String url, RequestParams params) {
		return send(url, params, false, false, true).getBody();
	}

	public static String postNoEncode(String url, RequestParams params) {
		return send(url, params, false, false, false).getBody();
	}

	public static ResponseData getResponse(String url, RequestParams params) {
		return send(url, params, true, false, true);
	}

	public static ResponseData postResponse(String url, RequestParams params) {
		return send(url, params, false, false, true);
	}

	public static ResponseData postFile(String url, RequestParams params) {
		return send(url, params, false, true, false);
	}

}
