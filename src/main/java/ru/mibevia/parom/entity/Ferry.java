package ru.mibevia.parom.entity;

import com.google.a.a.c_2;

public class Ferry extends Pin {

    public static final int TYPE = 1003;

    /**
     * Both fields hold -1 until something assigns them.
     */
    public double approximatedLat = -1;
    public double approximatedLng = -1;

    @c_2(a = "mmsi") public long id;
    public String name;
    public String image;
    public String description;
    public int size;

    @c_2(a = "last_update_time") public long lastUpdateTime;

    @c_2(a = "current_port") public String currentPort;
    @c_2(a = "in_the_port") public boolean inThePort;

    @c_2(a = "arrival_time") public double arrivalTime;

    @c_2(a = "destination_port") public String destinationPort;

    @c_2(a = "navigation_status") public String navigationStatus;

    public int speed;

    public int direction;

    /**
     * TYPE goes to TypedItem, while typeId is set separately to the ferry category. These are two
     * different ids.
     */
    public Ferry() {
        super(TYPE);
        typeId = Pin.FERRY_TYPE_ID;
    }
}
