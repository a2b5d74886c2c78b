/*
 * Map pin for a ferry, filled by Gson from JSON. Keys such as mmsi, last_update_time and
 * navigation_status map to the annotated fields; unannotated fields use their own names.
 */
package ru.mibevia.parom.entity;

import com.google.gson.annotations.SerializedName;

public class Ferry extends Pin {

    public static final int TYPE = 1003;

    /**
     * Start at -1 and keep it unless assigned or present under these exact names in the JSON.
     */
    public double approximatedLat = -1;
    public double approximatedLng = -1;

    @SerializedName("mmsi") public long id;
    public String name;
    public String image;
    public String description;
    public int size;

    @SerializedName("last_update_time") public long lastUpdateTime;

    @SerializedName("current_port") public String currentPort;
    @SerializedName("in_the_port") public boolean inThePort;

    @SerializedName("arrival_time") public double arrivalTime;

    @SerializedName("destination_port") public String destinationPort;

    @SerializedName("navigation_status") public String navigationStatus;

    public int speed;

    public int direction;

    /**
     * Passes item type 1003 to the base and sets the category to FERRY_TYPE_ID; the two ids are
     * separate fields.
     */
    public Ferry() {
        super(TYPE);
        typeId = Pin.FERRY_TYPE_ID;
    }
}
