package com.briroza.platform.framework.core.okhttp.request;

import java.util.Map;

import okhttp3.Headers;
import okhttp3.Request;

/**
 * A request as the builders describe it; the okhttp Request is made only when it is executed.
 */
public abstract class OkHttpRequest
{
    protected String url;
    protected Object tag;
    protected Map<String, String> params;
    protected Map<String, String> headers;

    protected OkHttpRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers)
    {
        this.url = url;
        this.tag = tag;
        this.params = params;
        this.headers = headers;
    }

    public RequestCall build()
    {
        return new RequestCall(this);
    }

    /** Builds the okhttp Request; throws on a bad URL or header (okhttp rejects nulls). */
    public abstract Request generateRequest();

    protected Request.Builder newRequestBuilder()
    {
        return new Request.Builder().url(url).tag(tag).headers(Headers.of(headers));
    }
}
