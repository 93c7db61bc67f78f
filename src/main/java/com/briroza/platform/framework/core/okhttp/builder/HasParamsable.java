/*
 * Builder contract for replacing the whole request parameter map or adding one parameter.
 */
package com.briroza.platform.framework.core.okhttp.builder;

import java.util.Map;

public interface HasParamsable
{
    OkHttpRequestBuilder params(Map<String, String> params);
    OkHttpRequestBuilder addParams(String key, String val);
}
