/*
 * Response envelope that adds an array of threads of type T.
 */
package com.norlavia.android.comments.entity;

public class CmtThreadsResponse<T> extends CmtResponse {
    public T[] threads;
}
