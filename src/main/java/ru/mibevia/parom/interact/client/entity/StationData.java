/*
 * Wrapper for the station array inside the data field of the gas response.
 */
package ru.mibevia.parom.interact.client.entity;

public class StationData {

    public Station[] stations;
}
