/*
 * Checked exception that carries an ErrorInfo along with the underlying exception, kept as its
 * cause.
 */
package com.norlavia.android.commons.error;

@Deprecated
public class ErrorInfoException extends Exception {

    public final ErrorInfo errorInfo;

    public ErrorInfoException(ErrorInfo errorInfo, Exception cause) {
        super(cause);
        this.errorInfo = errorInfo;
    }
}
