/*
 * Provides two helpers for chat search: a single-chat key that is the same in either direction,
 * and a snippet of message text with each found occurrence of the search text coloured.
 */
package com.briroza.platform.im.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.briroza.platform.im.R;

import java.util.ArrayList;
import java.util.List;

public class SearchStringUtil {

    /**
     * The key of a single chat: the same for both directions ("u1_u2" for u1/u2 and u2/u1).
     */
    public static String convertKey(String cuserId, String friendId) {
        // The smaller id by String.compareTo comes first, so ("b", "a") and ("a", "b") both give
        // "a_b".
        return cuserId.compareTo(friendId) < 0 ? cuserId + "_" + friendId : friendId + "_" + cuserId;
    }

    public static SpannableString convertContent(Context context, String searchKey, String content) {
        // 超过8个字符以省略号替代
        int firstIndex = content.indexOf(searchKey);
        // A match at index 10 keeps the text from index 6, so after the three dots the match sits
        // at index 7.
        if (firstIndex > 8) {
            content = "..." + content.substring(firstIndex - 4);
        }

        List<Integer> pos = new ArrayList<Integer>();
        int index = 0;
        while (true) {
            // Searching resumes past each match, so overlaps count once: "aa" in "aaa" is found
            // only at 0.
            index = content.indexOf(searchKey, index);
            if (index == -1) {
                break;
            }
            pos.add(index);
            index += searchKey.length();
        }

        SpannableString ss = new SpannableString(content);
        for (int i = 0; i < pos.size(); i++) {
            ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.title_blue)), pos.get(i), pos.get(i) + searchKey.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return ss;
    }
}
