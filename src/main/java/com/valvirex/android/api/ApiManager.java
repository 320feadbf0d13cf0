package com.valvirex.android.api;

import com.jalrovik.net.manager.HttpManager;

import io.reactivex.Observable;
import okhttp3.ResponseBody;

/**
 * Requests whose answers the screens read themselves.
 */
public final class ApiManager {

    private static final ApiManager INSTANCE = new ApiManager();

    private ApiManager() {
    }

    public static ApiManager getInstance() {
        return INSTANCE;
    }

    /** The user's face photo: JSON {"url": ...}, the URL empty when none is stored. */
    public Observable<ResponseBody> getFaceImage() {
        return HttpManager.getInstance().getFaceImage();
    }

    /** Stores a JPEG as the user's face photo; answers as getFaceImage. */
    public Observable<ResponseBody> uploadFaceImage(byte[] jpeg) {
        return HttpManager.getInstance().uploadFaceImage(jpeg);
    }
}
