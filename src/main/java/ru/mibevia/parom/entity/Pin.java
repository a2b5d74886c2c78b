/*
 * Base map marker holding coordinates read from the JSON keys lat and lon, plus a category id from
 * the constants below; each subclass passes its own item type to TypedItem.
 */
package ru.mibevia.parom.entity;

import com.norlavia.android.commons.ui.adapter.TypedItem;
import com.google.gson.annotations.SerializedName;

public class Pin extends TypedItem {

    public static final int FERRY_TYPE_ID = 1;
    public static final int USER_TYPE_ID = 2;
    public static final int PORT_TYPE_ID = 3;
    public static final int COLLECTOR_TYPE_ID = 4;
    public static final int INFO_TYPE_ID = 5;
    public static final int ATTRACTIONS_TYPE_ID = 6;
    public static final int GAS_TYPE_ID = 7;
    public static final int OTHER_TYPE_ID = 8;

    @SerializedName("lat") public double lat;
    @SerializedName("lon") public double lng;

    /**
     * Stays 0 unless set: Ferry and User assign it in their constructors, Poi does not.
     */
    public int typeId;

    public Pin(int type) {
        super(type);
    }
}
