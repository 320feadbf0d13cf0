package vulture.call;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether a call should go through the telephone: when the phone can dial but has no data
 * network for an audio and video call.
 */
public class CallModeChecker {

    private final Context context;

    public CallModeChecker(Context context) {
        this.context = context;
    }

    public boolean isTelMode() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                && !isNetworkConnected(context);
    }

    /** A data network is up: audio and video calls can be placed. */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
