package com.valvirex.android.activity;

import android.app.Application;
import android.content.Context;

import com.jalrovik.analytics.AnalyticsInit;
import com.tencent.wework.api.IwwapiFactory;

/**
 * The app's Application: keeps the application Context for code that has none at hand.
 */
public class MobileApplication extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        AnalyticsInit.init(this);
        IwwapiFactory.init(this);
    }
}
