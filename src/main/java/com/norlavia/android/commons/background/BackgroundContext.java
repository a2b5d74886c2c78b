/*
 * Holds one task runner, two callback caches and an exception handler, and fills any missing piece
 * with a default. It also exposes a process-wide instance that is created lazily. With the
 * defaults, each cache is wrapped so its operations and the callbacks it hands out share a lock.
 * The default runner's tasks report uncaught failures to the same handler.
 */
package com.norlavia.android.commons.background;

import com.norlavia.android.commons.background.cache.Cache;
import com.norlavia.android.commons.background.cache.MapCache;
import com.norlavia.android.commons.background.cache.ResultCache;
import com.norlavia.android.commons.background.cache.SynchronizedCache;
import com.norlavia.android.commons.error.ExceptionHandler;

public class BackgroundContext {

    /**
     * Volatile so the double-checked read in getInstance sees a fully built object.
     */
    private static volatile BackgroundContext instance;

    private final ExceptionHandler exceptionHandler;
    private final TaskRunner runner;
    private final Cache mapCache;
    private final Cache resultCache;

    private BackgroundContext(TaskRunner runner, Cache mapCache, Cache resultCache, ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler == null ? ExceptionHandler.getInstance() : exceptionHandler;
        // The default scheduler is built after the handler is resolved, so its tasks report to the same
        // handler.
        this.runner = runner == null ? new TaskScheduler(new DefaultTaskFactory(this.exceptionHandler)) : runner;
        this.mapCache = mapCache == null ? new SynchronizedCache(new MapCache()) : mapCache;
        this.resultCache = resultCache == null ? new SynchronizedCache(new ResultCache()) : resultCache;
    }

    private BackgroundContext() {
        this(null, null, null, null);
    }

    public static BackgroundContext getInstance() {
        // The unlocked check skips the monitor once the instance exists; the second check inside
        // stops two threads that both saw null from building two contexts.
        if (instance == null) {
            synchronized (BackgroundContext.class) {
                if (instance == null) {
                    instance = new BackgroundContext();
                }
            }
        }

        return instance;
    }

    /**
     * These static shortcuts always read the singleton's caches, never those of a context passed
     * to a caller's constructor.
     */
    public static Cache getSharedMapCache() {
        return getInstance().mapCache;
    }

    public static Cache getSharedResultCache() {
        return getInstance().resultCache;
    }

    public TaskRunner getTaskRunner() {
        return runner;
    }

    public Cache getMapCache() {
        return mapCache;
    }

    public Cache getResultCache() {
        return resultCache;
    }

    public ExceptionHandler getExceptionHandler() {
        return exceptionHandler;
    }
}
