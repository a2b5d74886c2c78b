/*
 * Abstract base for loaders that push fetch progress to a set of subscribed callbacks. Subclasses
 * implement fetch and report through notifyLoading, notifySuccess and notifyError. On the main
 * thread these call every receiver directly. On any other thread they hand the receivers to the
 * MainThreadNotifier instead.
 */
package com.norlavia.android.commons.data;

import android.os.Looper;

import com.norlavia.android.commons.error.ErrorInfo;
import com.norlavia.android.commons.loader.LoadCallback;
import com.norlavia.android.commons.loader.MainThreadNotifier;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@Deprecated
public abstract class BaseLoader<A, V> {

    /**
     * Copy-on-write set: each loop walks a snapshot, so a callback may unsubscribe itself during
     * notification, and subscribing the same callback twice keeps a single entry.
     */
    protected final Set<LoadCallback<A, V>> receivers = new CopyOnWriteArraySet<>();
    private final MainThreadNotifier mainThread;

    protected BaseLoader(MainThreadNotifier notifier) {
        this.mainThread = notifier;
    }

    /**
     * Используется для того чтобы задать параметры запроса
     *
     * @param args Любой аргумент, от которого может зависить один из методов onSuccess в LoadCallback
     */
    public abstract void fetch(A args);

    public void subscribe(LoadCallback<A, V> callback) {
        receivers.add(callback);
    }

    public void unsubscribe(LoadCallback<A, V> callback) {
        receivers.remove(callback);
    }

    protected void notifySuccess(A args, V value) {
        // On a worker thread, delivery is delegated to the notifier and the method returns, so
        // receivers are not invoked from this thread here.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainThread.postSuccess(receivers, args, value);
            return;
        }

        for (LoadCallback<A, V> callback : receivers) {
            callback.onSuccess(args, value);
        }
    }

    protected void notifyError(A args, ErrorInfo error) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainThread.postError(receivers, args, error);
            return;
        }

        for (LoadCallback<A, V> receiver : receivers) {
            receiver.onError(args, error);
        }
    }

    protected void notifyLoading(A args) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainThread.postLoading(receivers, args);
            return;
        }

        for (LoadCallback<A, V> callback : receivers) {
            callback.onLoading(args);
        }
    }
}
