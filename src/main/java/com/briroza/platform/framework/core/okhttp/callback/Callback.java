package com.briroza.platform.framework.core.okhttp.callback;

import org.json.JSONException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Receives the outcome of one request. parseNetworkResponse runs on the okhttp worker thread; all
 * other methods run on the main thread, and onAfter comes last.
 * Subclasses are anonymous classes in callers that use their enclosing members unqualified, so this
 * class declares no fields and only these method names.
 */
public abstract class Callback<T>
{
    public void onBefore(Request request)
    {
    }

    public void onAfter()
    {
    }

    /** Download progress: fraction 0..1 of total bytes. */
    public void inProgress(float progress, long total)
    {
    }

    public abstract T parseNetworkResponse(Response response) throws Exception;

    public abstract void onError(Call call, Exception e);

    public abstract void onResponse(T response) throws JSONException;
}
