/*
 * Receives a task's events together with the argument it ran on: loading first, then success or
 * error.
 */
package com.norlavia.android.commons.background.cache;

import com.norlavia.android.commons.background.BackgroundError;

public interface Callback<A, V> {

    void onError(A argument, BackgroundError error);

    void onSuccess(A arguemnt, V value);

    void onLoading(A argument);
}
