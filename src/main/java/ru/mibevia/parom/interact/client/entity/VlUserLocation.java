/*
 * Location report that TrackUsersBgTask serializes with Gson and posts as the json form field.
 */
package ru.mibevia.parom.interact.client.entity;

public class VlUserLocation {
    public String udid;
    public String carNumber;
    public int profileId;
    public Object[][] points;
    public String name;
    public String sent;
}
