/*
 * Parse exception subtype for server errors that offers only a message constructor.
 */
package ru.mibevia.parom.exception;

public class ServerException extends ParseException {

    public ServerException(String message) {
        super(message);
    }
}
