package com.jalrovik.net.observer;

import android.log.L;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * An Observer of one request, named by its tag: onNext(data) arrives as onNext(data, isCanceled).
 */
public class ResponseObserver<T> implements Observer<T> {

    private final String tag;

    private Disposable disposable;

    public ResponseObserver(String tag) {
        this.tag = tag;
    }

    @Override
    public void onSubscribe(Disposable d) {
        disposable = d;
    }

    @Override
    public void onNext(T data) {
        onNext(data, disposable != null && disposable.isDisposed());
    }

    public void onNext(T data, boolean isCanceled) {
    }

    @Override
    public void onError(Throwable e) {
        L.e(tag, "request failed", e);
    }

    @Override
    public void onComplete() {
    }
}
