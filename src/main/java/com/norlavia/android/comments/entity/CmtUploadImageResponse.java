/*
 * Upload reply that declares its own success flag and errors instead of extending CmtResponse, and
 * adds the image of type T.
 */
package com.norlavia.android.comments.entity;

public class CmtUploadImageResponse<T> {
    public boolean success;
    public CmtError[] error;
    public T image;
}
