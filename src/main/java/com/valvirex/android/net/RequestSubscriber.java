package com.valvirex.android.net;

import android.log.L;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import retrofit2.HttpException;

/**
 * An Observer of one request that sorts failures: an HTTP error answer goes to onHttpError (401
 * means the session is gone), any other failure to onException.
 */
public class RequestSubscriber<T> implements Observer<T> {

    private final String tag;

    public RequestSubscriber(String tag) {
        this.tag = tag;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T data) {
        onNext(data, true);
    }

    public void onNext(T data, boolean success) {
    }

    @Override
    public void onError(Throwable e) {
        if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            onHttpError(httpException, httpException.message(), httpException.code() == 401);
        } else {
            onException(e);
        }
    }

    public void onHttpError(HttpException httpException, String errorMsg, boolean isNeedLogOut) {
        L.e(tag, "HTTP " + httpException.code() + " " + errorMsg);
    }

    public void onException(Throwable ex) {
        L.e(tag, "request failed", ex);
    }

    @Override
    public void onComplete() {
    }
}
