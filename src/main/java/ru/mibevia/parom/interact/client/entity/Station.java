/*
 * Gson-mapped gas station record; FetchPoiBgTask copies its fields into Poi, with lon becoming
 * lng.
 */
package ru.mibevia.parom.interact.client.entity;

public class Station {

    public int stationId;
    public String title;
    public String address;
    public double lat;
    public double lon;
}
