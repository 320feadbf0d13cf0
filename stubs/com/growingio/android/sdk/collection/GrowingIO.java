// Stand-in for the GrowingIO analytics SDK's GrowingIO singleton, which no registry serves:
// conversion variables set with setEvar are kept in an in-memory map instead of being uploaded.
package com.growingio.android.sdk.collection;

import java.util.HashMap;
import java.util.Map;

public final class GrowingIO {
    private static final GrowingIO INSTANCE = new GrowingIO();

    private final Map<String, String> evars = new HashMap<>();

    private GrowingIO() {
    }

    public static GrowingIO getInstance() {
        return INSTANCE;
    }

    public synchronized void setEvar(String key, String value) {
        evars.put(key, value);
    }

    /** The value last set for key, or null. */
    public synchronized String getEvar(String key) {
        return evars.get(key);
    }
}
