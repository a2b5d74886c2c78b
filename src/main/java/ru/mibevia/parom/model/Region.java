/*
 * Holds a region's id, title and its gaiIds array; the fields are final, but the array's contents
 * can still be changed.
 */
package ru.mibevia.parom.model;

public class Region {
    public final String id;
    public final String title;
    public final String[] gaiIds;

    public Region(String id, String title, String[] gaiIds) {
        this.id = id;
        this.title = title;
        this.gaiIds = gaiIds;
    }
}
