/*
 * Builds and executes HTTP requests with Apache HttpClient from a RequestParams and returns the
 * body, headers and status in a ResponseData. The seven-argument send does the work, choosing a
 * multipart POST, a GET with a query string or a URL-encoded form POST from its flags; the get,
 * post and postFile helpers only fix those flags. Overloads without a client create a fresh
 * WebClient per call and shut it down afterwards, so no cookies survive between them, while those
 * taking a client leave its lifecycle to the caller. Failures surface as RuntimeExceptions.
 */
package com.prinero.http;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class WebClientHelper {
	
	
	/**
	 * Runs postNoEncode on a new thread and hands the body to callback. If the request throws, the
	 * exception stays in that thread and callback gets null.
	 */
	public static void postSycNoEncode(final String url,final RequestParams params,
			final SendCallback callback){
	
	new Thread(new Runnable() {
		public void run() {
			String result = null;
			try {
				//执行POST请求
				result = postNoEncode(url,params);
			} finally {
				//返回回调
				callback.callback(result);
			}
		}
	}).start();
	}

	/**
	 * 执行基本请求
	 */
	public static ResponseData send(String url, RequestParams params, boolean get,
			boolean withfile, boolean parsecode) {
		return send(url, params, get, withfile, parsecode, null);
	}
	
	public static ResponseData send(String url, RequestParams params, boolean get,
			boolean withfile, boolean parsecode, Map<String, String> headers) {
		// A client of its own for this one call; the finally block shuts down its connection
		// manager so its connections are freed even when send throws.
		WebClient client = new WebClient();
		try {
			return send(url,  params,  get,withfile, parsecode,  headers, client);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * 执行基本请求
	 */
	public static ResponseData send(String url, RequestParams params, boolean get,
			boolean withfile, boolean parsecode, Map<String, String> headers, WebClient client) {
		ResponseData data = new ResponseData();
		HttpRequestBase send = null;
		// withfile is checked first, so a file request is always a multipart POST whatever get
		// says.
		if (withfile) {
			HttpPost post = new HttpPost(url);
			try {
				MultipartEntity me = new MultipartEntity();
				if (params != null) {
					for (Object key : params.getParams().keySet()) {
						List ls = params.getParams().get(key);
						for (Object obj : ls) {
							if (obj == null)
								continue;
							// Only File and String values are accepted; RequestParams.add turns
							// other objects into strings, so other types can arrive only through
							// the map from getParams.
							if (obj instanceof File) {
								me.addPart(key.toString(), new FileBody((File) obj));
							} else if (obj instanceof String) {
								me.addPart(key.toString(), new StringBody(obj.toString(),
										Charset.forName("UTF-8")));
							} else {
								throw new RuntimeException("文件上传请求不支持参数类型"
										+ obj.getClass() + "!");
							}
						}
					}
				}
				post.setEntity(me);
				send = post;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}else if (get) {
			String pstr = null;
			if (params != null) {
				for (Object key : params.getParams().keySet()) {
					List ls = params.getParams().get(key);
					for (Object obj : ls) {
						if (obj == null)
							continue;
						if (obj instanceof String) {
							try {
								// Names are appended as they are and only values are URL-encoded,
								// e.g. q with values "a b" and "c" gives q=a+b&q=c; the order of
								// names follows the HashMap.
								if (pstr == null) {
									pstr = key.toString() + "="
											+ URLEncoder.encode(obj.toString(),"UTF-8");
								}else{
									pstr += "&" + key.toString() + "="
										+ URLEncoder.encode(obj.toString(),"UTF-8");
								}
							} catch (UnsupportedEncodingException e) {
								throw new RuntimeException("执行参数编码出错!", e);
							}
						} else {
							throw new RuntimeException("GET请示不支持参数类型"
									+ obj.getClass() + "!");
						}
					}
				}
				if (pstr == null) {
					pstr = "";
				}
				
				if (url.indexOf("?") >= 0) {
					url += "&" + pstr;
				} else {
					url += "?" + pstr;
				}
			}
			send = new HttpGet(url);
		} else {
			// Values are sent as an application/x-www-form-urlencoded body in UTF-8; no params
			// give an empty body.
			HttpPost post = new HttpPost(url);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			if (params != null) {
				for (Object key : params.getParams().keySet()) {
					List ls = params.getParams().get(key);
					for (Object obj : ls) {
						if (obj == null)
							continue;
						if (obj instanceof String) {
							BasicNameValuePair vp = new BasicNameValuePair(key
									.toString(), obj.toString());
							nvps.add(vp);
						} else {
							throw new RuntimeException("POST请示不支持参数类型"
									+ obj.getClass() + "!");
						}
					}
				}
			}
			try {
				post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				send = post;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		// Added on top of the client's default headers rather than replacing them; send is never
		// null here because each branch above assigns it or throws.
		if (headers != null) {
			for (String key : headers.keySet()) {
				send.addHeader(key, headers.get(key));
			}
		}
		try{
			HttpResponse resp = client.execute(send);
			HttpEntity entity = resp.getEntity();
			// UTF-8 is only the fallback when the response names no charset; a response without an
			// entity leaves body null.
			data.setBody(entity == null ? null : EntityUtils.toString(entity, "UTF-8"));
			data.setHeaders(resp.getAllHeaders());
			data.setCode(resp.getStatusLine().getStatusCode());
			return data;
		} catch (ClientProtocolException e) {
			throw new RuntimeException("协议错误!，" + e.getMessage(), e);
		} catch(UnknownHostException e){
			// Clears the JVM's DNS caches so the next lookup of that host resolves again instead
			// of reusing the failed result.
			clearDNSCache();
			throw new RuntimeException("无法连接到接口，" + e.getMessage(), e);
		} catch (IOException e) {
			throw new RuntimeException("无法连接到接口，" + e.getMessage(),e);
		}finally{
			try{
				// Returns the connection to the manager on every path; errors here are ignored so
				// they don't replace the request's own exception.
				send.releaseConnection();
			}catch(Exception e){
			}
		}
	}
	/**
	 * 执行GET请求
	 */
	public static String get(String url, RequestParams params) {
		return send(url, params, true, false, true).getBody();
	}
	
	/**
	 * 执行GET请求
	 */
	public static String get(String url, RequestParams params,Map<String,String> headers) {
		return send(url, params, true, false, true,headers).getBody();
	}
	
	/**
	 * 执行GET请求
	 */
	public static String getNoEncode(String url, RequestParams params) {
		return send(url, params, true, false, false).getBody();
	}

	/**
	 * 执行POST请求
	 */
	public static String post(String url, RequestParams params) {
		return send(url, params, false, false, true).getBody();
	}

	/**
	 * 执行原生POST请求
	 */
	public static String postNoEncode(String url, RequestParams params) {
		return send(url, params, false, false, false).getBody();
	}
	
	/**
	 * 执行GET请求
	 */
	public static ResponseData getResponse(String url, RequestParams params) {
		return send(url, params, true, false, true);
	}

	/**
	 * 执行POST请求
	 */
	public static ResponseData postResponse(String url, RequestParams params) {
		return send(url, params, false, false, true);
	}
	
	/**
	 * 执行POST附带文件请求
	 */
	public static ResponseData postFile(String url, RequestParams params) {
		return send(url, params, false, true, false);
	}
	
	/**
	 * 执行GET请求
	 */
	public static String get(String url, RequestParams params,Map<String,String> headers,WebClient client) {
		return send(url, params, true, false, true,headers,client).getBody();
	}

	/**
	 * 执行POST请求
	 */
	public static String post(String url, RequestParams params,Map<String,String> headers,WebClient client) {
		return send(url, params, false, false, true,headers,client).getBody();
	}
	
	/**
	 * 执行POST附带文件请求
	 */
	public static String postFile(String url, RequestParams params,Map<String,String> headers,WebClient client) {
		return send(url, params, false, true, false,headers,client).getBody();
	}
	
	/**
	 * Empties InetAddress's private positive and negative lookup caches by reflection: each static
	 * field holds a Cache object whose "cache" map is cleared. Any reflection failure is printed
	 * and otherwise ignored, so callers are never interrupted by it.
	 */
	public static void clearDNSCache(){
	    // java.net.InetAddress
	    try {
	        Class<InetAddress> clazz = InetAddress.class;

	        Class<?> cacheClazz = Class.forName("java.net.InetAddress$Cache");
	        Field cacheMapField = cacheClazz.getDeclaredField("cache");
	        cacheMapField.setAccessible(true);
	        Field addressCacheField = clazz.getDeclaredField("addressCache");
	        addressCacheField.setAccessible(true);
	        // The field is static, so the argument passed to get is ignored.
	        Object addressCache = addressCacheField.get(clazz);
	        ((Map<?, ?>) cacheMapField.get(addressCache)).clear();

	        Field negativeCacheField = clazz.getDeclaredField("negativeCache");
	        negativeCacheField.setAccessible(true);
	        Object negativeCache = negativeCacheField.get(clazz);
	        ((Map<?, ?>) cacheMapField.get(negativeCache)).clear();

	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

}
