/*
 * Makes a POST whose whole body is the given text, sent with the given media type.
 */
package com.briroza.platform.framework.core.okhttp.request;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostStringRequest extends OkHttpRequest
{
    private String content;
    private MediaType mediaType;

    public PostStringRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers,
                             String content, MediaType mediaType)
    {
        super(url, tag, params, headers);
        this.content = content;
        this.mediaType = mediaType;
    }

    @Override
    public Request generateRequest()
    {
        // okhttp encodes the text as UTF-8 and adds charset=utf-8 when the media type names no
        // charset, and a null media type sends no Content-Type.
        return newRequestBuilder().post(RequestBody.create(mediaType, content)).build();
    }
}
