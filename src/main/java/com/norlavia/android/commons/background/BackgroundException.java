/*
 * Checked exception that carries a BackgroundError and uses its toString as the message. A task
 * that throws it has DefaultTask log it and hand bgError to the callbacks. Any other throwable
 * yields a generic error with code -1 instead.
 */
package com.norlavia.android.commons.background;

public class BackgroundException extends Exception {

    public final BackgroundError bgError;

    public BackgroundException(BackgroundError error) {
        super(error.toString());
        this.bgError = error;
    }

    public BackgroundException(BackgroundError error, Exception cause) {
        super(error.toString(), cause);
        this.bgError = error;
    }

    public BackgroundException(int errorCode, Object errorData) {
        this(new BackgroundError(errorCode, errorData));
    }

    public BackgroundException(int errorCode, Object errorData, Exception cause) {
        this(new BackgroundError(errorCode, errorData), cause);
    }

    public BackgroundException(int errorCode) {
        this(new BackgroundError(errorCode));
    }

    public BackgroundException(int errorCode, Exception cause) {
        this(new BackgroundError(errorCode), cause);
    }
}
