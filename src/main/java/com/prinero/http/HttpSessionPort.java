/*
 * Keeps one WebClient for the life of the instance, so cookies and pooled connections carry over
 * between calls, and sends every request through getUrl and then WebClientHelper.send with that
 * client. getUrl turns relative paths into addresses on the configured remote host and tags them
 * with the compcode parameter. download works apart from the client: it streams a file over a
 * plain HttpURLConnection, so it shares no cookies with the other calls.
 */
package com.prinero.http;

import com.prinero.util.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpSessionPort {
	protected Log log = LogFactory.getLog(getClass());

	private WebClient client;
	
	public HttpSessionPort() {
		client = new WebClient();
	}
	
	public WebClient getClient() {
		return client;
	}

	public String getUrl(String url){
		try{
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				String baseurl = Config.getRemoteHostUrl();
				// Skipped when the path already starts with the configured base, so it is not
				// prefixed twice.
				if(!url.startsWith(baseurl)){
					if (!url.startsWith("/")) {
						url = baseurl + "/" + url;
					} else {
						url = baseurl + url;
					}
				}
			}
			// Added to every URL, absolute ones included; if compcode is null, URLEncoder.encode
			// fails and the catch below rethrows it as a RuntimeException.
			String astr = "settocompcodeenc=false&settocompcode=" + URLEncoder.encode(Config.getProperty("compcode"),"UTF-8");
			if(url.indexOf("?")<0){
				url += "?" + astr;
			}else{
				url += "&" + astr;
			}
			log.debug("ReturnURL:" + url);
			return url;
		}catch(Exception e){
			throw new RuntimeException("生成地址失败!",e);
		}
	}

	/**
	 * 执行基本请求
	 */
	public ResponseData send(String url, RequestParams params, boolean get,boolean withfile, boolean parsecode) {
		return WebClientHelper.send(getUrl(url), params, get, withfile, parsecode, null, client);
	}
	
	/**
	 * 执行GET请求
	 */
	public String get(String url, RequestParams params) {
		return send(url, params, true, false, true).getBody();
	}
	
	/**
	 * 执行GET请求,带HEADER
	 */
	public String get(String url, RequestParams params,
			Map<String, String> headers) {
		// Calls WebClientHelper directly because this class's send takes no header map; the shared
		// client is still used.
		return WebClientHelper.send(getUrl(url), params, true, false, true,
				headers, client).getBody();
	}
	
	/**
	 * 执行GET请求
	 */
	public String getNoEncode(String url, RequestParams params) {
		return send(url, params, true, false, false).getBody();
	}

	/**
	 * 执行POST请求
	 */
	public String post(String url, RequestParams params) {
		return send(url, params, false, false, true).getBody();
	}

	/**
	 * 执行原生POST请求
	 */
	public String postNoEncode(String url, RequestParams params) {
		return send(url, params, false, false, false).getBody();
	}
	
	/**
	 * 执行GET请求
	 */
	public ResponseData getResponse(String url, RequestParams params) {
		return send(url, params, true, false, true);
	}

	/**
	 * 执行POST请求
	 */
	public ResponseData postResponse(String url, RequestParams params) {
		return send(url, params, false, false, true);
	}
	
	/**
	 * 执行POST附带文件请求
	 */
	public ResponseData postFile(String url, RequestParams params) {
		return send(url, params, false, true, false);
	}
	

	/**
	 * Both timeouts are in milliseconds and apply only to download, not to requests made through
	 * the client.
	 */
	protected int connectTimeout = 5000;
	
	protected int readTimeout = 5000;
	
	/**
	 * 执行文件下载
	 */
	public int download(String urlstr, File tagfile) {
		// Paths that don't start with "http" go through getUrl and gain the compcode parameter;
		// full URLs are used unchanged.
		if(!urlstr.startsWith("http")){
			urlstr = getUrl(urlstr);
		}
		InputStream inStream = null;
		FileOutputStream fs = null;
		HttpURLConnection conn = null;
		URL url = null;
		log.debug("downloadurl:" + urlstr);
		try {
			url = new URL(urlstr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.connect();
			inStream = conn.getInputStream();
			
			// Header field 0 is the status line, such as "HTTP/1.1 200 OK"; a line containing 200
			// counts as success and the body is copied into tagfile.
			String status = conn.getHeaderField(0);
			if(status != null && status.indexOf("200") >= 0){
				fs = new FileOutputStream(tagfile);
				byte[] buffer = new byte[1204];
				int byteread = 0;
				while ((byteread = inStream.read(buffer)) > 0) {
					fs.write(buffer, 0, byteread);
				}
				fs.flush();
				fs.close();
				fs = null;
				return 200;
			}else{
				// the status line is "HTTP/1.x NNN ...", so take the parsed code
				return status == null ? 500 : conn.getResponseCode();
			}
		} catch(FileNotFoundException e){
			// HttpURLConnection.getInputStream throws FileNotFoundException for a 404 response, so
			// that case comes back as a code rather than an exception.
			return 404;
		} catch (Exception e) {
			log.debug("下载" + urlstr + "出错!", e);
			throw new RuntimeException("执行文件下载失败，原因：" + e.getMessage(), e);
		} finally {
			try {
				if(conn != null){
					conn.disconnect();
				}
			} catch (Exception e) {
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (Exception e) {
				}
			}
			if (fs != null) {
				try {
					fs.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
}
