/*
 * Fetch envelope with a comment array and a nullable next comment id, the same pair CmtFetchPart
 * holds.
 */
package com.norlavia.android.comments.entity;

public class CmtFetchResponse<T> extends CmtResponse {
    public T[] comments;
    public Integer nextCommentId;
}
