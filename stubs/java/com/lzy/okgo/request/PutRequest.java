// Stand-in for OkGo's PutRequest: a PUT carrying headers and a JSON body set with upJson().
package com.lzy.okgo.request;

import com.lzy.okgo.callback.StringCallback;

import java.util.LinkedHashMap;
import java.util.Map;

public class PutRequest {

    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private String json;
    private Object tag;

    public PutRequest(String url) {
        this.url = url;
    }

    public PutRequest headers(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public PutRequest upJson(String json) {
        this.json = json;
        return this;
    }

    /**
     * With the shared client, OkHttpUtils.cancelTag also cancels this PUT, unlike the separate
     * real libraries.
     */
    public PutRequest tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public void execute(StringCallback callback) {
        BodyCall.enqueue("PUT", url, headers, json, tag, callback);
    }
}
