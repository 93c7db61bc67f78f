/*
 * Turns an OkHttpRequest into an okhttp call and reports its outcome to a Callback. The request is
 * built and enqueued on the caller's thread, and okhttp delivers the response on its worker
 * thread, where parseNetworkResponse runs. The result or error is then handed to the main thread.
 * Failures from building, from the network, from a status outside 2xx or from parsing all end in
 * onError followed by onAfter.
 */
package com.briroza.platform.framework.core.okhttp.request;

import android.util.Log;

import com.briroza.platform.framework.core.okhttp.OkHttpUtils;
import com.briroza.platform.framework.core.okhttp.callback.Callback;
import com.briroza.platform.framework.core.okhttp.callback.FileCallBack;

import org.json.JSONException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs one request. Every callback method except parseNetworkResponse runs on the main thread;
 * parseNetworkResponse runs on the okhttp worker thread. onAfter always comes last.
 */
public class RequestCall
{
    private static final String TAG = "RequestCall";

    private final OkHttpRequest okHttpRequest;
    /**
     * Zero, the default, or any negative value uses the shared client unchanged.
     */
    private long readTimeOut;

    public RequestCall(OkHttpRequest okHttpRequest)
    {
        this.okHttpRequest = okHttpRequest;
    }

    /** Read timeout in milliseconds for this call only. */
    public RequestCall readTimeOut(long readTimeOut)
    {
        this.readTimeOut = readTimeOut;
        return this;
    }

    /** Can be called from any thread. */
    public <T> void execute(final Callback<T> callback)
    {
        final Request request;
        Call call;
        try {
            // Building the request and the call inside this try means a bad URL or header is
            // reported through onError instead of being thrown to the caller. In that case the
            // Call is null and onBefore is not called.
            request = okHttpRequest.generateRequest();
            OkHttpClient client = OkHttpUtils.getOkHttpClient();
            if (readTimeOut > 0) {
                // This is a derived client with only the read timeout changed, while the shared
                // client keeps its own setting; for example, readTimeOut(30000) waits up to 30 s
                // between reads for this call.
                client = client.newBuilder().readTimeout(readTimeOut, TimeUnit.MILLISECONDS).build();
            }
            call = client.newCall(request);
        } catch (Exception e) {
            // okhttp rejects a null URL or a null header value while building.
            sendFailure(null, e, callback);
            return;
        }

        OkHttpUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onBefore(request);
            }
        });
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailure(call, e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // isSuccessful covers codes 200 to 299. For a code such as 404 the parser is
                    // skipped, and the text of the error body becomes the exception message.
                    if (!response.isSuccessful()) {
                        // Callers read the server's error body as the exception message.
                        sendFailure(call, new Exception(response.body().string()), callback);
                        return;
                    }
                    // Parsing runs here on the worker thread, so the main thread only receives the
                    // finished result.
                    sendSuccess(callback.parseNetworkResponse(response), callback);
                } catch (Exception e) {
                    sendFailure(call, e, callback);
                } finally {
                    // Closing in finally releases the connection whether parsing consumed the
                    // body, failed or was skipped.
                    response.close();
                }
            }
        });
    }

    private static void sendFailure(final Call call, final Exception e, final Callback<?> callback)
    {
        OkHttpUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // call is null when the request could not be built.
                callback.onError(call, e);
                callback.onAfter();
            }
        });
    }

    private static <T> void sendSuccess(final T result, final Callback<T> callback)
    {
        OkHttpUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onResponse(result);
                } catch (JSONException e) {
                    // A JSONException thrown by onResponse is only logged, so onSuccess and
                    // onAfter still run.
                    Log.e(TAG, "onResponse", e);
                }
                if (callback instanceof FileCallBack) {
                    // The file is fully written by now.
                    ((FileCallBack) callback).onSuccess();
                }
                callback.onAfter();
            }
        });
    }
}
