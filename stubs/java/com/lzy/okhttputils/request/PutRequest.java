// Stand-in for okhttputils' PutRequest: a PUT with the params sent as a url-encoded form body.
package com.lzy.okhttputils.request;

import okhttp3.Request;

public class PutRequest extends BaseRequest<PutRequest> {

    public PutRequest(String url) {
        super(url);
    }

    @Override
    protected Request completeRequest(Request.Builder builder) {
        return builder.url(url).put(formBody()).build();
    }
}
