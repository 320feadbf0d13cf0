// Stand-in for the Umeng analytics SDK (MobclickAgent), which no registry serves: events, page
// views and activity resumes/pauses are recorded in memory (the last MAX_EVENTS events, and counts
// per page and per activity) instead of being uploaded.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class MobclickAgent {
    /** How many recent events are kept. */
    public static final int MAX_EVENTS = 50;

    /** One recorded event: its id and its parameters (empty when none were given). */
    public static final class Event {
        public final String id;
        public final Map<String, String> params;

        Event(String id, Map<String, String> params) {
            this.id = id;
            this.params = params == null ? Collections.<String, String>emptyMap()
                    : Collections.unmodifiableMap(new HashMap<>(params));
        }

        @Override
        public String toString() {
            return id + params;
        }
    }

    private static final LinkedList<Event> EVENTS = new LinkedList<>();
    private static final Map<String, Integer> PAGE_STARTS = new HashMap<>();
    private static final Map<String, Integer> RESUMES = new HashMap<>();
    private static final List<String> OPEN_PAGES = new ArrayList<>();
    private static int pauses;

    private MobclickAgent() {
    }

    public static void onEvent(Context context, String eventId) {
        record(eventId, null);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        record(eventId, params);
    }

    public static synchronized void onPageStart(String page) {
        PAGE_STARTS.put(page, count(PAGE_STARTS, page) + 1);
        OPEN_PAGES.add(page);
    }

    public static synchronized void onPageEnd(String page) {
        OPEN_PAGES.remove(page);
    }

    public static synchronized void onResume(Context context) {
        String name = context == null ? "null" : context.getClass().getName();
        RESUMES.put(name, count(RESUMES, name) + 1);
    }

    public static synchronized void onPause(Context context) {
        pauses++;
    }

    /** The recorded events, oldest first (at most MAX_EVENTS). */
    public static synchronized List<Event> getRecentEvents() {
        return new ArrayList<>(EVENTS);
    }

    /** How many times onPageStart was called for page. */
    public static synchronized int getPageStartCount(String page) {
        return count(PAGE_STARTS, page);
    }

    /** Pages started and not yet ended. */
    public static synchronized List<String> getOpenPages() {
        return new ArrayList<>(OPEN_PAGES);
    }

    /** How many times onResume was called with a context of this class (its full name). */
    public static synchronized int getResumeCount(String contextClassName) {
        return count(RESUMES, contextClassName);
    }

    public static synchronized int getPauseCount() {
        return pauses;
    }

    private static synchronized void record(String eventId, Map<String, String> params) {
        EVENTS.addLast(new Event(eventId, params));
        while (EVENTS.size() > MAX_EVENTS) {
            EVENTS.removeFirst();
        }
    }

    private static int count(Map<String, Integer> map, String key) {
        Integer n = map.get(key);
        return n == null ? 0 : n;
    }
}
