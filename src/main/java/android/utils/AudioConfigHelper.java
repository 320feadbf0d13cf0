package android.utils;

import android.content.Context;

import com.valvirex.android.activity.MobileApplication;

/**
 * The audio engine's debug switches. Opening the echo-cancel (AEC) configuration makes calls
 * write their AEC debug data.
 */
public final class AudioConfigHelper {

    private AudioConfigHelper() {
    }

    public static void openAecConfig() {
        MobileApplication.getContext().getSharedPreferences("audio_debug", Context.MODE_PRIVATE)
                .edit().putBoolean("aec_config_open", true).apply();
    }
}
