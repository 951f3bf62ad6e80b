// Stand-in for okhttputils' HttpParams: an ordered set of string request parameters
// handed to a request in one go with params(HttpParams).
package com.lzy.okhttputils.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpParams {

    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public HttpParams() {
    }

    public void put(String key, String value) {
        params.put(key, value);
    }

    /** Read-only view used by the requests when they copy the parameters in. */
    public Map<String, String> asMap() {
        return Collections.unmodifiableMap(params);
    }
}
