/*
 * Serializable pair of an image and a comment of any type. C must itself be serializable for Java
 * serialization to succeed.
 */
package com.norlavia.android.comments.entity;

import com.norlavia.android.comments.SelectChildren;

import java.io.Serializable;

public class CmtImageWithComment<I extends CmtImage, C> implements Serializable {
    @SelectChildren("image")
    public I image;

    @SelectChildren("comment")
    public C comment;
}
