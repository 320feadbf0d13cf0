/*
 * Builds an in-memory zip of a logcat dump plus each file directly under the app's files/logs
 * folder. It then POSTs the zip with OkHttp to the given URL, adding name and type query
 * parameters. startZipUploadLogs does this on a new thread and tells the listener the outcome on
 * that same thread, not the main thread. A bad URL, an IOException or a non-2xx status all count
 * as failure.
 */
package android.utils;

import android.content.Context;
import android.log.L;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Zips the app's logs (the process's logcat and the files of its "logs" folder) and posts the
 * zip to the log upload URL, off the main thread.
 */
public class UploadLogUtil {

    public enum UploadType {
        UploadTypeLog
    }

    /** Told how an upload ended; may be null. */
    public interface UploadListener {
        void onUploadFinished(boolean success);
    }

    private final Context context;
    private final UploadListener listener;
    private final String url;
    private final UploadType type;

    public UploadLogUtil(Context context, UploadListener listener, String url, UploadType type) {
        // The application context is kept, so the background thread holds no Activity passed in by
        // the caller.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.url = url;
        this.type = type;
    }

    /** Uploads the logs as "name.zip". */
    public void startZipUploadLogs(String name) {
        new Thread(() -> {
            boolean success = upload(name + ".zip");
            if (listener != null) {
                listener.onUploadFinished(success);
            }
        }, "upload-log").start();
    }

    private boolean upload(String fileName) {
        // A null URL, or one HttpUrl can't parse, fails at once, before any zipping or network
        // work.
        HttpUrl target = url == null ? null : HttpUrl.parse(url);
        if (target == null) {
            L.e("UploadLogUtil", "no upload URL");
            return false;
        }
        try {
            // For name "log1" the query gains name=log1.zip and type=UploadTypeLog, and the body
            // is the whole zip held in memory.
            Request request = new Request.Builder()
                    .url(target.newBuilder().addQueryParameter("name", fileName)
                            .addQueryParameter("type", type.name()).build())
                    .post(RequestBody.create(MediaType.parse("application/zip"), zipLogs()))
                    .build();
            // Only a 2xx status counts as success. Try-with-resources closes the response.
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                return response.isSuccessful();
            }
        } catch (IOException e) {
            L.e("UploadLogUtil", "upload failed", e);
            return false;
        }
    }

    private byte[] zipLogs() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // logcat.txt is always the first entry, even when it is empty. The log files follow as
        // flat entries named by their own file names.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("logcat.txt"));
            zip.write(logcat());
            zip.closeEntry();
            File[] files = new File(context.getFilesDir(), "logs").listFiles();
            // listFiles gives null when the folder is missing, which leaves a zip holding only
            // logcat.txt. An IOException while reading any file fails the whole upload.
            for (File file : files == null ? new File[0] : files) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** This process's log lines; empty where logcat can't be run. */
    private static byte[] logcat() {
        try {
            // -d dumps the buffer and exits, so the read reaches its end. redirectErrorStream
            // mixes logcat's error output into the same bytes.
            Process process = new ProcessBuilder("logcat", "-d", "-v", "time").redirectErrorStream(true).start();
            try (InputStream in = process.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            return new byte[0];
        }
    }
}
