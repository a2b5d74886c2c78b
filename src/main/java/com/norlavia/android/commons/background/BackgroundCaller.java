/*
 * Starts background tasks whose events go to callbacks registered under a tag: add a callback for
 * a tag, then run a task with that tag, and its loading, success and error events reach every
 * callback registered for that tag.
 */
package com.norlavia.android.commons.background;

import com.norlavia.android.commons.background.cache.Callback;

public class BackgroundCaller {

    private final BackgroundContext context;

    public BackgroundCaller(BackgroundContext context) {
        this.context = context;
    }

    public BackgroundCaller() {
        this(BackgroundContext.getInstance());
    }

    /**
     * Registers on both caches, so the callback hears the tag's events whether the task was
     * started with execute or with executeOnce.
     */
    public void addCallback(Object task, Callback callback) {
        context.getMapCache().addCallback(task, callback);
        context.getResultCache().addCallback(task, callback);
    }

    public void removeCallback(Object task, Callback callback) {
        context.getMapCache().removeCallback(task, callback);
        context.getResultCache().removeCallback(task, callback);
    }

    public <A, V> void execute(Task<A, V> task, A arg, Object tag) {
        final Callback callback = BackgroundContext.getSharedMapCache().getCallback(tag);
        context.getTaskRunner().execute(task, arg, callback);
    }

    public <A, V> void executeOnce(Task<A, V> task, A arg, Object tag) {
        // Through the result cache, an event sent while no callback is registered for the tag is
        // kept and replayed to the next callback added.
        final Callback callback = BackgroundContext.getSharedResultCache().getCallback(tag);
        context.getTaskRunner().execute(task, arg, callback);
    }

    /**
     * Like execute, with events through the shared map cache, but the task runs even when an
     * equal one is still running.
     */
    public <A, V> void restart(Task<A, V> task, A arg, Object tag) {
        final Callback callback = BackgroundContext.getSharedMapCache().getCallback(tag);
        context.getTaskRunner().restart(task, arg, callback);
    }
}
