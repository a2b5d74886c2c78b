package com.norlavia.android.commons.error;

/**
 * Указывает на то, что исключение не должно быть отправлено за границу.
 * Оно может быть поймано в коде и залогировано.
 */
public class SilentException extends Exception {
    /**
     * ExceptionHandler.hook skips any throwable of this type or its subclasses.
     */
    public SilentException() {
    }

    public SilentException(String detailMessage) {
        super(detailMessage);
    }

    public SilentException(Throwable e) {
        super(e);
    }
}
