/*
 * Response envelope that adds an array of profiles of type T.
 */
package com.norlavia.android.comments.entity;

public class CmtProfilesResponse<T> extends CmtResponse {
    public T[] profiles;
}
