package android.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that holds its owner weakly and hands each message on with the owner,
 * while the owner lives.
 */
public abstract class SafeHandler<T> extends Handler {

    private final WeakReference<T> owner;

    public SafeHandler(T owner) {
        super(Looper.getMainLooper());
        this.owner = new WeakReference<>(owner);
    }

    @Override
    public final void handleMessage(Message msg) {
        T target = owner.get();
        if (target != null) {
            handleMessage(target, msg);
        }
    }

    protected abstract void handleMessage(T owner, Message msg);
}
