/*
 * Shared fields of the request builders; the insertion-ordered maps keep params and headers in the
 * order they were added.
 */
package com.briroza.platform.framework.core.okhttp.builder;

import com.briroza.platform.framework.core.okhttp.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Common state of the request builders.
 */
public abstract class OkHttpRequestBuilder
{
    protected String url;
    protected Object tag;
    protected Map<String, String> params = new LinkedHashMap<>();
    protected Map<String, String> headers = new LinkedHashMap<>();

    public abstract RequestCall build();
}
