/*
 * Static wrappers that forward an event id, alone or with string parameters, to Umeng's
 * MobclickAgent.
 */
package com.jalrovik.analytics;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 埋点统计
 */
public class Analytics {

    /**
     * 友盟简单统计
     */
    public static void onEvent(Context context, String eventId) {
        MobclickAgent.onEvent(context, eventId);
    }

    /**
     * 友盟简单统计
     *
     * @param key   map key
     * @param value map value
     */
    public static void onEvent(Context context, String eventId, String key, String value) {
        // Wraps the single key and value in a one-entry map and sends it through the map overload,
        // so both parameter forms are reported the same way.
        Map<String, String> param = new HashMap<>(4);
        param.put(key, value);
        onEvent(context, eventId, param);
    }

    /**
     * 统计事件和参数
     */
    public static void onEvent(Context context, String eventId, Map<String, String> param) {
        MobclickAgent.onEvent(context, eventId, param);
    }
}
