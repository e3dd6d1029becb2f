/*
 * Holds the result of one executed request, its body text, status code and raw headers, as filled
 * in by WebClientHelper.send.
 */
package com.prinero.http;

import org.apache.http.Header;

public class ResponseData {
    private String body;

    /**
     * Stays 0 until setCode is called.
     */
    private int code;

    private Header[] headers;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }


    public Header[] getHeaders() {
        return headers;
    }

    public void setHeaders(Header[] headers) {
        this.headers = headers;
    }


    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("header:\n-----------------\n");
        if (headers != null) {
            for (Header h : headers) {
                sb.append(h.getName() + ":" + h.getValue() + "\n");
            }
        }
        sb.append("body:\n-----------------\n" + body);
        return sb.toString();
    }

    /**
     * Returns the value of the first header whose name matches key ignoring case, or null when
     * there are no headers or none matches; key must not be null.
     */
    public String getHeader(String key) {
        if (headers == null)
            return null;
        for (Header h : headers) {
            if (h.getName() != null && h.getName().toLowerCase().equals(key.toLowerCase()))
                return h.getValue();
        }
        return null;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
