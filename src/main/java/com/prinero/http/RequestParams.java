/*
 * Collects request parameters as a map from name to a list of values, strings or files, which
 * WebClientHelper.send turns into a query string, a form body or multipart parts.
 */
package com.prinero.http;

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
     * Creates the list for a name even when every value is skipped; nulls and values equal to one
     * already stored are dropped, so adding "x" twice under one name keeps a single "x".
     */
    private RequestParams addObject(String name, Object[] vals) {
        Vector<Object> ls = params.get(name);
        if (ls == null) {
            ls = new Vector<Object>();
            params.put(name, ls);
        }
        for (Object val : vals) {
            if (val != null && !ls.contains(val)) {
                ls.add(val);
            }
        }
        return this;
    }

    public RequestParams add(String name, String val) {
        return addObject(name, new String[]{val});
    }

    public RequestParams add(String name, Object[] vals) {
        // Each value becomes its toString, e.g. {1, "1", null} stores just "1": the null stays
        // null and is skipped, and the second "1" is a duplicate.
        String[] nvals = new String[vals.length];
        for (int i = 0; i < vals.length; i++) {
            nvals[i] = vals[i] == null ? null : vals[i].toString();
        }
        return addObject(name, nvals);
    }

    public RequestParams add(String name, File val) {
        return addObject(name, new File[]{val});
    }

    public RequestParams add(String name, File[] vals) {
        return addObject(name, vals);
    }

    /**
     * Returns the live map, so changes made through it affect the request.
     */
    public Map<String, Vector<Object>> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
