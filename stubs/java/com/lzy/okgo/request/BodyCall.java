// Part of the OkGo stand-in: sends one request with a JSON body on the shared okhttp3 client
// and reports the outcome to an OkGo StringCallback on the main thread.
package com.lzy.okgo.request;

import android.os.Handler;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okhttputils.OkHttpUtils;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class BodyCall {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private BodyCall() {
    }

    /**
     * Reports only through onSuccess or onError. OkGo's own callback also receives onBefore and
     * onAfter, which this stub never calls.
     */
    static void enqueue(String method, String url, Map<String, String> headers, String json, Object tag,
                        final StringCallback callback) {
        final Handler delivery = OkHttpUtils.getInstance().getDelivery();
        Request request;
        try {
            Request.Builder builder = new Request.Builder().url(url);
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getValue() != null) {
                    builder.header(e.getKey(), e.getValue());
                }
            }
            if (tag != null) {
                builder.tag(tag);
            }
            RequestBody body = RequestBody.create(JSON, json == null ? "" : json);
            request = builder.method(method, body).build();
        } catch (final RuntimeException e) {
            delivery.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(null, null, e);
                }
            });
            return;
        }

        // OkGo normally uses its own client. This stub queues the call on OkHttpUtils' shared
        // client instead, so OkHttpUtils.cancelTag with the same tag also cancels it.
        OkHttpUtils.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled()) {
                    error(delivery, callback, call, null, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                MediaType type;
                byte[] bytes;
                String text;
                try {
                    ResponseBody body = response.body();
                    type = body.contentType();
                    bytes = body.bytes();
                    text = ResponseBody.create(type, bytes).string();
                } catch (IOException e) {
                    response.close();
                    error(delivery, callback, call, null, e);
                    return;
                }
                // The body above is used up, so callers get a copy with a fresh one.
                Response readable = response.newBuilder().body(ResponseBody.create(type, bytes)).build();
                if (!response.isSuccessful()) {
                    error(delivery, callback, call, readable, new IllegalStateException("HTTP " + response.code()
                            + " " + response.message() + " for " + call.request().url()));
                    return;
                }
                success(delivery, callback, call, text, readable);
            }
        });
    }

    private static void success(Handler delivery, final StringCallback callback, final Call call,
                                final String s, final Response response) {
        delivery.post(new Runnable() {
            @Override
            public void run() {
                if (!call.isCanceled()) {
                    callback.onSuccess(s, call, response);
                }
            }
        });
    }

    private static void error(Handler delivery, final StringCallback callback, final Call call,
                              final Response response, final Exception e) {
        delivery.post(new Runnable() {
            @Override
            public void run() {
                if (!call.isCanceled()) {
                    callback.onError(call, response, e);
                }
            }
        });
    }
}
