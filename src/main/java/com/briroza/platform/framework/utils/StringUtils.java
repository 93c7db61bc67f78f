package com.briroza.platform.framework.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.util.Linkify;

import org.json.JSONArray;

import java.util.Collection;
import java.util.Map;

public class StringUtils {

    /**
     * False for null, "", the text "null" (also JSONObject.NULL), and an empty JSON array or
     * collection (fastjson's JSONArray is a List, its JSONObject a Map).
     */
    public static boolean notEmpty(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof JSONArray) {
            return ((JSONArray) obj).length() > 0;
        }
        if (obj instanceof Collection) {
            return !((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return !((Map<?, ?>) obj).isEmpty();
        }
        String str = obj.toString();
        return !"".equals(str) && !"null".equals(str);
    }

    public static boolean empty(Object obj) {
        return !notEmpty(obj);
    }

    /**
     * Makes web links, e-mail addresses and phone numbers in the text clickable; the caller sets
     * LinkMovementMethod. There is no emoji set, so the flag and the emoji size are unused.
     */
    public static CharSequence convertNormalStringToSpannableString(Context context, String text,
            boolean small, int emojiSize) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        return spannable;
    }
}
