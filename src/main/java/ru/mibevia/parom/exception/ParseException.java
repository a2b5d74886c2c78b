/*
 * Checked base exception for parse failures, built empty, around a cause, or with a message.
 */
package ru.mibevia.parom.exception;

public class ParseException extends Exception {

    public ParseException() {
        super();
    }

    public ParseException(Exception e) {
        super(e);
    }

    public ParseException(String message) {
        super(message);
    }
}
