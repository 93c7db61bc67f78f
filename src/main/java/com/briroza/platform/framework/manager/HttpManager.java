/*
 * Each method starts a request from OkHttpUtils, fills in the URL and any body, and executes it at
 * once with the given callback. Results therefore arrive through that callback, not as a return
 * value. The WithToken variants use the OkHttpUtils builders of the same name.
 */
package com.briroza.platform.framework.manager;

import com.briroza.platform.framework.core.okhttp.OkHttpUtils;
import com.briroza.platform.framework.core.okhttp.builder.PostFormBuilder;
import com.briroza.platform.framework.core.okhttp.callback.Callback;
import com.briroza.platform.framework.core.okhttp.callback.FileCallBack;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;

/**
 * Short forms of the common OkHttpUtils request chains.
 */
public class HttpManager
{
    /**
     * The raw Callback type accepts any result type, and the callback's own parser decides what
     * the body becomes.
     */
    public static void getJson(String url, Callback callback)
    {
        OkHttpUtils.get().url(url).build().execute(callback);
    }

    public static void getJsonWithToken(String url, Callback callback)
    {
        OkHttpUtils.getWithToken().url(url).build().execute(callback);
    }

    public static void postWithToken(String url, Callback callback)
    {
        OkHttpUtils.postWithToken().url(url).build().execute(callback);
    }

    public static void postJsonWithToken(String url, String json, Callback callback)
    {
        // The JSON text is sent as it is with a UTF-8 JSON media type, and nothing here checks
        // that it is valid JSON.
        OkHttpUtils.postStringWithToken()
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .url(url)
                .content(json)
                .build()
                .execute(callback);
    }

    /** Multipart POST with token: the file as part fileKey, plus params as form fields. */
    public static void uploadFile(String url, Map<String, String> params, File file, String fileKey, Callback callback)
    {
        PostFormBuilder builder = OkHttpUtils.postWithToken().url(url).addFile(fileKey, file);
        // A null params map is skipped, and the upload then carries only the file part.
        if (params != null) {
            builder.params(params);
        }
        builder.build().execute(callback);
    }

    public static void downloadFile(String url, FileCallBack callback)
    {
        // This is a plain GET: FileCallBack writes the body to disk, and RequestCall calls its
        // onSuccess after onResponse.
        OkHttpUtils.get().url(url).build().execute(callback);
    }
}
