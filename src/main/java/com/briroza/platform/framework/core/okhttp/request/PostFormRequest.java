/*
 * Makes a POST whose body depends on whether any files are attached: URL-encoded form fields
 * alone, or a multipart/form-data body with the same fields plus one part per file.
 */
package com.briroza.platform.framework.core.okhttp.request;

import java.io.File;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostFormRequest extends OkHttpRequest
{
    private Map<String, File> files;

    public PostFormRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers,
                           Map<String, File> files)
    {
        super(url, tag, params, headers);
        this.files = files;
    }

    @Override
    public Request generateRequest()
    {
        RequestBody body;
        // An empty files map selects the URL-encoded form; for example, params {a=1, b=2} are sent
        // as a=1&b=2. A null map throws here, and RequestCall reports that through onError.
        if (files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                form.add(entry.getKey(), entry.getValue());
            }
            body = form.build();
        } else {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> entry : params.entrySet()) {
                multipart.addFormDataPart(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, File> entry : files.entrySet()) {
                File file = entry.getValue();
                // Each file becomes a part named by its map key, carrying the file's own name and
                // the generic binary type; okhttp reads the file only when the body is written.
                multipart.addFormDataPart(entry.getKey(), file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file));
            }
            body = multipart.build();
        }
        return newRequestBuilder().post(body).build();
    }
}
