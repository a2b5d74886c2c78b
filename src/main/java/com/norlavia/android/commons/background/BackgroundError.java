/*
 * Error value passed to callbacks: an integer code plus optional data, which is null with the
 * one-argument constructor; toString also becomes the exception message.
 */
package com.norlavia.android.commons.background;

public class BackgroundError {

    public final int code;
    public final Object data;

    public BackgroundError(int code) {
        this.code = code;
        this.data = null;
    }

    public BackgroundError(int code, Object data) {
        this.code = code;
        this.data = data;
    }

    @Override
    public String toString() {
        return "BgError{" +
                "code=" + code +
                ", data=" + data +
                '}';
    }
}
