/*
 * Holds the UTF-8 decoded body and all headers of one HTTP response as filled in by
 * WebClientHelper.send, with a text dump and a case-insensitive header lookup.
 */
package com.prinero.update.http;

import org.apache.http.Header;

public class ResponseData {

    private String body;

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
     * Lowercases both names before comparing and returns the first match's value; returns null
     * when headers were never set or nothing matches, and key must not be null.
     */
    public String getHeader(String key) {
        if (headers == null) return null;
        for (Header h : headers) {
            if (h.getName() != null
                    && h.getName().toLowerCase()
                            .equals(key.toLowerCase())) return h.getValue();
        }
        return null;
    }
}
