package com.valvirex.android.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.Locale;

/**
 * Highlights a keyword in a text.
 */
public final class KeywordUtil {

    private KeywordUtil() {
    }

    /** The text with every occurrence of the keyword (taken literally, any case) in the colour. */
    public static SpannableString matcherSearchTitle(int color, String text, String keyword) {
        SpannableString result = new SpannableString(text == null ? "" : text);
        if (text == null || keyword == null || keyword.isEmpty()) {
            return result;
        }
        String lowerText = text.toLowerCase(Locale.ROOT);
        String lowerKeyword = keyword.toLowerCase(Locale.ROOT);
        int from = lowerText.indexOf(lowerKeyword);
        while (from >= 0) {
            result.setSpan(new ForegroundColorSpan(color), from, from + keyword.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            from = lowerText.indexOf(lowerKeyword, from + keyword.length());
        }
        return result;
    }
}
