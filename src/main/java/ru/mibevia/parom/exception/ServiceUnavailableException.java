/*
 * Server exception whose message is always the fixed text "service_unavailable".
 */
package ru.mibevia.parom.exception;

public class ServiceUnavailableException extends ServerException {

    public ServiceUnavailableException() {
        super("service_unavailable");
    }
}
