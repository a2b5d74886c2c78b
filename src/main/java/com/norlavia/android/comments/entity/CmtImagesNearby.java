/*
 * An image item with arrays of the items to its left and right.
 */
package com.norlavia.android.comments.entity;

public class CmtImagesNearby<T extends CmtImageWithComment> {
    public T startImage;
    public T[] left;
    public T[] right;
}
