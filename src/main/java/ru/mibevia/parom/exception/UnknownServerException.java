/*
 * Server exception subtype that passes the caller's message straight to ServerException.
 */
package ru.mibevia.parom.exception;

public class UnknownServerException extends ServerException {

    public UnknownServerException(String message) {
        super(message);
    }
}
