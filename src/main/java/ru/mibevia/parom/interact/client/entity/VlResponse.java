/*
 * Generic response envelope; data holds the payload typed by T, e.g. StationData for gas stations.
 */
package ru.mibevia.parom.interact.client.entity;

public class VlResponse<T> {

    public boolean success;
    public int code;
    public T data;
    public String message;
}
