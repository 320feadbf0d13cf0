/*
 * A bound service that listens for the app's start-call-activity broadcast, sent when the floating
 * cell is tapped or the presenter asks, and brings CallActivity forward. The receiver is created
 * in onCreate, registered when a client binds and unregistered in onDestroy.
 */
package com.jalrovik.app.module.floatwindow;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.log.L;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.valvirex.android.activity.call.CallActivity;

public class FloatWindowService extends Service {

    private static final String TAG = "FloatWindowService";

    public static final String ACTION_FLOAT_WINDOW_START_CALL_ACTIVITY = ".ACTION_FLOAT_WINDOW_START_CALL_ACTIVITY";

    private FloatWindowReceiver windowReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        windowReceiver = new FloatWindowReceiver();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        windowReceiver.register();
        // Binding gives the client no interface; its only effect is the receiver registration
        // above.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        windowReceiver.unregister();
    }

    private void startCallActivity() {
        L.i(TAG, "startCallActivity");
        Intent intent = new Intent(this, CallActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);
        // A Service has no task of its own, so NEW_TASK is needed to start an activity; MAIN,
        // LAUNCHER and RESET_TASK_IF_NEEDED make the launch behave like a launcher tap, bringing
        // an existing task forward.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        this.startActivity(intent);
    }

    class FloatWindowReceiver extends BroadcastReceiver {

        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(getPackageName() + ACTION_FLOAT_WINDOW_START_CALL_ACTIVITY);
            registerReceiver(this, filter);
        }

        public void unregister() {
            unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Rechecks the full package-prefixed action, the one action the filter registers.
            if ((getPackageName() + ACTION_FLOAT_WINDOW_START_CALL_ACTIVITY).equals(intent.getAction())){
                startCallActivity();
            }
        }
    }
}
