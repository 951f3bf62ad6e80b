// Stand-in for okhttputils' StringCallback: receives a request's outcome as a string on the
// main thread, in the order onBefore, onResponse or onError, onAfter.
package com.lzy.okhttputils.callback;

import com.lzy.okhttputils.request.BaseRequest;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public abstract class StringCallback {

    /** Called before the request goes out. */
    public void onBefore(BaseRequest request) {
    }

    /**
     * A 2xx reply (or a cached copy of one when isFromCache). The response's body can still be
     * read; s is that body decoded as text.
     */
    public abstract void onResponse(boolean isFromCache, String s, Request request, Response response);

    /**
     * The request failed. For a non-2xx reply response is that reply with its body still
     * readable; for a network failure response is null.
     */
    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
    }

    /** Called after each onResponse or onError; s is null after an error. */
    public void onAfter(boolean isFromCache, String s, Call call, Response response, Exception e) {
    }
}
