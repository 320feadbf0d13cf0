/*
 * Groups intent action strings with a helper that turns an implicit service intent into an
 * explicit one when exactly one installed service matches it.
 */
package com.valvirex.android.intent;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.List;

public final class IntentActions {

    private IntentActions() {
    }

    public static final class Service {

        private Service() {
        }

        /** The action the app service is declared under. */
        public static String getNemoService(Context context) {
            // Built from the package name, so each build variant with its own package gets its own
            // action, e.g. com.example gives com.example.action.NEMO_SERVICE.
            return context.getPackageName() + ".action.NEMO_SERVICE";
        }

        /**
         * The intent made explicit with the one service that answers it; the intent itself when
         * none or several do.
         */
        public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
            List<ResolveInfo> found = context.getPackageManager().queryIntentServices(implicitIntent, 0);
            // Null, no match or two or more matches all return the original intent unchanged,
            // which is still implicit.
            if (found == null || found.size() != 1) {
                return implicitIntent;
            }
            ServiceInfo info = found.get(0).serviceInfo;
            // The copy is made explicit, so the caller's intent is left without a component.
            Intent explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(new ComponentName(info.packageName, info.name));
            return explicitIntent;
        }
    }

    public static final class Call {

        private Call() {
        }

        public static final String INCOMING = "com.valvirex.android.action.CALL_INCOMING";
    }
}
