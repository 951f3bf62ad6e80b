// Stand-in for okhttputils' DeleteRequest: a DELETE with the params as query parameters and an
// optional string body set with content().
package com.lzy.okhttputils.request;

import okhttp3.Request;

public class DeleteRequest extends BaseRequest<DeleteRequest> {

    public DeleteRequest(String url) {
        super(url);
    }

    public DeleteRequest content(String content) {
        this.content = content;
        String trimmed = content == null ? "" : content.trim();
        this.contentType = trimmed.startsWith("{") || trimmed.startsWith("[") ? JSON : TEXT;
        return this;
    }

    @Override
    protected Request completeRequest(Request.Builder builder) {
        builder.url(urlWithParams());
        if (content != null) {
            return builder.delete(contentBody()).build();
        }
        return builder.delete().build();
    }
}
