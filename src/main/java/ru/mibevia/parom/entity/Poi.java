/*
 * Point-of-interest pin with item type 1001; its constructor leaves typeId at 0.
 */
package ru.mibevia.parom.entity;

public class Poi extends Pin {

    public static final int TYPE = 1001;

    public int id;

    public String content;

    public String label;

    public Poi() {
        super(TYPE);
    }
}
