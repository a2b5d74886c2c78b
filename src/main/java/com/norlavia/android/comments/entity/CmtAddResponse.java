/*
 * Response envelope that adds one comment of type T to the success flag and errors.
 */
package com.norlavia.android.comments.entity;

public class CmtAddResponse<T> extends CmtResponse {
    public T comment;
}
