package com.valvirex.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.log.L;
import android.net.Uri;
import android.provider.Settings;

public final class CommonUtils {

    private CommonUtils() {
    }

    /** This device's serial as apps may read it: the ANDROID_ID; empty when there is none. */
    public static String getSerialNumber(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** The request code the crop result comes back with; the Bitmap is in its extra "data". */
    public static final int REQUEST_CROP = 3;

    /**
     * Asks the system's crop screen for a square JPEG of the picture, returned as a Bitmap.
     * type tells where the picture came from ("type_gallery" or "type_camera").
     */
    public static void cropJpeg(Activity activity, Uri uri, String type) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("return-data", true);
        intent.putExtra("type", type);
        try {
            activity.startActivityForResult(intent, REQUEST_CROP);
        } catch (ActivityNotFoundException e) {
            L.e("no crop screen", e);
        }
    }
}
