// Stand-in for OkGo's entry point: creates the POST/PUT builders; they run on the same shared
// okhttp3 client as OkHttpUtils.
package com.lzy.okgo;

import com.lzy.okgo.request.PostRequest;
import com.lzy.okgo.request.PutRequest;

public class OkGo {

    private OkGo() {
    }

    public static PostRequest post(String url) {
        return new PostRequest(url);
    }

    public static PutRequest put(String url) {
        return new PutRequest(url);
    }
}
