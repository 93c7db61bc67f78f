/*
 * Lets an object expose the CookieStore that holds its cookies.
 */
package com.briroza.platform.framework.core.okhttp.cookie.store;

public interface HasCookieStore
{
    CookieStore getCookieStore();
}
