// Stand-in for a holder of the WeCom (WeChat Work) SDK's IWWAPI, which no registry serves: a
// singleton that creates the IWWAPI once (WWAPIFactory.createWWAPI) and registers SCHEMA with it.
// It needs a Context: the app's Application must call IwwapiFactory.init(context) (e.g. in
// onCreate) before getIwwapi() is used; getIwwapi() throws IllegalStateException otherwise.
package com.tencent.wework.api;

import android.content.Context;

public final class IwwapiFactory {
    /** The schema registered with WeCom: a placeholder until a real WeCom app registration exists. */
    public static final String SCHEMA = "WEWORK_SCHEMA_PLACEHOLDER";

    private static IwwapiFactory instance;
    private static Context appContext;

    private IWWAPI iwwapi;

    private IwwapiFactory() {
    }

    /** Hands over the context the IWWAPI is created with; call it from the Application. */
    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized IwwapiFactory getInstance() {
        if (instance == null) {
            instance = new IwwapiFactory();
        }
        return instance;
    }

    public IWWAPI getIwwapi() {
        synchronized (IwwapiFactory.class) {
            if (iwwapi == null) {
                if (appContext == null) {
                    throw new IllegalStateException("IwwapiFactory.init(Context) was not called (call it from the Application)");
                }
                iwwapi = WWAPIFactory.createWWAPI(appContext);
                iwwapi.registerApp(SCHEMA);
            }
            return iwwapi;
        }
    }
}
