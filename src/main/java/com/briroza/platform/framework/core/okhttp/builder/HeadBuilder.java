/*
 * Builds a HEAD request from the url, tag, parameters and headers gathered by the GET builder,
 * passing null for the first two OtherRequest arguments.
 */
package com.briroza.platform.framework.core.okhttp.builder;

import com.briroza.platform.framework.core.okhttp.request.OtherRequest;
import com.briroza.platform.framework.core.okhttp.request.RequestCall;

public class HeadBuilder extends GetBuilder
{
    @Override
    public RequestCall build()
    {
        return new OtherRequest(null, null, "HEAD", url, tag, params, headers).build();
    }
}
