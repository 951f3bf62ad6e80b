// Stand-in for OkGo's StringCallback: receives a request's outcome on the main thread, the body
// as text on success, or the failing reply (body still readable) and an exception on error.
package com.lzy.okgo.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class StringCallback {

    /** A 2xx reply; s is its body decoded as text. */
    public abstract void onSuccess(String s, Call call, Response response);

    /** Non-2xx reply (response set, body readable) or network failure (response null). */
    public void onError(Call call, Response response, Exception e) {
    }
}
