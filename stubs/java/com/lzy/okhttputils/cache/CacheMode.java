// Stand-in for okhttputils' CacheMode: how a request combines the network with the
// in-memory response cache kept by BaseRequest.
package com.lzy.okhttputils.cache;

public enum CacheMode {
    /** Go to the network only; nothing is cached or read from the cache. */
    NO_CACHE,
    /** Deliver the cached response (if any) at once, then the network response. */
    FIRST_CACHE_THEN_REQUEST,
    /** Go to the network; only when that fails deliver the cached response instead. */
    REQUEST_FAILED_READ_CACHE
}
