/*
 * Keeps one process-wide handler in a static slot, and hook forwards throwables to it.
 */
package com.norlavia.android.commons.error;

import android.support.annotation.Nullable;

public abstract class ExceptionHandler {

    private static ExceptionHandler sInstance;

    public static void setInstance(ExceptionHandler instance) {
        sInstance = instance;
    }

    @Nullable
    public static ExceptionHandler getInstance() {
        return sInstance;
    }

    public abstract void onException(Throwable throwable);

    public static void hook(Throwable throwable) {
        ExceptionHandler handler = getInstance();

        // Nothing happens while no handler is set. Subclasses of SilentException are dropped too,
        // but a SilentException wrapped as another exception's cause is still forwarded.
        if (handler != null && !(throwable instanceof SilentException)) {
            handler.onException(throwable);
        }
    }
}
