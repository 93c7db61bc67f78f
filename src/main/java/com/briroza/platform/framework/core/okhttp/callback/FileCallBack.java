/*
 * Streams a response body to a file on the okhttp worker thread and reports the progress of each
 * written chunk on the main thread through inProgress. It returns the File, which becomes the
 * argument of onResponse. Any I/O failure propagates out of parseNetworkResponse, and RequestCall
 * then reports it through onError.
 */
package com.briroza.platform.framework.core.okhttp.callback;

import com.briroza.platform.framework.core.okhttp.OkHttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Saves the response body as new File(destFileDir, destFileName); an empty name means the last
 * path segment of the URL. After onResponse(file) the framework calls onSuccess().
 */
public abstract class FileCallBack extends Callback<File>
{
    private String destFileDir;
    private String destFileName;

    public FileCallBack(String destFileDir, String destFileName)
    {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    /** Called on the main thread after onResponse, once the file is fully written. */
    public void onSuccess()
    {
    }

    @Override
    public File parseNetworkResponse(Response response) throws Exception
    {
        String name = destFileName;
        // With an empty name, a URL with path /files/app.apk and a query gives app.apk, because
        // the query is not part of any path segment.
        if (name.isEmpty()) {
            List<String> segments = response.request().url().pathSegments();
            name = segments.get(segments.size() - 1);
        }
        File dir = new File(destFileDir);
        // mkdirs also creates missing parent folders, and an existing file of the same name is
        // overwritten below.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, name);

        ResponseBody body = response.body();
        final long total = body.contentLength();
        InputStream in = body.byteStream();
        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            long sum = 0;
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                sum += len;
                // This is the fraction written so far; for example, 8192 of 32768 bytes gives
                // 0.25. Multiplying by 1.0f turns the long division into a float division.
                final float progress = sum * 1.0f / total;
                // There is one post per chunk, and progress and total are captured as final
                // copies, so each Runnable reports the values of its own iteration.
                OkHttpUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        inProgress(progress, total);
                    }
                });
            }
            out.flush();
        } finally {
            // Both streams are closed even when a read or write throws, and the exception still
            // propagates to the caller.
            in.close();
            out.close();
        }
        return file;
    }
}
