package com.jalrovik.util.file;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * A content URI of the app's FileProvider on Android 7 and later, a file URI below; null for no file.
     */
    public static Uri getFileUri(Context context, File file) {
        if (file == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }
}
