/*
 * Top-level ferries response; FetchFerriesBgTask treats a null array as an error.
 */
package ru.mibevia.parom.interact.client.entity;

import ru.mibevia.parom.entity.Ferry;

public class VlFerryResponse {

    public Ferry[] ferries;
}
