/*
 * Response envelope that adds one profile of type T to the success flag and errors.
 */
package com.norlavia.android.comments.entity;

public class CmtProfileResponse<T> extends CmtResponse {
    public T profile;
}
