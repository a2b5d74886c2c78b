package com.norlavia.android.commons.error;

/**
 * Содержит данные об ошибке.
 */
@Deprecated
public class ErrorInfo {

    /**
     * Код ошибки.
     */
    public final int code;

    /**
     * Сообщение с описанием ошибки.
     */
    public final String message;

    /**
     * Fields are final, so an instance never changes after construction.
     */
    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
