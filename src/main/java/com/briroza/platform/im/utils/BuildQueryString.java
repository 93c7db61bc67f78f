package com.briroza.platform.im.utils;

import com.briroza.platform.common.module.user.entities.UserInfo;

/**
 * Upper-case search keys for names: the name itself plus the initials of its words.
 */
public class BuildQueryString {

    /**
     * Chinese name, English name, login name and the initials of the Chinese name; "" for null.
     */
    public static String buildQueryName(UserInfo userInfo) {
        if (userInfo == null) {
            return "";
        }
        return (text(userInfo.getEmpCname()) + text(userInfo.getEmpName_en()) + text(userInfo.getEmpAdname())
                + buildQueryName(userInfo.getEmpCname())).toUpperCase();
    }

    /**
     * The initials of the words of the name ("Project Team" gives "PT"); "" for null.
     */
    public static String buildQueryName(String name) {
        StringBuilder initials = new StringBuilder();
        if (name != null) {
            for (String word : name.trim().split("[\\s.]+")) {
                if (word.length() > 0) {
                    initials.append(word.charAt(0));
                }
            }
        }
        return initials.toString().toUpperCase();
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
