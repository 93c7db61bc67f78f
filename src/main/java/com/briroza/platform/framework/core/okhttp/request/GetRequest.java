/*
 * Makes a GET whose params are added as query parameters after any query the URL already has.
 */
package com.briroza.platform.framework.core.okhttp.request;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class GetRequest extends OkHttpRequest
{
    public GetRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers)
    {
        super(url, tag, params, headers);
    }

    @Override
    public Request generateRequest()
    {
        // HttpUrl.get throws on a malformed URL, and RequestCall.execute reports that through
        // onError; for example, a URL ending in ?a=1 with params {b=2} becomes ?a=1&b=2.
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        // This url call replaces the plain URL that newRequestBuilder set and keeps its tag and
        // headers.
        return newRequestBuilder().url(urlBuilder.build()).get().build();
    }
}
