package com.briroza.platform.framework.core.okhttp.request;

import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A request with any method name, e.g. "HEAD" with no body. The body is requestBody, or else the
 * content as text, or none.
 */
public class OtherRequest extends OkHttpRequest
{
    private RequestBody requestBody;
    private String content;
    private String method;

    public OtherRequest(RequestBody requestBody, String content, String method, String url, Object tag,
                        Map<String, String> params, Map<String, String> headers)
    {
        super(url, tag, params, headers);
        this.requestBody = requestBody;
        this.content = content;
        this.method = method;
    }

    @Override
    public Request generateRequest()
    {
        RequestBody body = requestBody;
        if (body == null && content != null) {
            body = RequestBody.create(null, content);
        }
        return newRequestBuilder().method(method, body).build();
    }
}
