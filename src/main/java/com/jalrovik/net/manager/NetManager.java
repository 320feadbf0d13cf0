package com.jalrovik.net.manager;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out request tags: one unique tag per request, made from a key.
 */
public final class NetManager {

    private static final NetManager INSTANCE = new NetManager();

    private final AtomicLong sequence = new AtomicLong();

    private NetManager() {
    }

    public static NetManager getInstance() {
        return INSTANCE;
    }

    public static String getDefaultKey() {
        return "request";
    }

    public String getTag(String key) {
        return key + "#" + sequence.incrementAndGet();
    }
}
