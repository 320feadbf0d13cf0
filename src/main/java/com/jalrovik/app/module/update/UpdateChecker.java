package com.jalrovik.app.module.update;

import android.content.Context;
import android.content.Intent;
import android.log.L;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.utils.VersionUtil;

import com.jalrovik.net.manager.HttpManager;
import com.valvirex.android.preferences.AppVersionPreference;
import com.valvirex.android.service.NemoService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import io.reactivex.schedulers.Schedulers;
import retrofit2.HttpException;

/**
 * Asks the server for the newest version. The answer sets AppVersionPreference.hasNewVersion and
 * is announced to the screens as service message 4401. A newer version is downloaded when the
 * check is manual or forced, or, for a silent check, on Wi-Fi with the Wi-Fi update switch on;
 * the downloaded file is handed to the installer by the broadcast ACTION_INSTALL_NEW_APK, which only
 * the app itself may send (PERMISSION_INSTALL_NEW_APK).
 */
public final class UpdateChecker {

    public static final int MSG_UPDATE_CHECKED = 4401;
    public static final String ACTION_INSTALL_NEW_APK = "com.valvirex.dragoon.ACTION_INSTALL_NEW_APK";
    /** The app's own signature permission: only the app can hand a file to the installer. */
    public static final String PERMISSION_INSTALL_NEW_APK = "com.valvirex.android.permission.INSTALL_NEW_APK";

    /** The newest version as the server describes it. */
    public static class VersionInfo {
        public String versionName;
        public long versionCode;
        public String downloadUrl;
    }

    /** Told whether a newer version exists; may be null. */
    public interface Listener {
        void onChecked(boolean hasNewVersion);
    }

    private UpdateChecker() {
    }

    public static void checkUpdate(Context context, boolean force, boolean manual, int delayMillis, Listener listener) {
        Context app = context.getApplicationContext();
        AppVersionPreference preference = new AppVersionPreference(app);
        HttpManager.getInstance().getAppVersion()
                .subscribeOn(Schedulers.io())
                .delaySubscription(delayMillis, TimeUnit.MILLISECONDS)
                .subscribe(version -> {
                    boolean newer = version.versionCode > VersionUtil.getVersionCode(app);
                    preference.setHasNewVersion(newer);
                    announce(newer, listener);
                    if (newer && (manual || force || preference.isWifiUpdateEnabled() && onWifi(app))) {
                        download(app, version);
                    }
                }, e -> {
                    L.e("UpdateChecker", "check failed", e);
                    // The server answered that it offers no version: nothing newer.
                    if (e instanceof HttpException && ((HttpException) e).code() == 404) {
                        preference.setHasNewVersion(false);
                        announce(false, listener);
                    }
                });
    }

    private static void announce(boolean newer, Listener listener) {
        NemoService.notifyClients(MSG_UPDATE_CHECKED, 0, null);
        if (listener != null) {
            listener.onChecked(newer);
        }
    }

    private static boolean onWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    private static void download(Context context, VersionInfo version) throws IOException {
        File file = new File(context.getFilesDir(), "update/app-" + version.versionCode + ".apk");
        file.getParentFile().mkdirs();
        Request request = new Request.Builder().url(version.downloadUrl).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("download failed: " + response.code());
            }
            try (InputStream in = response.body().byteStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        context.sendBroadcast(new Intent(ACTION_INSTALL_NEW_APK).putExtra("apkFilePath", file.getAbsolutePath()),
                PERMISSION_INSTALL_NEW_APK);
    }
}
