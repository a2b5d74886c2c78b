/*
 * Generic server response envelope holding a status code, a message, a success flag and a typed
 * data payload.
 */
package ru.mibevia.parom.model;

public class DromResponse<T> {
    public int code;
    public String message;
    public boolean success;
    public T data;
}
