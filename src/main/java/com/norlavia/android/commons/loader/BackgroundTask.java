package com.norlavia.android.commons.loader;

/**
 * This class helps u to do async actions in a background thread.
 */
@Deprecated
public abstract class BackgroundTask<A, V> {
    private final BackgroundExecutor executor;

    public BackgroundTask(BackgroundExecutor executor) {
        this.executor = executor;
    }

    /**
     * Runs nothing if an equal task (same task class and argument) is still pending.
     */
    public final void run(A argument, LoadCallback<A, V> loadCallback) {
        executor.submit(this, argument, loadCallback);
    }

    protected abstract V execute(A argument) throws Exception;

}
