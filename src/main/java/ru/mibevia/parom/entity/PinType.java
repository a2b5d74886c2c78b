package ru.mibevia.parom.entity;

import android.support.annotation.DrawableRes;

/**
 * A POI layer as the bubble shows it: its title and icon.
 */
public class PinType {

    public final int id;
    public final String title;
    @DrawableRes
    public final int resId;

    public PinType(int id, String title, @DrawableRes int resId) {
        this.id = id;
        this.title = title;
        this.resId = resId;
    }
}
