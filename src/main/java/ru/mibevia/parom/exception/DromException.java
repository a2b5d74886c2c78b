/*
 * Checked exception holding an integer code and a message as public final fields; both also go
 * into the superclass text, e.g. "api exception: code=5, message=x".
 */
package ru.mibevia.parom.exception;

public class DromException extends Exception {

    public final int code;
    public final String message;

    public DromException(int code, String message) {
        super("api exception: code=" + code + ", message=" + message);
        this.code = code;
        this.message = message;
    }

    public int getErrCode() {
        return Integer.MAX_VALUE;
    }
}
