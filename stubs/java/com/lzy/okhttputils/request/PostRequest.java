// Stand-in for okhttputils' PostRequest: a POST sending the params as a form body, as multipart
// when files are added, or a JSON body from postJson() (the params then go in the query).
package com.lzy.okhttputils.request;

import java.io.File;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostRequest extends BaseRequest<PostRequest> {

    private final Map<String, File> files = new LinkedHashMap<String, File>();

    public PostRequest(String url) {
        super(url);
    }

    public PostRequest params(String key, File file) {
        files.put(key, file);
        return this;
    }

    public PostRequest postJson(String json) {
        this.content = json;
        this.contentType = JSON;
        return this;
    }

    @Override
    protected Request completeRequest(Request.Builder builder) {
        if (content != null) {
            return builder.url(urlWithParams()).post(contentBody()).build();
        }
        builder.url(url);
        if (files.isEmpty()) {
            return builder.post(formBody()).build();
        }
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> e : params.entrySet()) {
            multipart.addFormDataPart(e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        for (Map.Entry<String, File> e : files.entrySet()) {
            File file = e.getValue();
            String guessed = URLConnection.guessContentTypeFromName(file.getName());
            MediaType type = MediaType.parse(guessed != null ? guessed : "application/octet-stream");
            multipart.addFormDataPart(e.getKey(), file.getName(), RequestBody.create(type, file));
        }
        return builder.post(multipart.build()).build();
    }
}
