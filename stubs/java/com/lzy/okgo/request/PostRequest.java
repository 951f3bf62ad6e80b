// Stand-in for OkGo's PostRequest: a POST carrying headers and a JSON body set with upJson().
package com.lzy.okgo.request;

import com.lzy.okgo.callback.StringCallback;

import java.util.LinkedHashMap;
import java.util.Map;

public class PostRequest {

    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private String json;
    private Object tag;

    public PostRequest(String url) {
        this.url = url;
    }

    public PostRequest headers(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public PostRequest upJson(String json) {
        this.json = json;
        return this;
    }

    /**
     * With the shared client, OkHttpUtils.cancelTag also cancels this POST, unlike the separate
     * real libraries.
     */
    public PostRequest tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public void execute(StringCallback callback) {
        BodyCall.enqueue("POST", url, headers, json, tag, callback);
    }
}
