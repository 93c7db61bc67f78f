package com.briroza.platform.framework.core.okhttp.callback;

import org.json.JSONArray;

import okhttp3.Response;

/**
 * Hands callers the body parsed as a JSON array.
 */
public abstract class ListCallback extends Callback<JSONArray>
{
    @Override
    public JSONArray parseNetworkResponse(Response response) throws Exception
    {
        return new JSONArray(response.body().string());
    }
}
