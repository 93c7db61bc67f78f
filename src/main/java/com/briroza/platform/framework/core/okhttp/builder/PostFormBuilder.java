package com.briroza.platform.framework.core.okhttp.builder;

import com.briroza.platform.framework.core.okhttp.request.PostFormRequest;
import com.briroza.platform.framework.core.okhttp.request.RequestCall;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POST of form params; with a file added it becomes a multipart form.
 */
public class PostFormBuilder extends OkHttpRequestBuilder implements HasParamsable
{
    private Map<String, File> files = new LinkedHashMap<>();

    public PostFormBuilder url(String url)
    {
        this.url = url;
        return this;
    }

    @Override
    public PostFormBuilder params(Map<String, String> params)
    {
        this.params = params;
        return this;
    }

    @Override
    public PostFormBuilder addParams(String key, String val)
    {
        params.put(key, val);
        return this;
    }

    public PostFormBuilder addHeader(String key, String val)
    {
        headers.put(key, val);
        return this;
    }

    /** Adds a file part named key; the part's file name is the file's own name. */
    public PostFormBuilder addFile(String key, File file)
    {
        files.put(key, file);
        return this;
    }

    @Override
    public RequestCall build()
    {
        return new PostFormRequest(url, tag, params, headers, files).build();
    }
}
