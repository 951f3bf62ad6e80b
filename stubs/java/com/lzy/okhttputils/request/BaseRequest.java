// Stand-in for okhttputils' BaseRequest: the shared builder (url, headers, params, tag, cache) and
// the engine that runs the built okhttp3 request asynchronously and reports to a StringCallback.
package com.lzy.okhttputils.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.model.HttpParams;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class BaseRequest<R extends BaseRequest<R>> {

    static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

    /**
     * Cached replies are kept only in memory, at most this many, and are lost when the process
     * ends. okhttputils keeps its cache in a database instead.
     */
    private static final int CACHE_LIMIT = 100;

    // Successful replies by cache key, least recently used dropped first.
    private static final Map<String, CachedResponse> CACHE =
            new LinkedHashMap<String, CachedResponse>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CachedResponse> eldest) {
                    return size() > CACHE_LIMIT;
                }
            };

    protected final String url;
    protected final Map<String, String> params = new LinkedHashMap<String, String>();
    /** A string body (JSON or other) that replaces the form body; params then go in the query. */
    protected String content;
    protected MediaType contentType;

    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private Object tag;
    private String cacheKey;
    private CacheMode cacheMode;

    protected BaseRequest(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    private R self() {
        return (R) this;
    }

    public R tag(Object tag) {
        this.tag = tag;
        return self();
    }

    public R headers(String key, String value) {
        headers.put(key, value);
        return self();
    }

    public R params(String key, String value) {
        params.put(key, value);
        return self();
    }

    public R params(HttpParams httpParams) {
        if (httpParams != null) {
            params.putAll(httpParams.asMap());
        }
        return self();
    }

    public R cacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
        return self();
    }

    public R cacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return self();
    }

    /** Sets url, method and body on a builder that already has the headers and tag. */
    protected abstract Request completeRequest(Request.Builder builder);

    /** The url with every string param appended as a query parameter. */
    protected HttpUrl urlWithParams() {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            builder.addQueryParameter(e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        return builder.build();
    }

    protected RequestBody formBody() {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            builder.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        return builder.build();
    }

    protected RequestBody contentBody() {
        return RequestBody.create(contentType, content);
    }

    private Request buildRequest() {
        Request.Builder builder = new Request.Builder();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getValue() != null) {
                builder.header(e.getKey(), e.getValue());
            }
        }
        if (tag != null) {
            builder.tag(tag);
        }
        return completeRequest(builder);
    }

    private String effectiveCacheKey(Request request) {
        if (cacheKey != null) {
            return cacheKey;
        }
        StringBuilder key = new StringBuilder(request.method()).append(' ').append(urlWithParams());
        if (content != null) {
            key.append('\n').append(content);
        }
        return key.toString();
    }

    public void execute(final StringCallback callback) {
        final Handler delivery = OkHttpUtils.getInstance().getDelivery();
        runOnMain(delivery, new Runnable() {
            @Override
            public void run() {
                callback.onBefore(BaseRequest.this);
            }
        });

        final Request request;
        try {
            request = buildRequest();
        } catch (final RuntimeException e) {
            // e.g. an unusable url or header value: nothing can be sent
            delivery.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(false, null, null, e);
                    callback.onAfter(false, null, null, null, e);
                }
            });
            return;
        }

        final CacheMode mode = cacheMode == CacheMode.NO_CACHE ? null : cacheMode;
        final String key = mode == null ? null : effectiveCacheKey(request);
        final Call call = OkHttpUtils.getInstance().getOkHttpClient().newCall(request);

        if (mode == CacheMode.FIRST_CACHE_THEN_REQUEST) {
            CachedResponse cached = readCache(key);
            if (cached != null) {
                deliverSuccess(delivery, callback, call, true, cached.text(), cached.toResponse());
            }
        }

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                if (!c.isCanceled()) {
                    failed(delivery, callback, c, mode, key, null, e);
                }
            }

            @Override
            public void onResponse(Call c, Response response) {
                byte[] bytes;
                MediaType type;
                try {
                    ResponseBody body = response.body();
                    type = body.contentType();
                    bytes = body.bytes();
                } catch (IOException e) {
                    response.close();
                    failed(delivery, callback, c, mode, key, null, e);
                    return;
                }
                // The body above is used up, so callers get a copy with a fresh one.
                Response readable = response.newBuilder().body(ResponseBody.create(type, bytes)).build();
                if (!response.isSuccessful()) {
                    failed(delivery, callback, c, mode, key, readable,
                            new IllegalStateException("HTTP " + response.code() + " " + response.message()
                                    + " for " + c.request().url()));
                    return;
                }
                CachedResponse fresh = new CachedResponse(response, type, bytes);
                if (mode != null) {
                    writeCache(key, fresh);
                }
                deliverSuccess(delivery, callback, c, false, fresh.text(), readable);
            }
        });
    }

    private static void failed(Handler delivery, final StringCallback callback, final Call call, CacheMode mode,
                               String key, final Response response, final Exception e) {
        if (mode == CacheMode.REQUEST_FAILED_READ_CACHE) {
            CachedResponse cached = readCache(key);
            if (cached != null) {
                deliverSuccess(delivery, callback, call, true, cached.text(), cached.toResponse());
                return;
            }
        }
        delivery.post(new Runnable() {
            @Override
            public void run() {
                if (call.isCanceled()) {
                    return;
                }
                callback.onError(false, call, response, e);
                callback.onAfter(false, null, call, response, e);
            }
        });
    }

    private static void deliverSuccess(Handler delivery, final StringCallback callback, final Call call,
                                       final boolean isFromCache, final String s, final Response response) {
        delivery.post(new Runnable() {
            @Override
            public void run() {
                if (call.isCanceled()) {
                    return;
                }
                callback.onResponse(isFromCache, s, call.request(), response);
                callback.onAfter(isFromCache, s, call, response, null);
            }
        });
    }

    private static void runOnMain(Handler delivery, Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            delivery.post(r);
        }
    }

    private static CachedResponse readCache(String key) {
        synchronized (CACHE) {
            return CACHE.get(key);
        }
    }

    public static void clearCache() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    private static void writeCache(String key, CachedResponse value) {
        synchronized (CACHE) {
            CACHE.put(key, value);
        }
    }

    /** A successful reply kept without its (one-shot) body, plus the body's bytes. */
    private static final class CachedResponse {
        private final Response head;
        private final MediaType type;
        private final byte[] bytes;

        CachedResponse(Response response, MediaType type, byte[] bytes) {
            this.head = response.newBuilder().body(null).build();
            this.type = type;
            this.bytes = bytes;
        }

        Response toResponse() {
            return head.newBuilder().body(ResponseBody.create(type, bytes)).build();
        }

        String text() {
            try {
                return ResponseBody.create(type, bytes).string();
            } catch (IOException e) {
                // reading from an in-memory buffer does not fail
                throw new IllegalStateException(e);
            }
        }
    }
}
