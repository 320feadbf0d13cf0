package com.valvirex.android.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /** The clock time of the date, e.g. "09:05". */
    public static String timeToStringMinuteSecond(Date date) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(date);
    }
}
