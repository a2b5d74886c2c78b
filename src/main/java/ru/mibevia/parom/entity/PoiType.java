/*
 * Plain holder for a point-of-interest type with package-private fields and no accessors, so only
 * code in this package can read them. The constructor copies its ten arguments in order, with lon
 * before lat.
 */
package ru.mibevia.parom.entity;

public class PoiType {
    int id;
    int groupId;
    String name;
    String alias;
    boolean visible;
    String icon;
    int width;
    int height;
    int lon;
    int lat;

    public PoiType(int id, int groupId, String name, String alias, boolean visible, String icon, int width, int height, int lon, int lat) {
        this.id = id;
        this.groupId = groupId;
        this.name = name;
        this.alias = alias;
        this.visible = visible;
        this.icon = icon;
        this.width = width;
        this.height = height;
        this.lon = lon;
        this.lat = lat;
    }
}
