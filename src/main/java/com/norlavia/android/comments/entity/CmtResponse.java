/*
 * Base response with a success flag and an array of errors, each holding a code and a message.
 */
package com.norlavia.android.comments.entity;

public class CmtResponse {
    public boolean success;
    public CmtError[] error;
}
