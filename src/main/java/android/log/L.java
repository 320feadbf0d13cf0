/*
 * Thin static wrappers over android.util.Log. The one-argument forms log under a fixed app tag,
 * the tagged forms use the caller's tag, and the forms that take a Throwable also print its stack
 * trace.
 */
package android.log;

import android.util.Log;

/**
 * The app's logger: one tag for untagged lines, the given tag otherwise.
 */
public final class L {

    private static final String DEFAULT_TAG = "Valvirex";

    private L() {
    }

    public static void d(String msg) {
        // String.valueOf turns a null message into the text "null", so Log never receives a null
        // message.
        Log.d(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String msg, Throwable tr) {
        Log.e(DEFAULT_TAG, String.valueOf(msg), tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
