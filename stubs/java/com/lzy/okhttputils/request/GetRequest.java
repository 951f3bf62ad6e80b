// Stand-in for okhttputils' GetRequest: a GET with the params sent as query parameters.
package com.lzy.okhttputils.request;

import okhttp3.Request;

public class GetRequest extends BaseRequest<GetRequest> {

    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected Request completeRequest(Request.Builder builder) {
        return builder.url(urlWithParams()).get().build();
    }
}
