/*
 * Collects the URL, headers, body text and media type of a POST through chained setters that each
 * return this builder. build() turns them into a PostStringRequest wrapped in a RequestCall, and
 * the okhttp Request itself is only made when that call executes.
 */
package com.briroza.platform.framework.core.okhttp.builder;

import com.briroza.platform.framework.core.okhttp.request.PostStringRequest;
import com.briroza.platform.framework.core.okhttp.request.RequestCall;

import okhttp3.MediaType;

/**
 * POST of one string body with the given media type.
 */
public class PostStringBuilder extends OkHttpRequestBuilder
{
    private String content;
    private MediaType mediaType;

    public PostStringBuilder url(String url)
    {
        this.url = url;
        return this;
    }

    public PostStringBuilder addHeader(String key, String val)
    {
        // headers is a map, so adding the same key again replaces the earlier value instead of
        // sending both.
        headers.put(key, val);
        return this;
    }

    public PostStringBuilder content(String content)
    {
        this.content = content;
        return this;
    }

    public PostStringBuilder mediaType(MediaType mediaType)
    {
        this.mediaType = mediaType;
        return this;
    }

    @Override
    public RequestCall build()
    {
        return new PostStringRequest(url, tag, params, headers, content, mediaType).build();
    }
}
