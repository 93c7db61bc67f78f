/*
 * Fluent builder for GET requests: url, params and headers are collected in the inherited fields,
 * and build passes them to GetRequest.
 */
package com.briroza.platform.framework.core.okhttp.builder;

import com.briroza.platform.framework.core.okhttp.request.GetRequest;
import com.briroza.platform.framework.core.okhttp.request.RequestCall;

import java.util.Map;

public class GetBuilder extends OkHttpRequestBuilder implements HasParamsable
{
    public GetBuilder url(String url)
    {
        this.url = url;
        return this;
    }

    @Override
    public GetBuilder params(Map<String, String> params)
    {
        // Replaces the default map with the caller's own, so later addParams calls write into the
        // caller's map; a null map makes addParams throw.
        this.params = params;
        return this;
    }

    @Override
    public GetBuilder addParams(String key, String val)
    {
        params.put(key, val);
        return this;
    }

    public GetBuilder addHeader(String key, String val)
    {
        headers.put(key, val);
        return this;
    }

    @Override
    public RequestCall build()
    {
        // The params are appended to the URL as an encoded query string.
        return new GetRequest(url, tag, params, headers).build();
    }
}
