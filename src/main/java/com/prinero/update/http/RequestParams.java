/*
 * Collects named request values that WebClientHelper reads through getParams to build a query
 * string, form body or multipart body. Each name maps to a Vector of distinct non-null values in
 * insertion order, and every add returns this so calls chain.
 */
package com.prinero.update.http;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class RequestParams {

	private Map<String, Vector<Object>> params = new HashMap<String, Vector<Object>>();

	public static RequestParams get() {
		return new RequestParams();
	}

	/**
	 * Creates the name's Vector on first use, then skips nulls and values already present by
	 * equals, so adding "a" twice keeps one entry.
	 */
	private RequestParams addObject(String name, Object[] vals) {
		Vector<Object> ls = params.get(name);
		if (ls == null) {
			ls = new Vector<Object>();
			params.put(name, ls);
		}
		for (Object val : vals) {
			if (val == null) {
				continue;
			}
			if (!ls.contains(val)) {
				ls.add(val);
			}
		}
		return this;
	}

	public RequestParams add(String name, String val) {
		return addObject(name, new String[] { val });
	}

	public RequestParams add(String name, Object[] vals) {
		String[] nvals = new String[vals.length];
		for (int i = 0; i < vals.length; i++) {
			nvals[i] = vals[i] == null ? null : vals[i].toString();
		}
		return addObject(name, nvals);
	}

	public RequestParams add(String name, File val) {
		return addObject(name, new File[] { val });
	}

	public RequestParams add(String name, File[] vals) {
		return addObject(name, vals);
	}

	public Map<String, Vector<Object>> getParams() {
		return params;
	}

	public String toString() {
		return params.toString();
	}
}
