/*
 * Hands out request builders, one lazily created OkHttpClient shared by all requests, and a
 * main-looper Handler for posting work. The *WithToken factories copy BaseApplication.Token into
 * the "token" header when they are called, so a token set later is not seen by a builder already
 * made.
 */
package com.briroza.platform.framework.core.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.framework.core.okhttp.builder.GetBuilder;
import com.briroza.platform.framework.core.okhttp.builder.PostFormBuilder;
import com.briroza.platform.framework.core.okhttp.builder.PostStringBuilder;

import okhttp3.OkHttpClient;

/**
 * Entry point of the HTTP layer: builder factories, the shared client and main-thread delivery.
 */
public class OkHttpUtils
{
    private static OkHttpClient okHttpClient;
    private static Handler mainHandler;

    public static synchronized OkHttpClient getOkHttpClient()
    {
        if (okHttpClient == null) {
            // Created once and reused, so all requests share one connection pool and thread pool.
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient;
    }

    /** Runs the task on the main thread, after anything already posted there. */
    public static void runOnMainThread(Runnable task)
    {
        // The lock guards only the lazy Handler creation; posting can then happen from any thread.
        synchronized (OkHttpUtils.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(task);
    }

    public static GetBuilder get()
    {
        return new GetBuilder();
    }

    public static GetBuilder getWithToken()
    {
        GetBuilder builder = new GetBuilder();
        // A null token leaves the header out instead of sending an empty value.
        if (BaseApplication.Token != null) {
            builder.addHeader("token", BaseApplication.Token);
        }
        return builder;
    }

    public static PostFormBuilder postWithToken()
    {
        PostFormBuilder builder = new PostFormBuilder();
        if (BaseApplication.Token != null) {
            builder.addHeader("token", BaseApplication.Token);
        }
        return builder;
    }

    public static PostStringBuilder postString()
    {
        return new PostStringBuilder();
    }

    public static PostStringBuilder postStringWithToken()
    {
        PostStringBuilder builder = new PostStringBuilder();
        if (BaseApplication.Token != null) {
            builder.addHeader("token", BaseApplication.Token);
        }
        return builder;
    }
}
