/*
 * Receives the stages of one background load, each paired with the argument that started it.
 */
package com.norlavia.android.commons.loader;

import com.norlavia.android.commons.error.ErrorInfo;

@Deprecated
public interface LoadCallback<A, V> {
    void onLoading(A argument);

    void onError(A argument, ErrorInfo errorInfo);

    void onSuccess(A argument, V value);
}
