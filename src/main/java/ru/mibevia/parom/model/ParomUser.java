/*
 * Common view of a chat user: display name, car number and profile id.
 */
package ru.mibevia.parom.model;

public interface ParomUser {
    String getName();

    String getCarNumber();

    int getProfileId();
}
